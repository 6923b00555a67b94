package com.dalvevan.utils;

/**
 * toString gives only the name, so anything that prints this object shows the name, not the value.
 */
public class NamedValue {
    private String name;
    public Object value;

    public NamedValue(String aName, Object aValue) {
        name = aName;
        value = aValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
