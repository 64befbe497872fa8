// Stand-in for the video platform SDK's native MP4 recorder; there is no muxer here, so open() refuses and nothing records.
package com.melraro.va;

public class Mp4Recorder {
    private Object mOwner;

    public static void startup() {
    }

    public static void cleanup() {
    }

    public int open(String path) {
        return -1;
    }

    public void close() {
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

    public void pumpVideoFrame(byte[] data, int offset, int length) {
    }

    public void pumpAudioFrame(byte[] data, int offset, int length) {
    }
}
