/*
 * Declares an empty class with no fields or methods.
 */
package com.altator.gbapi.utils;

public class Utils {

}
