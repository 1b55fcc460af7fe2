/*
 * Feeds hex-written notifications through DataAnalysis.handleFrame and records each callback as a
 * string, so each test compares the whole sequence of outcomes. handleFrame keeps partial data in
 * static fields between calls, and setUp clears them before every test.
 */
package com.altator.gbapi.datahandler;

import com.altator.gbapi.utils.DataTool;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DataAnalysisTest {
    private final List<String> results = new ArrayList<>();
    private final DataAnalysis.DataAnalysisCallBack collect = new DataAnalysis.DataAnalysisCallBack() {
        @Override
        public void onFrameError() {
            results.add("frame error");
        }

        @Override
        public void onDeviceBusy() {
            results.add("busy");
        }

        @Override
        public void onDeviceReady() {
            results.add("ready");
        }

        @Override
        public void onSuccess(byte[] packet) {
            results.add(DataTool.bytesToHex(packet));
        }
    };

    @Before
    public void setUp() {
        // Clearing these static fields keeps bytes left over from one test from being joined to
        // the next test's frames.
        DataAnalysis.pendingBytes = null;
        DataAnalysis.packetChunks.clear();
    }

    private void feed(String hex) {
        DataAnalysis.handleFrame(2, DataTool.hexToBytes(hex), collect);
    }

    @Test
    public void typeTwoJoinsSplitPacketsAndFramesOfOneMessage() {
        // Frame 1 of 2 (sequence 8002) cut across two notifications, then frame 2 (sequence 0002).
        feed("508002");
        // With the line before, this completes frame 1: sequence 8002 (two frames), length 02,
        // data B500 and a last byte. Frame 2 adds AA, so one packet, B500AA, is reported.
        feed("02B50000");
        feed("50000201AA00");
        feed("5080010111" + "00");
        assertEquals("[B500AA, 11]", results.toString());
    }

    @Test
    public void typeTwoReportsBytesBeyondTheDeclaredLength() {
        // Length 01 covers only AA, so the FF after the last byte 00 is extra. The test expects a
        // frame error for it, and the next frame, BB, is still decoded on its own.
        feed("50800101AA00FF");
        feed("50800101BB00");
        assertEquals("[frame error, BB]", results.toString());
    }

    @Test
    public void typeOneReadsALengthOf0x80OrMoreFromTheNextByte() {
        // Header FE01 0015 2712 0000, then 000000 81 07, seven bytes with flag 80 and payload AABB, one more byte.
        DataAnalysis.handleFrame(1, DataTool.hexToBytes("FE01001527120000" + "0000008107" + "00008000AABB00" + "00"), collect);
        assertEquals("[AABB]", results.toString());
    }
}
