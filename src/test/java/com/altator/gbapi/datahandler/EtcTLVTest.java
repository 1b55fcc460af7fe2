/*
 * Checks EtcTLV's length encoding and that encode and decodeStrings round-trip, with decodeStrings
 * returning an empty array rather than throwing on bad input.
 */
package com.altator.gbapi.datahandler;

import com.altator.gbapi.utils.DataTool;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class EtcTLVTest {
    @Test
    public void lengthsUseTheShortFormBelow128AndTheLongFormAbove() {
        assertEquals("7F", DataTool.bytesToHex(EtcTLV.encodeLength(127)));
        // 0x81 says one length byte follows (0x80 = 128). 0x82 says two follow, and 0x012C = 300.
        assertEquals("8180", DataTool.bytesToHex(EtcTLV.encodeLength(128)));
        assertEquals("82012C", DataTool.bytesToHex(EtcTLV.encodeLength(300)));
    }

    @Test
    public void longItemsDecodeBackToTheirValues() {
        StringBuilder apdu = new StringBuilder();
        // 200 bytes, 400 hex digits, so this item's length needs the long form.
        for (int i = 0; i < 200; i++) apdu.append(String.format("%02X", i));
        String[] values = {"0084000008", apdu.toString()};
        assertArrayEquals(values, EtcTLV.decodeStrings(new EtcTLV(values).encode()));
    }

    @Test
    public void malformedInputDecodesToNothing() {
        assertEquals(0, EtcTLV.decodeStrings(null).length);
        // A lone 0x80 with no length byte after it.
        assertEquals(0, EtcTLV.decodeStrings(new byte[]{(byte) 0x80}).length);
        // Declared length 5, three bytes follow.
        assertEquals(0, EtcTLV.decodeStrings(new byte[]{(byte) 0x80, 5, 1, 1, 0x11}).length);
        // An item that claims more bytes than it has.
        assertEquals(0, EtcTLV.decodeStrings(new byte[]{(byte) 0x80, 3, 1, 4, 0x11}).length);
    }
}
