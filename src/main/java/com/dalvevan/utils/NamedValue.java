/*
 * Holds a name with a public, mutable value; toString returns only the name, never the value.
 */
package com.dalvevan.utils;

public class NamedValue<T> {
    private String name;
    public T value;

    public NamedValue(String aName, T aValue) {
        name = aName;
        value = aValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
