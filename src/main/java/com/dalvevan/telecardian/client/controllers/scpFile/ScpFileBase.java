/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dalvevan.telecardian.client.controllers.scpFile;

public abstract class ScpFileBase {
}
