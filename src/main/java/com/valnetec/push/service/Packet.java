/*
 * Serializable message unit exchanged with the server, holding a message id, seq and string data,
 * and able to produce its wire form. toBytes writes a 24-byte header of six big-endian ints, in
 * the order version, data length, message id, seq, checksum and flag, followed by the data bytes.
 * Message id 1002 is treated as header-only: its length is written as 0 and no body is copied.
 */
package com.valnetec.push.service;

import java.io.Serializable;
import java.util.Random;

public final class Packet implements Serializable {
    private static final int HeadLength = 24;
    private static Random random = new Random();
    private int PackVersion;
    private int mChecksum;
    private int mDataLength;
    private int mFlag;
    private String mData;
    private int mMsgId;
    private int mSeq;

    public Packet() {
        this.PackVersion = 1;
        this.mChecksum = 0;
        this.mFlag = 0;
        this.mData = null;
    }

    public Packet(int msgId, String data) {
        this.PackVersion = 1;
        this.mChecksum = 0;
        this.mFlag = 0;
        this.mData = null;
        this.mMsgId = msgId;
        this.mData = data;
        // For 1002 the length stays 0, matching the header-only form; any other id needs non-null
        // data here.
        if (mMsgId != 1002) {
            this.mDataLength = this.mData.getBytes().length;
        }
        // Starting seq is random; CCPushService replaces it with its own counter for queued
        // packets.
        this.mSeq = StrictMath.abs(random.nextInt());
    }

    public final byte[] toBytes() {
        // The buffer is sized from mDataLength, while the header's length field is recomputed from
        // mData, so the two must agree for the body copy to fit.
        byte[] buff = new byte[mDataLength + HeadLength];
        int i = 0;
        System.arraycopy(intToBytes(PackVersion), 0, buff, i, 4);
        if (mMsgId == 1002) {
            System.arraycopy(intToBytes(0), 0, buff, i + 4, 4);
        } else {
            System.arraycopy(intToBytes(this.mData.getBytes().length), 0, buff, i + 4, 4);
        }
        System.arraycopy(intToBytes(mMsgId), 0, buff, i + 8, 4);
        System.arraycopy(intToBytes(mSeq), 0, buff, i + 12, 4);
        System.arraycopy(intToBytes(mChecksum), 0, buff, i + 16, 4);
        System.arraycopy(intToBytes(mFlag), 0, buff, i + 20, 4);
        if (mMsgId != 1002) {
            System.arraycopy(this.mData.getBytes(), 0, buff, i + 24, this.mDataLength);
        }
        return buff;
    }

    /**
     * Most significant byte first; e.g. 1001 (0x3E9) becomes 00 00 03 E9.
     */
    private static byte[] intToBytes(int n) {
        byte[] buff = new byte[4];
        for (int i = 0; i < buff.length; i++) {
            int offset = (buff.length - i - 1) * 8;
            buff[i] = (byte) (n >> offset);
        }
        return buff;
    }

    public final int getMsgId() {
        return mMsgId;
    }

    public final int getSeq() {
        return mSeq;
    }

    /**
     * Never returns null; missing data reads as an empty string.
     */
    public final String getData() {
        return mData != null ? mData : "";
    }

    protected final void setMsgId(int msgId) {
        this.mMsgId = msgId;
    }

    protected final void setDataLength(int length) {
        this.mDataLength = length;
    }

    public final void setSeq(int seq) {
        this.mSeq = seq;
    }

    protected final void setChecksum(int checksum) {
        this.mChecksum = checksum;
    }

    protected final void setFlag(int flag) {
        this.mFlag = flag;
    }

    protected final void setPackVersion(int version) {
        this.PackVersion = version;
    }

    protected final void setData(String data) {
        this.mData = data;
    }
}
