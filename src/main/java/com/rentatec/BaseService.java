/*
 * Abstract base class that declares nothing beyond a public no-argument constructor.
 */
package com.rentatec;

public abstract class BaseService {

    public BaseService() {
    }

}
