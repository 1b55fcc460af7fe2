/*
 * Reassembles byte frames that arrive in pieces and hands the finished payloads to a
 * DataAnalysisCallBack. Each call to handleFrame appends the received piece to pendingBytes. Once
 * the frame's declared length is reached, it cuts out the payload. Payloads split across several
 * frames are collected in packetChunks and joined with DataTool.concat when the last piece
 * arrives. The type argument picks one of four header and length layouts. All state is static and
 * shared by every type, so pieces must be passed in arrival order from one stream, and only one
 * frame and one split message can be in progress at a time.
 */
package com.altator.gbapi.datahandler;

import com.altator.gbapi.utils.DataTool;

import java.util.ArrayList;

public class DataAnalysis {
    /**
     * Bytes of the frame now being assembled, or null between frames. It becomes non-null only
     * when a piece begins with the header for the given type, so stray bytes that arrive before a
     * header are dropped.
     */
    public static byte[] pendingBytes;
    /**
     * Payload pieces of a message split across frames, kept in arrival order; an empty list means
     * no split message is open. The list is replaced with a new one after each join.
     */
    public static ArrayList packetChunks = new ArrayList();
    /**
     * First sequence number of the open split message in types 2 and 9, which fixes the number
     * that its last frame must carry.
     */
    public static int totalSegments = 0;

