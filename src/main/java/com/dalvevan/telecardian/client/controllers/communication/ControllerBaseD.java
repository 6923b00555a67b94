/*
 * Empty abstract class that declares no fields, constructors or methods.
 */
package com.dalvevan.telecardian.client.controllers.communication;

public abstract class ControllerBaseD {
}
