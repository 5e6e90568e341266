/*
 * Abstract class whose single static method, `setup`, does nothing when called.
 */
package com.rentatec;

public abstract class Setup {

    public static void setup() {
    }

}