    /**
     * Adds one received piece and decodes the frame if the piece completes it. Returns quietly
     * while the frame is still short. If the buffer grows past the declared length, the whole
     * buffer is discarded and onFrameError is called. Unknown types return without touching any
     * state.
     */
    public static void handleFrame(int type, byte[] receivedFrame, DataAnalysisCallBack dataAnalysisCallBack) {
        byte[] endBt;
        switch (type) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                // 帧头 FE 01
                if (pendingBytes == null) {
                    // Header check: the first byte is 0xFE (masked, since bytes are signed) and
                    // the second byte is 0x01.
                    if (receivedFrame.length >= 2 && ((receivedFrame[0] & 0xFF) == 0xFE) && receivedFrame[1] == 0x01) {
                        pendingBytes = receivedFrame;
                    }
                } else {
                    // Continuation piece: it is appended after the buffered bytes with no header
                    // check.
                    byte[] joinBt = new byte[pendingBytes.length + receivedFrame.length];
                    System.arraycopy(pendingBytes, 0, joinBt, 0, pendingBytes.length);
                    System.arraycopy(receivedFrame, 0, joinBt, pendingBytes.length, receivedFrame.length);
                    pendingBytes = joinBt;
                }

                if (pendingBytes == null) {
                    return;
                }
                // Eight bytes are needed before the length and command fields in bytes 2 to 5 can
                // be read.
                if (pendingBytes.length < 8) {
                    return;
                }

                // Declared length of the whole frame, header included, big-endian in bytes 2 and
                // 3. For example, 00 14 means a 20-byte frame whose payload is the 12 bytes after
                // the 8-byte header.
                int inputDataLen = (pendingBytes[2] << 8) + (pendingBytes[3] & 0xFF);
                if (pendingBytes.length == inputDataLen) {
                    // Command code, big-endian in bytes 4 and 5. It chooses busy, ready or data
                    // handling; any other code is dropped.
                    int cmd = (pendingBytes[4] << 8) + (pendingBytes[5] & 0xFF);
                    byte[] inputDataBt = new byte[pendingBytes.length - 8];
                    System.arraycopy(pendingBytes, 8, inputDataBt, 0, inputDataBt.length);
                    // Cleared here, before any callback, so the next call starts a fresh frame
                    // whatever the command turns out to be.
                    pendingBytes = null;
                    if (cmd == 0x2711) {
                        dataAnalysisCallBack.onDeviceBusy();
                    } else if (cmd == 0x2713) {
                        dataAnalysisCallBack.onDeviceReady();
                    } else if (cmd == 0x2712 && inputDataBt.length >= 4) { // 数据
                        // Inner length byte at index 3 of the payload; the value bytes follow from
                        // index 4.
                        int dataLen = (inputDataBt[3] & 0xFF);

                        // A length byte of 0x80 or more marks a longer length field, and one byte
                        // is dropped so that the offsets below still line up and the real length,
                        // the next byte, is read at index 3.
                        if (dataLen >= 0x80) {
                            byte[] dataLenBytes = new byte[inputDataBt.length - 1];
                            System.arraycopy(inputDataBt, 1, dataLenBytes, 0, dataLenBytes.length);
                            inputDataBt = dataLenBytes;
                            dataLen = (inputDataBt[3] & 0xFF);
                        }

                        // Type 8 lets the inner value end exactly at the payload end, while the
                        // other types need at least one byte after it.
                        if (type == 8) {
                            if (dataLen + 1 < inputDataBt.length && dataLen + 4 <= inputDataBt.length) {
                                endBt = new byte[dataLen];
                                System.arraycopy(inputDataBt, 4, endBt, 0, endBt.length);

                                // The value must be longer than 5 bytes. Bytes 0 to 3 are a prefix
                                // whose byte 2 is the segment flag, and the last byte is left out,
                                // so a 10-byte value yields a 5-byte piece taken from indices 4 to
                                // 8.
                                if (endBt.length > 5) {
                                    byte[] decodePic = new byte[endBt.length - 5];
                                    System.arraycopy(endBt, 4, decodePic, 0, decodePic.length);

                                    // Flag rules with no open message: a flag above 0x80 opens a
                                    // split message, exactly 0x80 is a whole message delivered at
                                    // once, and anything lower is dropped. With an open message,
                                    // every piece is added, and flag 0x00 closes the message and
                                    // delivers it.
                                    if (packetChunks.size() == 0) {
                                        if ((endBt[2] & 0xFF) > 0x80) {
                                            packetChunks.add(decodePic);
                                        } else if ((endBt[2] & 0xFF) == 0x80) {
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    } else {
                                        packetChunks.add(decodePic);
                                        if ((endBt[2] & 0xFF) == 0x00) {
                                            decodePic = DataTool.concat(packetChunks);
                                            packetChunks = new ArrayList();

                                            // 数据回调处理
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    }
                                }
                            }
                        } else if (dataLen + 4 < inputDataBt.length) {
                            endBt = new byte[dataLen];
                            System.arraycopy(inputDataBt, 4, endBt, 0, endBt.length);

                            if (endBt.length > 5) {
                                // Type 7 has a shorter prefix: the flag is byte 1, and the piece
                                // starts at index 3 and again drops the last byte, so a 10-byte
                                // value gives 6 bytes.
                                if (type == 7) {
                                    byte[] decodePic = new byte[endBt.length - 4];
                                    System.arraycopy(endBt, 3, decodePic, 0, decodePic.length);

                                    if (packetChunks.size() == 0) {
                                        if ((endBt[1] & 0xFF) > 0x80) {
                                            packetChunks.add(decodePic);
                                        } else if ((endBt[1] & 0xFF) == 0x80) {
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    } else {
                                        packetChunks.add(decodePic);
                                        if ((endBt[1] & 0xFF) == 0x00) {
                                            decodePic = DataTool.concat(packetChunks);
                                            packetChunks = new ArrayList();

                                            // 数据回调处理
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    }
                                } else {
                                    // The remaining data types use the same layout as type 8: the
                                    // flag is in byte 2, and the piece runs from index 4 without
                                    // the last byte.
                                    byte[] decodePic = new byte[endBt.length - 5];
                                    System.arraycopy(endBt, 4, decodePic, 0, decodePic.length);

                                    if (packetChunks.size() == 0) {
                                        if ((endBt[2] & 0xFF) > 0x80) {
                                            packetChunks.add(decodePic);
                                        } else if ((endBt[2] & 0xFF) == 0x80) {
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    } else {
                                        packetChunks.add(decodePic);
                                        if ((endBt[2] & 0xFF) == 0x00) {
                                            decodePic = DataTool.concat(packetChunks);
                                            packetChunks = new ArrayList();

                                            // 数据回调处理
                                            dataAnalysisCallBack.onSuccess(decodePic);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A complete frame ends the call here, whatever the command was.
                    return;
                } else if (pendingBytes.length < inputDataLen) {
                    // 等待后续数据
                    return;
                }
                // Reached only when the buffer is longer than declared; control goes on to the
                // error reset after the switch.
                break;
            case 2:
                // 帧头 50
                if (pendingBytes == null) {
                    // Header check: a single 0x50 byte.
                    if (receivedFrame.length >= 1 && receivedFrame[0] == 0x50) {
                        pendingBytes = receivedFrame;
                    }
                } else {
                    byte[] joinBt = new byte[pendingBytes.length + receivedFrame.length];
                    System.arraycopy(pendingBytes, 0, joinBt, 0, pendingBytes.length);
                    System.arraycopy(receivedFrame, 0, joinBt, pendingBytes.length, receivedFrame.length);
                    pendingBytes = joinBt;
                }

                if (pendingBytes == null) {
                    return;
                }
                // Four bytes are enough to read the length byte at index 3.
                if (pendingBytes.length < 4) {
                    return;
                }

                // Payload length. The frame adds 4 leading bytes and 1 trailing byte, so length 10
                // means a 15-byte frame whose payload sits at indices 4 to 13.
                int inputDataLen50 = (pendingBytes[3] & 0xFF);
                if (pendingBytes.length == inputDataLen50 + 5) {
                    byte[] endBt50 = new byte[pendingBytes.length - 5];
                    System.arraycopy(pendingBytes, 4, endBt50, 0, endBt50.length);
                    // 16-bit big-endian sequence number in bytes 1 and 2; the mask keeps the sign
                    // of byte 1 out of the result.
                    int packetSeqNum = (pendingBytes[2] & 0xFF) + ((pendingBytes[1] << 8) & 0xff00);
                    pendingBytes = null;

                    if (endBt50.length > 0) {
                        // The first frame's number is stored. A number above 32769 (0x8001) opens
                        // a split message, exactly 32769 is a lone frame, and anything lower is
                        // dropped. The message closes on the frame numbered totalSegments minus
                        // 32768, so a first frame numbered 32771 closes on the frame numbered 3.
                        if (packetChunks.size() == 0) {
                            totalSegments = packetSeqNum;
                            if (packetSeqNum > 32769) {
                                packetChunks.add(endBt50);
                            } else if (packetSeqNum == 32769) {
                                dataAnalysisCallBack.onSuccess(endBt50);
                            }
                        } else {
                            packetChunks.add(endBt50);
                            if ((totalSegments - 32768) == packetSeqNum) {
                                endBt50 = DataTool.concat(packetChunks);
                                packetChunks = new ArrayList();

                                // 数据回调处理
                                dataAnalysisCallBack.onSuccess(endBt50);
                            }
                        }
                    }
                    return;
                } else if (pendingBytes.length < inputDataLen50 + 5) {
                    // 等待后续数据
                    return;
                }
                break;
            case 4:
                // 帧头 33
                if (pendingBytes == null) {
                    // Header check: a single 0x33 byte.
                    if (receivedFrame.length >= 1 && receivedFrame[0] == 0x33) {
                        pendingBytes = receivedFrame;
                    }
                } else {
                    byte[] joinBt = new byte[pendingBytes.length + receivedFrame.length];
                    System.arraycopy(pendingBytes, 0, joinBt, 0, pendingBytes.length);
                    System.arraycopy(receivedFrame, 0, joinBt, pendingBytes.length, receivedFrame.length);
                    pendingBytes = joinBt;
                }

                if (pendingBytes == null) {
                    return;
                }
                if (pendingBytes.length < 4) {
                    return;
                }

                // Payload length at index 2. Three leading bytes and one trailing byte make the
                // frame the length plus 4, so length 6 gives a 10-byte frame with its payload at
                // indices 3 to 8.
                int inputDataLen51 = (pendingBytes[2] & 0xFF);
                if (pendingBytes.length == inputDataLen51 + 4) {
                    byte[] endBt51 = new byte[pendingBytes.length - 4];
                    System.arraycopy(pendingBytes, 3, endBt51, 0, endBt51.length);
                    // One-byte segment flag at index 1, read with the same 0x80 and 0x00 rules as
                    // the data types of the FE 01 layout.
                    int packetSeqNum = (pendingBytes[1] & 0xFF);
                    pendingBytes = null;

                    if (endBt51.length > 0) {
                        if (packetChunks.size() == 0) {
                            if (packetSeqNum > 0x80) {
                                packetChunks.add(endBt51);
                            } else if (packetSeqNum == 0x80) {
                                dataAnalysisCallBack.onSuccess(endBt51);
                            }
                        } else {
                            packetChunks.add(endBt51);
                            if (packetSeqNum == 0x00) {
                                endBt51 = DataTool.concat(packetChunks);
                                packetChunks = new ArrayList();

                                // 数据回调处理
                                dataAnalysisCallBack.onSuccess(endBt51);
                            }
                        }
                    }
                    return;
                } else if (pendingBytes.length < inputDataLen51 + 4) {
                    // 等待后续数据
                    return;
                }
                break;
            case 9:
                // 帧头 50
                if (pendingBytes == null) {
                    // Same 0x50 header as type 2, but this layout has one more header byte.
                    if (receivedFrame.length >= 1 && receivedFrame[0] == 0x50) {
                        pendingBytes = receivedFrame;
                    }
                } else {
                    byte[] joinBt = new byte[pendingBytes.length + receivedFrame.length];
                    System.arraycopy(pendingBytes, 0, joinBt, 0, pendingBytes.length);
                    System.arraycopy(receivedFrame, 0, joinBt, pendingBytes.length, receivedFrame.length);
                    pendingBytes = joinBt;
                }

                if (pendingBytes == null) {
                    return;
                }
                // Five bytes are needed to read the length byte at index 4.
                if (pendingBytes.length < 5) {
                    return;
                }

                // Payload length at index 4. The frame adds 5 leading bytes and 1 trailing byte,
                // so length 10 gives a 16-byte frame.
                int inputDataLen80 = (pendingBytes[4] & 0xFF);
                if (pendingBytes.length == inputDataLen80 + 6) {
                    byte[] endBt80 = new byte[pendingBytes.length - 6];
                    System.arraycopy(pendingBytes, 5, endBt80, 0, endBt80.length);
                    // The sequence number and segment rules match type 2.
                    int packetSeqNum = (pendingBytes[2] & 0xFF) + ((pendingBytes[1] << 8) & 0xff00);
                    pendingBytes = null;

                    if (endBt80.length > 0) {
                        if (packetChunks.size() == 0) {
                            totalSegments = packetSeqNum;
                            if (packetSeqNum > 32769) {
                                packetChunks.add(endBt80);
                            } else if (packetSeqNum == 32769) {
                                dataAnalysisCallBack.onSuccess(endBt80);
                            }
                        } else {
                            packetChunks.add(endBt80);
                            if ((totalSegments - 32768) == packetSeqNum) {
                                endBt80 = DataTool.concat(packetChunks);
                                packetChunks = new ArrayList();

                                // 数据回调处理
                                dataAnalysisCallBack.onSuccess(endBt80);
                            }
                        }
                    }
                    return;
                } else if (pendingBytes.length < inputDataLen80 + 6) {
                    // 等待后续数据
                    return;
                }
                break;
            default:
                return;
        }

        // 数据长度超出帧声明长度
        pendingBytes = null;
        // Reached only from a frame longer than its declared length. The buffer is dropped, but
        // any split message open in packetChunks is kept.
        dataAnalysisCallBack.onFrameError();
    }

    /**
     * Receives the decoded results. handleFrame invokes these methods synchronously, at most one
     * of them per call.
     */
    public interface DataAnalysisCallBack {
        void onFrameError();

        void onDeviceBusy();

        void onDeviceReady();

        /**
         * Gets a whole payload, either from a single frame or joined from all pieces of a split
         * message.
         */
        void onSuccess(byte[] einkData);
    }
}
