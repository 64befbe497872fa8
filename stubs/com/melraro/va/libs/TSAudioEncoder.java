// Stand-in for the video platform SDK's native ADPCM audio encoder; there is no codec here, so encode() fails.
package com.melraro.va.libs;

public class TSAudioEncoder {
    public void create() {
    }

    public int encode(short[] in, int offset, int length, byte[] out, int outOffset, int[] outLength) {
        outLength[0] = 0;
        return -1;
    }

    public void close() {
    }
}
