/*
 * Declares an empty class with no fields or methods.
 */
package com.altator.gbapi.datahandler;

public class WechatHandshake {
}
