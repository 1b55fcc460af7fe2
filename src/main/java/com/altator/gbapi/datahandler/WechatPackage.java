/*
 * Holds one changeable static int, defaultType, which starts at 3.
 */
package com.altator.gbapi.datahandler;

public class WechatPackage {
    public static int defaultType = 3;
}
