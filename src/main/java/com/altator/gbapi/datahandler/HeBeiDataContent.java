/*
 * Groups small holder classes for command frames sent to a device and for the responses read back.
 * Request types such as ACDataContent and A3DataContent build a frame of command byte, channel,
 * two-byte little-endian length and data, and log it through ArtcBleLog. Response types offer a
 * static parse that checks the leading command byte, then reads status, length and payload. Each
 * parse returns null for an empty array, a wrong command byte or a missing status byte. Otherwise
 * it returns an object whose later fields stay at their defaults when the input ends early.
 */
package com.altator.gbapi.datahandler;

import android.util.Log;

import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.utils.DataTool;

public class HeBeiDataContent {

    public static class ABDataContent {

    }
    public static class BBDataContent{
        private BBDataContent(){}

    }

    public static class A7DataContent{

    }

    public static class B7DataContent{
        private B7DataContent(){}

    }
    public static class Data7FContent {


    }
    public static class DataF7Content {
        private DataF7Content(){}

    }
    public static class A6DataContent{

    }
    public static class B6DataContent{

    private B6DataContent(){}

    }

        public static class A9DataContent{
        /**
         * Byte length of the given data cast to a byte, so lengths above 127 come out negative and
         * lengths above 255 wrap.
         */
        public final byte length;

        public A9DataContent(byte [] data)
        {
            length=(byte) data.length;

        }

    }
    public static class B9DataContent{
        public byte status;
        public byte[] payload;

        private B9DataContent(){}

        /**
         * The layout is command 0xB9, status, a one-byte length, then the payload from index 3.
         * The payload stays null if fewer bytes arrived than the length states, and extra trailing
         * bytes are ignored. For example, B9 00 02 11 22 gives status 0 and payload 11 22.
         */
        public static B9DataContent parse(byte [] data)
        {
            ArtcBleLog.i("HeBeiDataContent", "B9 PICC复位响应：" + DataTool.bytesToHex(data));
            if(data==null||data.length==0)
            {
                return null;
            }
            if ((byte) 0xB9 != data[0]) {
                return null;
            }
            B9DataContent content = new B9DataContent();
            if(data.length>=2)
            {
                content.status=data[1];
            }else {
                return null;
            }

            int dataLength;
            if(data.length >= 3)
            {
                dataLength = data[2] & 0xFF;
            }else {
                return content;
            }

            if(data.length >= 3+dataLength)
            {
                content.payload = new byte[dataLength];
                System.arraycopy(data, 3, content.payload, 0, dataLength);
            }
            return content;
        }

    }

    public static class AADataContent {

    }
    public static class BADataContent {
        public byte status;
        public byte[] payload;

    }

        public static class A5DataContent {
        public final byte length;
        public A5DataContent (byte [] data)
        {
           // Stores the data length truncated to a byte, as A9DataContent does.
           length=(byte) data.length;

        }

    }

    public static class B5DataContent {
        public byte status;
        public byte[] payload;

        private B5DataContent() {}


        /**
         * Same layout and rules as B9DataContent.parse, with command byte 0xB5.
         */
        public static B5DataContent parse(byte[] data)
        {
            ArtcBleLog.i("HeBeiDataContent", "B5 设备通道响应：" + DataTool.bytesToHex(data));

            if (data == null || data.length == 0)
            {
                return null;
            }
            if ((byte) 0xB5 != data[0])
            {
                return null;
            }
            B5DataContent content = new B5DataContent();
            if (data.length >= 2)
            {
                content.status = data[1];
            }else {
                return null;
            }

            int dataLength;
            if(data.length >= 3)
            {
                dataLength = data[2] & 0xFF;
            }else {
                return content;
            }

            if(data.length >= 3 + dataLength)
            {
                content.payload  = new byte[dataLength];
                System.arraycopy(data,3,content.payload,0,dataLength);
            }
            return content;
        }



    }

    public static class ACDataContent {
        public final byte channel;
        public final byte [] lengthBytes;
        public final byte [] data;

        public ACDataContent (byte channel, byte[]data)
        {
            this.channel=channel;
            this.lengthBytes=new byte[2];
            // The length is little-endian, low byte first: a 300-byte array gives 2C 01, and any
            // bits above 16 are lost.
            this.lengthBytes[0]=(byte)(data.length&0xFF);
            this.lengthBytes[1]=(byte)((data.length&0xFF00)>>8);
            this.data=data;

        }
        /**
         * The frame is 0xAC, channel, the two length bytes, then data, so a 3-byte data array
         * makes a 7-byte frame.
         */
        public final byte [] toBytes(){
            final byte[]resultBytes=new byte [this.data.length+4];
            resultBytes[0]=(byte)0xAC;
            resultBytes[1]=this.channel;
            resultBytes[2]=this.lengthBytes[0];
            resultBytes[3]=this.lengthBytes[1];
            System.arraycopy(this.data,0,resultBytes,4,this.data.length);
            ArtcBleLog.i("HeBeiDataContent", "AC OBU ESAM 通道：" + DataTool.bytesToHex(resultBytes));
            return resultBytes;
        }


    }

    public static class BCDataContent {
        public byte status;
        public byte[] payload;

