/*
 * Mutable record of one media frame. The data array is kept by reference, with offset and length
 * marking this frame's bytes. width and height stay 0 until assigned.
 */
package com.melraro.va;

public class Frame {
    public byte type;
    public byte[] data;
    public int offset;
    public int length;
    public byte keyFrame;
    public long timeStamp;
    public int width;
    public int height;

    public Frame(byte type, byte[] data, int offset, int length, byte keyFrame, long timeStamp) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFrame = keyFrame;
        this.timeStamp = timeStamp;
    }
}
