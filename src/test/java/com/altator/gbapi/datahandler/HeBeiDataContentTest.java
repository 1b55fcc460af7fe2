package com.altator.gbapi.datahandler;

import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.BleUtils.ArtcBleWrite;
import com.altator.gbapi.ObuHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HeBeiDataContentTest {
    private final List<String> replies = new ArrayList<>();
    private final BleResponseCallback collect = new BleResponseCallback() {
        @Override
        public void onResponseResult(int status, byte[] value) {
            // Only one of the two parsers matches a reply. When B3 returns null the reply is taken
            // as BC, so a reply matching neither would fail here with a NullPointerException.
            HeBeiDataContent.B3DataContent b3 = HeBeiDataContent.B3DataContent.parse(value);
            HeBeiDataContent.BCDataContent bc = HeBeiDataContent.BCDataContent.parse(value);
            byte[] payload = b3 != null ? b3.payload : bc.payload;
            replies.add((b3 != null ? "B3 " : "BC ") + Arrays.toString(EtcTLV.decodeStrings(payload)));
        }
    };

    @Test
    public void picAndEsamChannelsAnswerEachApdu() {
        ObuHost.connectedObu();
        byte[] apdus = new EtcTLV(new String[]{"0084000008", "00B2"}).encode();
        ArtcBleWrite.sendData(ObuHost.ADDRESS, new HeBeiDataContent.A3DataContent((byte) 0, apdus).toBytes(), collect);
        // The reply is expected during idle(), so the first exchange completes before the second
        // request and the replies are listed in order.
        ObuHost.idle();
        ArtcBleWrite.sendData(ObuHost.ADDRESS, new HeBeiDataContent.ACDataContent((byte) 0, apdus).toBytes(), collect);
        ObuHost.idle();
        assertEquals("[B3 [9000, 6700], BC [9000, 6700]]", replies.toString());
    }

    @Test
    public void parsersRejectShortOrForeignFrames() {
        byte[] b5 = {(byte) 0xB5, 0, 0};
        assertNull(HeBeiDataContent.B3DataContent.parse(b5));
        assertNull(HeBeiDataContent.BCDataContent.parse(b5));
        assertNull(HeBeiDataContent.B2DataContent.parse(b5));
        assertNull(HeBeiDataContent.B9DataContent.parse(b5));
        // B5's parser is given a B9 frame, since a B5 frame is what the other parsers reject.
        assertNull(HeBeiDataContent.B5DataContent.parse(new byte[]{(byte) 0xB9, 0, 0}));
        // A frame holding only its command byte is too short for any parser.
        assertNull(HeBeiDataContent.B3DataContent.parse(new byte[]{(byte) 0xB3}));
        assertNull(HeBeiDataContent.BCDataContent.parse(new byte[]{(byte) 0xBC}));
        assertNull(HeBeiDataContent.B2DataContent.parse(new byte[]{(byte) 0xB2}));
        assertNull(HeBeiDataContent.B5DataContent.parse(new byte[0]));
    }
}