        /**
         * The layout is command, status, one unused byte, a two-byte
         * little-endian length, then the payload from index 5.
         */
        public static BCDataContent parse(byte[] data)
        {
            ArtcBleLog.i("HeBeiDataContent", "BC OBU ESAM 通道响应：" + DataTool.bytesToHex(data));


            if(data==null||data.length==0){
                return null;
            }
            if((byte)0xBC!=data[0]){
                return null;
            }
            BCDataContent content = new BCDataContent();
            if (data.length >= 2)
            {
                content.status = data[1];
            }
            else
            {
                return null;
            }
            int length = 0;
            if (data.length >= 3)
            {
                if (data.length >= 5)
                {
                    // 长度为小端两字节
                    length = (data[3] & 0xFF) + ((data[4] << 8) & 0xFF00);
                }
                else
                {
                    return content;
                }
            }
            else
            {
                return content;
            }
            // The payload is copied only when all declared bytes are present; with length bytes 03
            // 00, the array needs at least 8 bytes.
            if(data.length >= 5 + length)
            {
                content.payload = new byte[length];
                System.arraycopy(data, 5, content.payload, 0, length);
            }
            return content;
        }
    }
    public static class A3DataContent
    {
        public final byte channel;
        public final byte[] lengthBytes;
        public final byte[] data;

        /**
         * Uses the same length encoding as ACDataContent.
         */
        public A3DataContent(byte channel, byte[] data)
        {

            this.channel = channel;
            this.lengthBytes = new byte[2];

            lengthBytes[0] = (byte)(data.length & 0xFF);
            lengthBytes[1] = (byte)((data.length&0xFF00) >> 8);

            this.data = data;
        }
        /**
         * Builds the frame in the ACDataContent layout with command byte 0xA3.
         */
        public final byte[] toBytes()
        {
            final byte[] resultBytes = new byte[4 + data.length];
            resultBytes[0] = (byte)0xA3;
            resultBytes[1] = this.channel;
            resultBytes[2] = lengthBytes[0];
            resultBytes[3] = lengthBytes[1];
            System.arraycopy(data, 0, resultBytes, 4, data.length);
            ArtcBleLog.i("HeBeiDataContent", "A3 PICC通道：" + DataTool.bytesToHex(resultBytes));
            return resultBytes;
        }
    }


    public static class B3DataContent
    {
        public byte status;
        public byte[] payload;

        private B3DataContent(){}

        /**
         * Same layout and rules as BCDataContent.parse, with command byte 0xB3: index 2 is not
         * read, the little-endian length is in bytes 3 and 4, and the payload starts at index 5.
         */
        public static B3DataContent parse(byte[] data)
        {
            ArtcBleLog.i("HeBeiDataContent", "B3 PICC通道响应：" + DataTool.bytesToHex(data));
            if (data == null || data.length == 0)
            {
                return null;
            }
            if((byte)0xB3 != data[0])
            {
                return null;
            }

            B3DataContent content = new B3DataContent();
            if (data.length >= 2)
            {
                content.status = data[1];
            }
            else
            {
                return null;
            }
            int length = 0;
            if (data.length >= 3)
            {
                if (data.length >= 5)
                {
                    // 长度为小端两字节
                    length = (data[3] & 0xFF) + ((data[4] << 8) & 0xFF00);
                }
                else
                {
                    return content;
                }
            }
            else
            {
                return content;
            }
            if(data.length >= 5 + length)
            {
                content.payload = new byte[length];
                System.arraycopy(data, 5, content.payload, 0, length);
            }
            return content;
        }
    }

    public static class A2DataContent {

    }
    public static class B2DataContent
    {
        public byte status;
        public byte mode;
        public byte option;
        public byte dataLength;
        public byte[] payload;

        private B2DataContent(){}


        /**
         * The layout is command 0xB2, status, payload length, mode, option, then the payload from
         * index 5. Each field is filled only if its byte exists, so a 4-byte input yields status,
         * dataLength and mode, with option left at 0 and payload left null.
         */
        public static B2DataContent parse(byte[] data)
        {

            ArtcBleLog.i("HeBeiDataContent", "B2 设备握手响应：" + DataTool.bytesToHex(data));
            Log.d("HeBeiActivity","parseData: "+DataTool.bytesToHex(data));

            if (data == null || data.length == 0)
            {
                return null;
            }
            // Compares on the masked value, whereas the other parse methods cast the constant
            // instead; both forms match the same byte.
            if (0xB2 != (data[0] & 0xFF)){
                return null;
            }
            B2DataContent content = new B2DataContent();
            if (data.length >= 2)
            {
                content.status = data[1];
            }
            else{
             return null;
            }

            if (data.length >= 3)
            {
                content.dataLength = data[2];
            }else {
                return content;
            }

            if (data.length >= 4)
            {
                content.mode = data[3];
            }else {
                return content;
            }

            if (data.length >= 5)
            {
                content.option = data[4];
            }else {
                return content;
            }

            // dataLength is kept as a signed byte, so it is masked here to give a payload of 0 to
            // 255 bytes.
            int payloadLength = content.dataLength & 0xFF;
            if(data.length >= 5 + payloadLength)
            {
                content.payload = new byte[payloadLength];
                System.arraycopy(data, 5, content.payload, 0, payloadLength);

            }
            return content;
        }
    }




}
