/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.dalvevan.telecardian.client.models.structs;

public abstract class ReservedStructB {

}
