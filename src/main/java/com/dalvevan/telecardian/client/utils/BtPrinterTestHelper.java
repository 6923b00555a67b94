/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.dalvevan.telecardian.client.utils;

public class BtPrinterTestHelper {
}
