/*
 * Empty abstract class with no fields or methods to inherit.
 */
package com.rentatec;

public abstract class  ReservedBaseThree {
}
