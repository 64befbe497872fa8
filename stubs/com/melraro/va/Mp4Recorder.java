// Stand-in for the video platform SDK's native MP4 recorder; there is no muxer here, so it writes the frames to the file as they come.
package com.melraro.va;

import java.io.FileOutputStream;
import java.io.IOException;

public class Mp4Recorder {
    private Object mOwner;
    private FileOutputStream mOut;

    public static void startup() {
    }

    public static void cleanup() {
    }

    public int open(String path) {
        try {
            mOut = new FileOutputStream(path);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void close() {
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

    public void pumpVideoFrame(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    public void pumpAudioFrame(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    private void write(byte[] data, int offset, int length) {
        try {
            mOut.write(data, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
