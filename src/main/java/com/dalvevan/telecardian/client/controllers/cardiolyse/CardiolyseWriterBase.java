/*
 * Abstract class whose body is empty, so it defines nothing for subclasses.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse;

public abstract class CardiolyseWriterBase {

}
