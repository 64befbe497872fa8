// Stand-in for the video platform SDK's media channel (DTC) with the camera behind it: takes a stream token from the platform (MC) on loopback and hands over the H.264 (and sound) frames it builds.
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

	private static final int SOUND_HEAD = 12, SOUND_LEN = 360;

	private volatile int mStatus = E_REFUSED;
	private String mPuid;
	private boolean mVideo, mSound, mVideoNext;
	private int mKeySize, mFrameNO, mTick;
	private long mNextMillis;

	public int create(String ip, int port, String token, String a, String b, String c) {
		String[] res = token == null ? null : MC.sTokens.remove(token);
		Integer size = res == null ? null : MC.sCameras.get(res[0]);
		if (!MC.isLoopback(ip) || port != MC.MEDIA_PORT || size == null)
			return E_REFUSED;
		mPuid = res[0];
		mVideo = "IV".equals(res[1]);
		mSound = "IA".equals(res[1]) || mVideo && MC.sMicrophones.contains(mPuid);
		mKeySize = size;
		mStatus = 0;
		return 0;
	}

	public int getConnectStatus() {
		return mStatus;
	}

	// 0 frame given, 4001 none yet, 4002 bf too small (fi.mFrameLen = size needed), 4003 closed or the camera offline;
	// each tick gives a sound frame (sound alone, or video with sound) and then a video frame (video)
	public int recvFrame(ByteBuffer bf, FrameInfo fi) throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
		if (mStatus != 0 || !MC.sCameras.containsKey(mPuid))
			return 4003;
		long now = System.nanoTime() / 1000000;
		if (!mVideoNext && now < mNextMillis)
			return 4001;
		boolean sound = mSound && !mVideoNext;
		boolean key = !sound && mTick % KEY_INTERVAL == 0;
		int size = sound ? SOUND_HEAD + SOUND_LEN : HEAD + (key ? mKeySize : mKeySize / 2);
		fi.mFrameLen = size;
		if (bf.remaining() < fi.mFrameLen)
			return 4002;
		fi.mTimestampMillis = mTick * (long) FRAME_MILLIS;
		if (sound) {
			// the 12-byte header of the platform's sound frames, then ADPCM
			bf.putInt((int) (fi.mTimestampMillis / 1000)).putInt((int) fi.mTimestampMillis).put((byte) 1).put((byte) 0).putShort((short) 0);
			for (int i = 0; i < SOUND_LEN; i++)
				bf.put((byte) 0x08);
			fi.mFrameType = 2;
			fi.mKeyFrame = 0;
		} else {
			bf.putInt(mFrameNO).putLong(fi.mTimestampMillis).put(new byte[HEAD - 12]);
			if (key)
				bf.put(START).put(SPS).put(START).put(PPS);
			bf.put(START).put((byte) (key ? 0x65 : 0x41));
			for (int i = key ? 25 : 5; i < size - HEAD; i++)
				bf.put((byte) (0x80 | i));
			fi.mFrameType = 1;
			fi.mKeyFrame = key ? 1 : 0;
			fi.mVideoWidth = WIDTH;
			fi.mVideoHeight = HEIGHT;
		}
		mVideoNext = sound && mVideo;
		if (!mVideoNext) {
			mNextMillis = now + FRAME_MILLIS;
			mTick++;
		}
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
