/*
 * Declares an empty abstract class that has no members and holds no state.
 */
package com.dalvevan.telecardian.client.controllers.service;

public abstract class ServiceBaseThree {
}
