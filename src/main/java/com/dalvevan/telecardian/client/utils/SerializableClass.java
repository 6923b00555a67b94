/*
 * Empty Serializable type with only a public no-argument constructor.
 */
package com.dalvevan.telecardian.client.utils;

import java.io.Serializable;

public class SerializableClass implements Serializable {

    public SerializableClass() {
        super();
    }

}
