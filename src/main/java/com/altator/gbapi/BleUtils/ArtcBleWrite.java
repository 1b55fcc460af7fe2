/*
 * Turns a payload into BLE packets according to config.protocolType and hands them to
 * ArtcBleConnect.sendData(), then waits for a reply or a timeout. Each type cuts the payload into
 * chunks and gives each chunk a header with a head byte, a sequence number and a length, plus a
 * trailing XOR checksum. Types 2, 4 and 9 then split the frames into 20-byte packets. Types 3, 8,
 * 10, 11 and 12 are first wrapped in an extra envelope and then split into 20-byte packets. Types
 * 1, 5, 6 and 7 are passed as whole frames. Shared static counters change on each call: the
 * writing flag, DataFrame.version and WechatPackage.defaultType.
 */
package com.altator.gbapi.BleUtils;

import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.datahandler.DataFrame;
import com.altator.gbapi.datahandler.WechatPackage;
import com.altator.gbapi.utils.DataTool;

import java.util.ArrayList;

/**
 * 与设备写数据操作
 *
 */
public class ArtcBleWrite {

	/**
	 * Shared across all sends; the timeout below only fires while this stays true, and the
	 * response callbacks of the send in progress clear it.
	 */
	public static boolean writing;
	public static final BleHandler handler = BleHandler.getInstance();

