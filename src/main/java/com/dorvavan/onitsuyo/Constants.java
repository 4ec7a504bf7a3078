/*
 * Declares an empty class with no fields or methods.
 */
package com.dorvavan.onitsuyo;

public class Constants {

}
