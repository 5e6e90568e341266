/*
 * Abstract base class with only a public no-argument constructor.
 */
package com.rentatec;

public abstract class BaseHelper {

    public BaseHelper() {
    }
}
