package com.dalvevan.telecardian.client;

/**
 * Declares no members.
 */
public class BR {
}
