/*
 * Single-method ordering contract taking any Object, returning an int.
 */
package com.zalvovo.app.utils;

public interface Comparable
{
    public int compareTo(Object object);
}
