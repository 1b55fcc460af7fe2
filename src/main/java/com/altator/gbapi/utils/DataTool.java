/*
 * Converts byte arrays to uppercase hex text and back, and joins byte arrays; bytesToString splits
 * bytesToHex output into space-separated pairs.
 */
package com.altator.gbapi.utils;

import java.util.ArrayList;

/**
 * 对数据进行处理的一些小方法
 */
public class DataTool {
	/**
	 * 字节数组转16进制字符串
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder("");
		if (bytes == null || bytes.length <= 0) {
			return "";
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a signed byte into the range 0 to 255, so -1 becomes 255 and prints as
			// FF.
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single hex digits, so the value 10 gives a and is written as 0A.
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 字节数组转以空格分隔的16进制字符串，用于日志
	 */
	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String hex = bytesToHex(bytes);
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) sb.append(' ');
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	/**
	 * 16进制字符串转字节
	 */
	public static byte[] hexToBytes(String hex) {
		if(hex == null || hex.equals("")) return new byte[0];
		hex = hex.toUpperCase();
		// An odd trailing character is ignored, because only whole pairs are decoded.
		int length = hex.length() / 2;
		char[] hexChars = hex.toCharArray();
		byte[] byts = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// Shifts the first digit's value four bits left and ORs in the second, so 1F gives 16
			// | 15 = 31.
			byts[i] = (byte) (((byte) "0123456789ABCDEF".indexOf(hexChars[pos]) << 4) | (byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1]));
		}
		return byts;
	}

	/**
	 * Sums all lengths first to size the result, then copies the arrays in list order.
	 */
	public static byte[] concat(ArrayList<byte[]> arrayList) {
		int l = 0;
		int start = 0;
		for (byte[] b : arrayList) {
			l += b.length;
		}
		byte[] buff = new byte[l];
		for (byte[] b : arrayList) {
			System.arraycopy(b, 0, buff, start, b.length);
			start += b.length;
		}
		return buff;
	}
}
