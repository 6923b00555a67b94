package com.dalvevan.telecardian.client;

/**
 * Ids of the data binding variables and bindable properties; 0 stands for all of them.
 */
public class BR {
  public static final int _all = 0;

  public static final int birthDateError = 1;

  public static final int handler = 2;

  public static final int heightError = 3;

  public static final int model = 4;

  public static final int nameError = 5;

  public static final int weightError = 6;
}
