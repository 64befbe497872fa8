// Stand-in for the video platform SDK's native ADPCM audio decoder; there is no codec here, so decode() fails.
package com.melraro.va.libs;

public class TSAudioDecoder {
    public void create() {
    }

    public int decode(byte[] in, int offset, int length, short[] out, int outOffset, int[] outLength) {
        outLength[0] = 0;
        return -1;
    }

    public void close() {
    }
}
