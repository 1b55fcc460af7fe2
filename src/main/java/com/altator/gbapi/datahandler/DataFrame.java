/*
 * Holds a single changeable static byte, version, which starts at 1.
 */
package com.altator.gbapi.datahandler;

public class DataFrame {
    public static byte version = 1;
}
