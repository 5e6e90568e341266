/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.rentatec;

public abstract class AbstractRecord {

}