	/**
	 * Builds the packet list, posts the response timeout, then sends; the caller's
	 * responseCallback receives exactly the result, failure or timeout that this method forwards.
	 */
	public static void sendData(String macAddress, byte[] args, BleResponseCallback responseCallback) {
		// 数据帧列表
		ArrayList<byte[]> dataFrames = null;
		// Set before framing, so the timeout posted below treats this call as awaiting a reply.
		writing = true;
		int frameType = ArtcBleManage.getConfig().protocolType;
		// Chunk size is 95 by default, 92 for types 3, 5, 6, 10, 11 and 12, and 200 for types 8
		// and 12. Type 12 ends at 200 because that check runs last. Example: 200 bytes with a size
		// of 92 gives numFull 2 and remainder 16, so the chunks are 92, 92 and 16 bytes.
		if (frameType == 1 || frameType == 3 || frameType == 5 || frameType == 6 || frameType == 7 || frameType == 8 || frameType == 10 || frameType == 11 || frameType == 12) {
			byte sendHead = 0x33;
			int subNum = 95;
			if (frameType == 6)
				sendHead = (byte) 0x9F;
			if (frameType == 3 || frameType == 5 || frameType == 6 || frameType == 10 || frameType == 11 || frameType == 12)
				subNum = 92;
			if (frameType == 8 || frameType == 12)
				subNum = 200;
			int numFull = args.length / subNum;
			int remainder = args.length % subNum;
			ArrayList<byte[]> allDataItemList = new ArrayList<byte[]>();
			for (int i = 0; i < numFull; i++) {
				byte[] data = new byte[subNum];
				System.arraycopy(args, i * subNum, data, 0, subNum);
				allDataItemList.add(data);
			}
			if (remainder > 0) {
				byte[] data = new byte[remainder];
				System.arraycopy(args, args.length - remainder, data, 0, remainder);
				allDataItemList.add(data);
			}
			if (frameType == 7) {
				// 帧头：包头 序号 长度，末字节为异或校验
				for (int i = 0; i < allDataItemList.size(); i++) {
					byte[] item = allDataItemList.get(i);
					// The sequence counts down to 0 on the last frame, and the first frame gets
					// the 0x80 bit. For example, 3 chunks give 130, 1 and 0.
					int sequence = allDataItemList.size() - i - 1;
					if (i == 0) sequence += 128;
					byte[] temp = new byte[3 + item.length + 1];
					temp[0] = sendHead;
					temp[1] = (byte) sequence;
					temp[2] = (byte) item.length;
					System.arraycopy(item, 0, temp, 3, item.length);
					temp[temp.length - 1] = 0;
					// The checksum is the XOR of every byte except the head byte and the checksum
					// slot itself.
					for (int j = 1; j < temp.length - 1; j++) temp[temp.length - 1] ^= temp[j];
					allDataItemList.set(i, temp);
				}
			} else {
				// 帧头：包头 版本 序号 长度，末字节为异或校验
				for (int i = 0; i < allDataItemList.size(); i++) {
					byte[] item = allDataItemList.get(i);
					int sequence = allDataItemList.size() - i - 1;
					// Type 8 leaves the 0x80 bit off the first frame, so 3 chunks give 2, 1 and 0.
					if (i == 0 && frameType == 8) sequence += 0;
					else if (i == 0) sequence += 128;
					byte[] temp = new byte[4 + item.length + 1];
					temp[0] = sendHead;
					// All frames of one call carry the same version; it then steps once per call
					// and wraps from 15 back to 1.
					temp[1] = DataFrame.version;
					temp[2] = (byte) sequence;
					// The largest chunk is 200 bytes, and its length still fits in the unsigned
					// byte (0xC8).
					temp[3] = (byte) item.length;
					System.arraycopy(item, 0, temp, 4, item.length);
					temp[temp.length - 1] = 0;
					for (int j = 1; j < temp.length - 1; j++) temp[temp.length - 1] ^= temp[j];
					allDataItemList.set(i, temp);
				}
				DataFrame.version += 1;
				if (DataFrame.version > 15) DataFrame.version = 1;
			}
			dataFrames = allDataItemList;
		} else if (frameType == 9) {
			byte sendHead = 0x50;
			int subNum = 92;
			int numFull = args.length / subNum;
			int remainder = args.length % subNum;
			ArrayList<byte[]> allDataItemList = new ArrayList<>();
			for (int i = 0; i < numFull; i++) {
				byte[] data = new byte[subNum];
				System.arraycopy(args, i * subNum, data, 0, subNum);
				allDataItemList.add(data);
				Log.d("sendData", "makeDataFrame: temp0>>>" + DataTool.bytesToString(data));
			}
			if (remainder > 0) {
				byte[] data = new byte[remainder];
				System.arraycopy(args, args.length - remainder, data, 0, remainder);
				allDataItemList.add(data);
				Log.d("sendData", "makeDataFrame: temp00>>>" + DataTool.bytesToString(data));
			}
			// 帧头：包头 两字节序号 两字节长度，末字节为异或校验；首帧序号为总帧数加 0x8000
			for (int i = 0; i < allDataItemList.size(); i++) {
				byte[] item = allDataItemList.get(i);
				int sequence;
				if (i == 0) sequence = allDataItemList.size() + 32768;
				else sequence = i + 1;
				byte[] temp = new byte[5 + item.length + 1];
				temp[0] = sendHead;
				temp[1] = (byte) ((sequence & 0xFF00) >> 8);
				temp[2] = (byte) (sequence & 0xFF);
				temp[3] = (byte) ((item.length & 0xFF00) >> 8);
				temp[4] = (byte) (item.length & 0xFF);
				System.arraycopy(item, 0, temp, 5, item.length);
				temp[temp.length - 1] = 0;
				Log.d("sendData", "makeDataFrame: temp>>>" + DataTool.bytesToString(temp));
				// Unlike types 1 to 8, this checksum starts at index 0 and so includes the head
				// byte 0x50.
				for (int j = 0; j < temp.length - 1; j++) temp[temp.length - 1] ^= temp[j];
				Log.d("sendData", "makeDataFrame: temp1>>>" + DataTool.bytesToString(temp));
				allDataItemList.set(i, temp);
			}
			// Each frame is cut into 20-byte pieces, the payload size of a default 23-byte ATT MTU
			// write. For example, a 98-byte frame becomes 4 packets of 20 bytes and one of 18.
			int per = 20;// 分包大小
			dataFrames = new ArrayList<>();
			for (byte[] data : allDataItemList) {
				int count = data.length / per;
				int remain = data.length % per;
				for (int i = 0; i < count; i++) {
					byte[] temp = new byte[per];
					System.arraycopy(data, i * per, temp, 0, per);
					dataFrames.add(temp);
				}
				if (remain > 0) {
					byte[] temp = new byte[remain];
					System.arraycopy(data, data.length - remain, temp, 0, remain);
					dataFrames.add(temp);
				}
			}
		} else if (frameType == 2) {
			// Same layout as type 9, except the length field is a single byte, so the header is 4
			// bytes.
			byte sendHead = 0x50;
			int subNum = 92;
			int numFull = args.length / subNum;
			int remainder = args.length % subNum;
			ArrayList<byte[]> allDataItemList = new ArrayList<>();
			for (int i = 0; i < numFull; i++) {
				byte[] data = new byte[subNum];
				System.arraycopy(args, i * subNum, data, 0, subNum);
				allDataItemList.add(data);
			}
			if (remainder > 0) {
				byte[] data = new byte[remainder];
				System.arraycopy(args, args.length - remainder, data, 0, remainder);
				allDataItemList.add(data);
			}
			// 帧头：包头 两字节序号 一字节长度，末字节为异或校验；首帧序号为总帧数加 0x8000
			for (int i = 0; i < allDataItemList.size(); i++) {
				byte[] item = allDataItemList.get(i);
				int sequence;
				if (i == 0) sequence = allDataItemList.size() + 32768;
				else sequence = i + 1;
				byte[] temp = new byte[4 + item.length + 1];
				temp[0] = sendHead;
				temp[1] = (byte) ((sequence & 0xFF00) >> 8);
				temp[2] = (byte) (sequence & 0xFF);
				temp[3] = (byte) item.length;
				System.arraycopy(item, 0, temp, 4, item.length);
				temp[temp.length - 1] = 0;
				for (int j = 0; j < temp.length - 1; j++) temp[temp.length - 1] ^= temp[j];
				allDataItemList.set(i, temp);
			}
			int per = 20;// 分包大小
			dataFrames = new ArrayList<>();
			for (byte[] data : allDataItemList) {
				int count = data.length / per;
				int remain = data.length % per;
				for (int i = 0; i < count; i++) {
					byte[] temp = new byte[per];
					System.arraycopy(data, i * per, temp, 0, per);
					dataFrames.add(temp);
				}
				if (remain > 0) {
					byte[] temp = new byte[remain];
					System.arraycopy(data, data.length - remain, temp, 0, remain);
					dataFrames.add(temp);
				}
			}
		} else if (frameType == 4) {
			// Same header and checksum as type 7, but the frames are additionally split into
			// 20-byte packets.
			byte sendHead = 0x33;
			int subNum = 95;
			int numFull = args.length / subNum;
			int remainder = args.length % subNum;
			ArrayList<byte[]> allDataItemList = new ArrayList<>();
			for (int i = 0; i < numFull; i++) {
				byte[] data = new byte[subNum];
				System.arraycopy(args, i * subNum, data, 0, subNum);
				allDataItemList.add(data);
			}
			if (remainder > 0) {
				byte[] data = new byte[remainder];
				System.arraycopy(args, args.length - remainder, data, 0, remainder);
				allDataItemList.add(data);
			}
			// 帧头：包头 序号 长度，末字节为异或校验
			for (int i = 0; i < allDataItemList.size(); i++) {
				byte[] item = allDataItemList.get(i);
				int sequence = allDataItemList.size() - i - 1;
				if (i == 0) sequence += 128;
				byte[] temp = new byte[3 + item.length + 1];
				temp[0] = sendHead;
				temp[1] = (byte) sequence;
				temp[2] = (byte) item.length;
				System.arraycopy(item, 0, temp, 3, item.length);
				temp[temp.length - 1] = 0;
				for (int j = 1; j < temp.length - 1; j++) temp[temp.length - 1] ^= temp[j];
				allDataItemList.set(i, temp);
			}
			int per = 20;// 分包大小
			dataFrames = new ArrayList<>();
			for (byte[] data : allDataItemList) {
				int count = data.length / per;
				int remain = data.length % per;
				for (int i = 0; i < count; i++) {
					byte[] temp = new byte[per];
					System.arraycopy(data, i * per, temp, 0, per);
					dataFrames.add(temp);
				}
				if (remain > 0) {
					byte[] temp = new byte[remain];
					System.arraycopy(data, data.length - remain, temp, 0, remain);
					dataFrames.add(temp);
				}
			}
		}
		// 判断是否需要外层封装
		boolean wrapped = false;
		// If the type is not handled above, dataFrames stays null; with assertions off, the later
		// ArtcBleConnect.sendData call receives null.
		frameType = ArtcBleManage.getConfig().protocolType;
		// Only these types get the extra envelope and 20-byte split below.
		if (frameType == 10 ||
				frameType == 3 ||
				frameType == 11 ||
				frameType == 8 ||
				frameType == 12) {
			wrapped = true;
		}
		// 按 WechatPackage 格式封装每一帧
		if (wrapped) {
			assert dataFrames != null;
			ArrayList<byte[]> dataList = new ArrayList<>();
			for (int i = 0; i < dataFrames.size(); i++) {
				byte[] data = dataFrames.get(i);
				// The inner part is 0x0A 0x00 0x12, a one-byte length, the frame, then 0x18 0x00.
				// The outer 8-byte header is 0xFE 0x01, the total length in two bytes, 0x75 0x31,
				// and the two-byte defaultType. For example, a 20-byte frame gives an inner part
				// of 26 bytes and a total of 34, encoded as 0x00 0x22.
				byte[] temp = new byte[3 + 1 + data.length + 2];
				temp[0] = 0x0A;
				temp[1] = 0x00;
				temp[2] = 0x12;
				temp[3] = (byte) data.length;
				System.arraycopy(data, 0, temp, 4, data.length);
				temp[temp.length - 2] = 0x18;
				temp[temp.length - 1] = 0x00;
				byte[] temp0 = new byte[8 + temp.length];
				temp0[0] = (byte) 0xFE;
				temp0[1] = 0x01;
				temp0[2] = (byte) ((temp0.length & 0xFF00) >> 8);
				temp0[3] = (byte) (temp0.length & 0x00FF);
				temp0[4] = 0x75;
				temp0[5] = 0x31;
				temp0[6] = (byte) ((WechatPackage.defaultType & 0xFF00) >> 8);
				temp0[7] = (byte) (WechatPackage.defaultType & 0x00FF);
				System.arraycopy(temp, 0, temp0, 8, temp.length);
				dataList.add(temp0);
			}
			// Every envelope of one call shares the same sequence, which steps once per call and
			// wraps past 0xFFFF to 1.
			WechatPackage.defaultType += 1;
			if (WechatPackage.defaultType > 0xFFFF) {
				WechatPackage.defaultType = 1;
			}
			final ArrayList<byte[]> temp = new ArrayList<>();
			int remainder;
			int per = 20;
			// The envelopes are split into 20-byte packets, the same way as in the type 2, 4 and 9
			// branches.
			for (byte[] data : dataList) {
				int count = data.length / per;
				remainder = data.length % per;
				for (int i = 0; i < count; i++) {
					byte[] packTemp = new byte[per];
					System.arraycopy(data, i * per, packTemp, 0, per);
					temp.add(packTemp);
				}
				if (remainder > 0) {
					byte[] packTemp = new byte[remainder];
					System.arraycopy(data, data.length - remainder, packTemp, 0, remainder);
					temp.add(packTemp);
				}
			}
			dataFrames = temp;
		}
		assert dataFrames != null;
		// 响应超时处理: under a token of this call, so only its own reply or failure removes it.
		final Object responseToken = new Object();
		HandlerCompat.postDelayed(handler, () -> {
			// This fires only if no reply has cleared the static flag within responseTimeout
			// milliseconds; it then drops the connection's stored callback and reports 2065.
			if (writing) {
				ArtcBleLog.i("ArtcBleWrite:", "接收响应数据超时");
				if (ArtcBleConnect.responseCallback != null) {
					ArtcBleConnect.responseCallback = null;
				}
				responseCallback.onResponseFail(2065, "接收响应数据超时");
			}
		}, responseToken, ArtcBleManage.getConfig().responseTimeout);
		// Created on demand so a send works without going through this manager's init path.
		if (ArtcBleConnect.instance == null) {
			ArtcBleConnect.instance = new ArtcBleConnect();
		}
		ArtcBleConnect.instance.sendData(macAddress, dataFrames, new BleResponseCallback() {
			@Override
			public final void onResponseResult(int state, byte[] data) {
				// The flag is cleared and the timeout cancelled before forwarding, so the caller
				// never gets both a result and a 2065 timeout.
				writing = false;
				handler.removeCallbacksAndMessages(responseToken);
				if (ArtcBleConnect.responseCallback != null) {
					ArtcBleConnect.responseCallback = null;
				}
				responseCallback.onResponseResult(state, data);
			}

			@Override
			public final void onResponseFail(int state, String message) {
				super.onResponseFail(state, message);
				// Any failure cancels this call's timeout, whichever call owns the connection's
				// callback.
				handler.removeCallbacksAndMessages(responseToken);
				// A call refused while another is sent (2061 and the others) leaves the flag and
				// the connection's callback to that one.
				if (ArtcBleConnect.responseCallback == this) {
					writing = false;
					ArtcBleConnect.responseCallback = null;
				}
				responseCallback.onResponseFail(state, message);
			}
		});
	}
}
