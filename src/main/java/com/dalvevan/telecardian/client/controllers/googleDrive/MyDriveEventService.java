/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

public class MyDriveEventService {
}
