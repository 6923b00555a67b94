/*
 * Declares an empty class with no fields or methods.
 */
package com.dalvevan.telecardian.client.controllers;

public class BinConverter {
}
