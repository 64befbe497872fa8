// Stand-in for the video platform SDK's media channel (DTC) with the camera behind it: takes a stream token from the platform (MC) on loopback and hands over the H.264 frames it builds.
package com.melraro.channel;

import java.nio.ByteBuffer;

public class DTC {
	public static final int E_REFUSED = 4004;
	private static final int WIDTH = 320, HEIGHT = 240, KEY_INTERVAL = 25, FRAME_MILLIS = 40, HEAD = 40;
	private static final byte[] START = { 0, 0, 0, 1 };
	// baseline 320x240
	private static final byte[] SPS = { 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4 };
	private static final byte[] PPS = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

	public static class FrameInfo {
		public int mFrameType, mFrameLen, mVideoWidth, mVideoHeight, mKeyFrame, mFrameNO;
		public long mTimestampMillis;
	}

	private volatile int mStatus = E_REFUSED;
	private int mKeySize, mFrameNO;
	private long mNextMillis;

	public int create(String ip, int port, String token, String a, String b, String c) {
		String puid = token == null ? null : MC.sTokens.remove(token);
		Integer size = puid == null ? null : MC.sCameras.get(puid);
		if (!MC.isLoopback(ip) || port != MC.MEDIA_PORT || size == null)
			return E_REFUSED;
		mKeySize = size;
		mStatus = 0;
		return 0;
	}

	public int getConnectStatus() {
		return mStatus;
	}

	// 0 frame given, 4001 none yet, 4002 bf too small (fi.mFrameLen = size needed), 4003 closed
	public int recvFrame(ByteBuffer bf, FrameInfo fi) throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
		if (mStatus != 0)
			return 4003;
		long now = System.nanoTime() / 1000000;
		if (now < mNextMillis)
			return 4001;
		boolean key = mFrameNO % KEY_INTERVAL == 0;
		int size = key ? mKeySize : mKeySize / 2;
		fi.mFrameLen = HEAD + size;
		if (bf.remaining() < fi.mFrameLen)
			return 4002;
		mNextMillis = now + FRAME_MILLIS;
		bf.putInt(mFrameNO).putLong(mFrameNO * (long) FRAME_MILLIS).put(new byte[HEAD - 12]);
		if (key)
			bf.put(START).put(SPS).put(START).put(PPS);
		bf.put(START).put((byte) (key ? 0x65 : 0x41));
		for (int i = key ? 25 : 5; i < size; i++)
			bf.put((byte) (0x80 | i));
		fi.mFrameType = 1;
		fi.mKeyFrame = key ? 1 : 0;
		fi.mVideoWidth = WIDTH;
		fi.mVideoHeight = HEIGHT;
		fi.mTimestampMillis = mFrameNO * (long) FRAME_MILLIS;
		fi.mFrameNO = mFrameNO++;
		return 0;
	}

	// the camera has no speaker here: frames sent to it are taken and dropped
	public int sendFrame(ByteBuffer bf, FrameInfo fi) throws InterruptedException {
		return mStatus == 0 ? 0 : 4003;
	}

	public int run() throws InterruptedException {
		return mStatus == 0 ? 4001 : 4003;
	}

	public void close() {
		mStatus = 4003;
	}
}
