/*
 * Abstract type with no members, so subclasses inherit nothing from it.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

public abstract class DriveSyncBase {
}
