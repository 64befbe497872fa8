// Stand-in for the video platform SDK's native software H.264 decoder; it checks the frame starts with a start code and paints a grey RGB565 picture of the frame's size.
package libs;

/**
 * Decoding returns -1 for input under four bytes or not starting with two zero bytes, -2 when
 * out_length is below width*height*2, else 0.
 */
public class H264Decoder {
    public static class CreateParam {
        public int mMaxWidth, mMaxHeight;
    }

    public static class DecodeParam {
        public byte[] buffer, imgRGB;
        public int offset, length, out_offset, out_length, width, height;
    }

    protected CreateParam mCreateParam;
    private DecodeParam mParam;

    protected void decoder_create(CreateParam param) {
        mCreateParam = param;
    }

    protected void decoder_close() {
        mCreateParam = null;
    }

    protected int reCreate(int width, int height) {
        mCreateParam.mMaxWidth = width;
        mCreateParam.mMaxHeight = height;
        return 0;
    }

    protected DecodeParam createReusableParam() {
        if (mParam == null) {
            mParam = new DecodeParam();
        }
        return mParam;
    }

    protected int decoder_decode(DecodeParam p) {
        int n = p.width * p.height * 2;
        if (p.length < 4 || p.buffer[p.offset] != 0 || p.buffer[p.offset + 1] != 0) {
            return -1;
        }
        if (n > p.out_length) {
            return -2;
        }
        for (int i = p.out_offset; i < p.out_offset + n; i += 2) {
            p.imgRGB[i] = 0x10;
            p.imgRGB[i + 1] = (byte) 0x84;
        }
        return 0;
    }
}
