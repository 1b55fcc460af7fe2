/*
 * Encodes and decodes a two-level tag-length-value structure whose values are carried as hex
 * strings. encode wraps each string as an inner item tagged 1, 2, 3 and so on, then wraps all the
 * items in one outer item tagged 0x80. decodeStrings reverses this and skips both levels of tags.
 * Lengths under 0x80 take one byte. Longer lengths use a lead byte of 0x80 plus the count of
 * big-endian length bytes that follow; encodeLength builds this form and decodeLengthValue reads
 * it back.
 */
package com.altator.gbapi.datahandler;

import com.altator.gbapi.utils.DataTool;

import java.util.ArrayList;

public class EtcTLV {
    /**
     * Set to 0x80 each time encode runs.
     */
    public byte typeCode;
    public String[] values;

    public EtcTLV(String[] values) {
        this.values = values;
    }

    /**
     * Returns the hex text of each inner value in order. It returns an empty array for null input,
     * for input under 2 bytes, or for any length that does not fit, and a fault in one item
     * discards every item decoded so far. The outer and inner tag bytes are skipped without being
     * checked. For example, 80 04 01 02 AB CD gives one string, the hex of AB CD.
     */
    public static String[] decodeStrings(byte[] data) {
        String[] decodeInfo = {};

        if (data != null && data.length >= 2) {
            byte[] tlvHex = new byte[data.length - 1];
            System.arraycopy(data, 1, tlvHex, 0, tlvHex.length);
            // Slot 0 is the value length, and slot 1 is the number of extra length bytes after the
            // first one.
            int[] lengthStartLength = {tlvHex[0] & 0xff, 0}; // 长度;位置;

            if (lengthStartLength[0] >= 0x80) {
                lengthStartLength[1] = (lengthStartLength[0] & 0xff) - 0x80;
                if (lengthStartLength[1] + 1 > tlvHex.length) {
                    return decodeInfo;
                }

                byte[] lengthBt = new byte[lengthStartLength[1]];
                System.arraycopy(tlvHex, 1, lengthBt, 0, lengthStartLength[1]);
                lengthStartLength[0] = decodeLengthValue(lengthBt);
                if (lengthStartLength[0] < 0) {
                    return decodeInfo;
                }
            }

            // The tag, first length byte, extra length bytes and value must fill data exactly;
            // trailing or missing bytes reject the whole input.
            if ((lengthStartLength[1] + 2 + lengthStartLength[0]) != data.length) {
                return decodeInfo;
            }

            byte[] valuesBt = new byte[lengthStartLength[0]];
            System.arraycopy(tlvHex, lengthStartLength[1] + 1, valuesBt, 0, lengthStartLength[0]);

            ArrayList<String> valueValues = new ArrayList<>();

            while (valuesBt.length > 0) {
                // Drops the inner tag byte, so j starts at the item's length byte.
                byte[] j = new byte[valuesBt.length - 1];
                System.arraycopy(valuesBt, 1, j, 0, valuesBt.length - 1);
                if (j.length == 0) {
                    return decodeInfo;
                }
                int[] jLengthStartLength = {j[0] & 0xff, 0};

                if (jLengthStartLength[0] >= 0x80) {
                    jLengthStartLength[1] = (jLengthStartLength[0] & 0xff) - 0x80;
                    if (jLengthStartLength[1] + 1 > j.length) {
                        return decodeInfo;
                    }

                    byte[] lengthBt = new byte[jLengthStartLength[1]];
                    System.arraycopy(j, 1, lengthBt, 0, jLengthStartLength[1]);
                    jLengthStartLength[0] = decodeLengthValue(lengthBt);
                    if (jLengthStartLength[0] < 0) {
                        return decodeInfo;
                    }
                }

                // The value must fit inside what remains; a shorter tail is rejected rather than
                // truncated.
                if ((jLengthStartLength[1] + 1 + jLengthStartLength[0]) > j.length) {
                    return decodeInfo;
                }

                byte[] valuesBt2 = new byte[jLengthStartLength[0]];
                System.arraycopy(j, jLengthStartLength[1] + 1, valuesBt2, 0, jLengthStartLength[0]);
                valueValues.add(DataTool.bytesToHex(valuesBt2));

                // Whatever follows this item's length bytes and value becomes the input for the
                // next pass, and the loop ends when nothing remains.
                byte[] restData = new byte[j.length - 1 - jLengthStartLength[1] - jLengthStartLength[0]];
                System.arraycopy(j, jLengthStartLength[1] + 1 + jLengthStartLength[0], restData, 0, restData.length);
                valuesBt = restData;
            }

            decodeInfo = new String[valueValues.size()];
            for (int m = 0; m < valueValues.size(); m++) {
                decodeInfo[m] = valueValues.get(m);
            }
        }

        return decodeInfo;
    }

    /**
     * Reads the length bytes as one big-endian number by parsing their hex text in base 16. A
     * value too large for an int makes parseInt throw, and that becomes -1 so the callers reject
     * the input.
     */
    private static int decodeLengthValue(byte[] lengthBt) {
        try {
            return Integer.parseInt(DataTool.bytesToHex(lengthBt), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private EtcTLV() {
    }

    /**
     * Builds the full structure from values, turning each string into bytes with
     * DataTool.hexToBytes. Each inner tag is the 1-based index cast to a byte.
     */
    public final byte[] encode() {
        this.typeCode = (byte) 0x80;

        ArrayList<byte[]> l = new ArrayList<>();
        for (int i = 0; i < this.values.length; i++) {
            byte[] valuesBt = DataTool.hexToBytes(this.values[i]);
            byte[] encodeLen = encodeLength(valuesBt.length);
            byte[] item = new byte[1 + encodeLen.length + valuesBt.length];
            item[0] = (byte) (i + 1);
            System.arraycopy(encodeLen, 0, item, 1, encodeLen.length);
            System.arraycopy(valuesBt, 0, item, 1 + encodeLen.length, valuesBt.length);
            l.add(item);
        }

        byte[] values = DataTool.concat(l);
        byte[] totalLen = encodeLength(values.length);
        byte[] tlvData = new byte[1 + totalLen.length + values.length];
        tlvData[0] = this.typeCode;
        System.arraycopy(totalLen, 0, tlvData, 1, totalLen.length);
        System.arraycopy(values, 0, tlvData, 1 + totalLen.length, values.length);

        return tlvData;
    }

    /**
     * Lengths below 0x80 use the short form, so 5 gives 05. Otherwise the hex digits are padded to
     * whole bytes and prefixed with 0x80 plus their byte count: 300 is 12c, padded to 012c, which
     * gives 82 01 2C.
     */
    public static byte[] encodeLength(int length) {

        if (length < 0x80) {
            return new byte[]{(byte) length};
        }

           String hex = Integer.toHexString(length);

        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

           byte[] hexBt = DataTool.hexToBytes(hex);
        byte[] lengBt = new byte[1 + hexBt.length];
        lengBt[0] = (byte) (0x80 + hexBt.length);
        System.arraycopy(hexBt, 0, lengBt, 1, hexBt.length);

        return lengBt;
    }
}
