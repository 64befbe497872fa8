/*
 * Plays, records and talks over device media streams: a static API creates a VABundle per stream
 * (live video or audio, stored-file playback, one-way call, two-way talk), and the caller then
 * drives it by calling nextStep repeatedly. nextStep walks a state machine that gets a token,
 * opens and connects a DTC data channel, and then reads or writes one frame per call. Received
 * video goes either to a MediaCodec bound to the view's surface or, through a queue, to a software
 * decoder that draws on a canvas. Audio goes through its own queue to an AudioTrack, and
 * microphone audio is encoded and sent back. ByteBuffers are recycled through mFrameCache, and
 * stop must be called to join the worker threads and release everything.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.log.Log;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import libs.H264Decoder;

import org.xml.sax.SAXException;

/**
 * All state lives in VABundle instances, and every operation is a static method taking the bundle.
 * Worker threads and the caller's nextStep thread touch the same fields, which is why several of
 * them are volatile or guarded by synchronizing on the bundle.
 */
public class VAHelper {
    private static final String TAG = "VAHelper";

    /**
     * When true, the video consumer creates mBitmap and the software decoder in both decoding
     * paths. hwSnapshot returns early without mDecoder, so with a MediaCodec, snapshots also
     * depend on this flag.
     */
    private static final boolean VERBOSE = true;

    /**
     * Resource type strings compared in start and doRead. RES_IV routes the render object to the
     * video slot and gets 1 MB receive buffers. RES_IA routes it to the audio slot and gets 2 KB
     * buffers.
     */
    public static final String RES_IV = "IV";
    public static final String RES_IA = "IA";
    public static final String RES_OA = "OA";

    /**
     * Microseconds, about a thirtieth of a second. It is the timeout for each dequeueOutputBuffer
     * or frame-queue poll in the video consumer, so the end flag and mThreads are rechecked at
     * least that often.
     */
    public static final long LEAST_FRAME_INTERVAL = 33333L;

    /**
     * Target depth of decoded-but-not-shown video in microseconds, used by fixSleepTime to stretch
     * or shrink live pacing.
     */
    private static final int DEFAULT_DELAY_VALUE = 100000;

    /**
     * Keys into VABundle.mThreads. A missing entry for a key is how doRead and nextStep detect
     * that a thread has not been created yet.
     */
    private static final int THREAD_TYPE_CONSUMER_VIDEO = 0;
    private static final int THREAD_TYPE_CONSUMER_AUDIO = 1;
    private static final int THREAD_TYPE_PRODUCER_VIDEO = 2;
    private static final int THREAD_TYPE_PRODUCER_AUDIO = 3;

    /**
     * Size of the audio frame header that the producer writes as int, int, byte, byte, short
     * (4+4+1+1+2 = 12 bytes). Received audio frames skip the same number of bytes before decoding.
     */
    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;

    private static final String MIME_TYPE = "video/avc";

    /**
     * Every started bundle, guarded by synchronizing on the list itself. It is used only to find
     * other bundles on the same puid and resource index so they can share one Mp4Recorder.
     */
    private static ArrayList<VABundle> sRendingBundles = new ArrayList<VABundle>();
    public static final byte SCALE_MODE_FIT_RATIO = 1;
    public static final byte SCALE_MODE_FILL_WINDOW = 2;

    /**
     * Preference set to true just before MediaCodec.configure and back to false after it. If
     * configure kills the process, the flag stays true, and later bundles and checkHWEnable fall
     * back to software decoding.
     */
    static final String KEY_DECODER_CRASHED = "key_decoder_crashed";

    /**
     * Only the AMR value matters in the shown code: it doubles the PCM block the producer encodes
     * from 720 to 1440 samples.
     */
    private static final int AUDIO_FRAMEALG_ADPCM = 1;

    private static final int AUDIO_FRAMEALG_AMR = 5;

    /**
     * Values of VABundle.mState, advanced one at a time by nextStep and doRead.
     * STEP_KEY_REND_BEGIN and STEP_EOS share the value 4, so "rendering started" and the state in
     * which the end-of-stream code arrives are the same state.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_TOKEN_GOTTEN = 1;
    public static final int STEP_DTC_CREATED = 2;
    public static final int STEP_DTC_ESTABLISHED = 3;
    public static final int STEP_KEY_FRAME_GOTTEN = 4;
    public static final int STEP_KEY_REND_BEGIN = STEP_KEY_FRAME_GOTTEN;
    public static final int STEP_EOS = STEP_KEY_FRAME_GOTTEN;

    /**
     * Per-stream state. Fields are read and written directly by the enclosing class's static
     * methods, and they are reset by stop.
     */
    public static class VABundle {
        private StoredFileInfo mSfi;
        private String mPuid;
        private String mResType;
        private int mResIdx;
        private Object mVideoRender;
        private Object mAudioRender;
        private TSChannel mChannel;
        private String mIP;
        private int mPort;
        private String mToken;
        private Context mContext;
        private SurfaceHolder.Callback mSurfaceCallback;
        private DTC mDTC;
        private Bitmap mBitmap;
        /**
         * Pool of reusable receive and send buffers, capacity 20. Consumers and doWrite put
         * buffers back after use, and doRead and the audio producer poll it before allocating, so
         * put blocks a thread when 20 buffers are already pooled.
         */
        private ArrayBlockingQueue<ByteBuffer> mFrameCache;
        /**
         * Video frames for the software decoder. It exists only without a MediaCodec, or for
         * stored-file playback.
         */
        private ArrayBlockingQueue<Frame> mFrameQueue;
        /**
         * Audio frames waiting for the audio consumer. Each Frame references the array of a pooled
         * receive buffer until the consumer returns it.
         */
        private ArrayBlockingQueue<Frame> mAudioQueue;
        private DTC.FrameInfo mFrameInfo;
        /**
         * Current step. It only grows in nextStep and doRead, and stop resets it to STEP_BEGIN.
         */
        private byte mState;
        /**
         * A MediaCodec when hardware decoding is used, read through getMediaCodec. Its being
         * non-null is what selects the codec path everywhere else.
         */
        private Object mMediaCodec;
        private boolean mHWDecode = true;
        private volatile long mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        /**
         * Timestamp in microseconds of the last frame queued into the codec. The consumer
         * subtracts the current output timestamp from it to see how much video is still buffered.
         */
        private volatile long mLastQueuedTimeUs = 0;
        /**
         * Frame number of the last received frame, or -1 before any, used only for the continuity
         * warning in doRead.
         */
        private int mCurrentFrameNO = -1;
        /**
         * Set by doRead when the channel reports the end of the stream. Both video consumer loops
         * stop on it.
         */
        private volatile boolean mEndFlagReceived;
        /**
         * 0 for plain viewing (read only), 1 for a call (write only), 2 for talk (write then read
         * each step).
         */
        private byte mTalk;
        private ArrayBlockingQueue<ByteBuffer> mSendQueue;
        private DTC.FrameInfo mSendFrameInfo;
        private int mVideoWidth;
        private int mVideoHeight;
        private byte mScaleMode = SCALE_MODE_FIT_RATIO;
        private Matrix mMatrix;
        private String mSnapPath;
        /**
         * Worker threads keyed by thread type. stop sets it to null first, and every worker loop
         * tests it for null as its exit condition.
         */
        private SparseArray<Thread> mThreads;
        private byte mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        /**
         * Recorder fed with every received frame. It may be shared with other bundles of the same
         * resource, and only the recorder's owner closes it.
         */
        private Mp4Recorder mMp4;
        private H264DecoderLite mDecoder;
        private ResultReceiver mRR;
        /**
         * 2 makes the audio consumer play received audio. 1 makes the producer encode and send
         * microphone audio, and doWrite sends only under 1. Other values silence both.
         */
        private volatile int mAudioEnableFlag = 2;
        /**
         * Microseconds subtracted from each live frame interval before pacing, read from the
         * "video-fixed-time" stream parameter.
         */
        private volatile long mRTFixTimeUs = 0;
        /**
         * Last progress value in seconds passed to the listener, -1 until doCallback first runs.
         */
        private long mLastProgressChange = -1;
        /**
         * Difference between the stream's own seconds and the reported seconds, fixed on the first
         * doCallback.
         */
        private long mTimeStampOffset = -1;
        private int mStreamId = 0;
        private String mFixedIP;
        private OnProgressChangedListener mProgressChangedListener;
        private long mVideoDelayTimeUS = DEFAULT_DELAY_VALUE;

        /**
         * Returns 1 and leaves size untouched until the first key frame has set the dimensions,
         * otherwise fills size[0] and size[1] and returns 0. size needs at least two elements.
         */
        public int getVideoSize(int[] size) {
            if (mState < STEP_KEY_REND_BEGIN) {
                return 1;
            }
            size[0] = mVideoWidth;
            size[1] = mVideoHeight;
            return 0;
        }
    }

    private static TSRenderView getSurface(VABundle vb) {
        return (TSRenderView) vb.mVideoRender;
    }

    private static AudioTrack getAudioTrack(VABundle vb) {
        return (AudioTrack) vb.mAudioRender;
    }

    /**
     * Builds a bundle for a live resource without contacting anything. Optional stream parameters
     * override pacing, scaling, stream id, the data address and the delay target. The bundle is
     * registered in sRendingBundles, and nextStep must then be called to actually connect.
     */
    public static VABundle start(Context context, Object render, String puid, String resType, int resIdx, TSChannel mc, StreamParam sp) {

        VABundle vb = new VABundle();
        vb.mContext = context.getApplicationContext();
        if (resType.equals(RES_IV)) {
            vb.mVideoRender = render;
        } else if (resType.equals(RES_IA)) {
            vb.mAudioRender = render;
        }
        vb.mChannel = mc;
        vb.mPuid = puid;
        vb.mResType = resType;
        vb.mResIdx = resIdx;
        vb.mHWDecode = true;

        if (sp != null) {
            // Keys of StreamParam as the code reads them. "fixed-address" replaces the IP returned
            // by the server in nextStep, and "video-delay" feeds fixSleepTime.
            vb.mRTFixTimeUs = sp.getInteger("video-fixed-time", 0);
            vb.mScaleMode = (byte) sp.getInteger("scall-mode", SCALE_MODE_FIT_RATIO);
            vb.mStreamId = (byte) sp.getInteger("stream-id", 0);
            vb.mFixedIP = sp.getString("fixed-address");
            vb.mVideoDelayTimeUS = sp.getInteger("video-delay", DEFAULT_DELAY_VALUE);
        }

        //sp could be null, so this check stays outside of it
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false)) {
            vb.mHWDecode = false;
        }

        // For a plain SurfaceView, the matrix used by canvas drawing is rebuilt on each size
        // change, but only while no MediaCodec draws to the surface. For example, a
        // 1080-pixel-wide surface with 720-pixel video gives a scale of 1.5.
        if (render instanceof SurfaceView) {
            final VABundle bundle = vb;
            SurfaceView sv = (SurfaceView) render;
            vb.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Synchronized on the bundle so the matrix is not replaced while
                    // decodeAndSnapAndDisplay is drawing with it.
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float scale = ((width * 1.0f) / bundle.mVideoWidth);
                            matrix.preScale(scale, scale);
                            bundle.mMatrix = matrix;
                        }

                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            sv.getHolder().addCallback(vb.mSurfaceCallback);
        }


        // A new bundle for a resource already being recorded reuses that recorder, so its frames
        // also go into the same file.
        synchronized (sRendingBundles) {
            for (VABundle bd : sRendingBundles) {
                if (puid.equals(bd.mPuid) && resIdx == bd.mResIdx && bd.mMp4 != null) {
                    //share the recorder of a bundle that is recording the same resource
                    vb.mMp4 = bd.mMp4;
                }
            }

            sRendingBundles.add(vb);
        }

        return vb;
    }

    /**
     * Bundle for stored-file playback. mSfi being non-null makes nextStep request a token pair and
     * a VOD session, makes doRead use large buffers and a frame queue, and makes the video
     * consumer pace by stream timestamps.
     */
    public static VABundle start(Context context, Object render, StoredFileInfo sfi, TSChannel mc) {

        VABundle vb = new VABundle();
        vb.mContext = context.getApplicationContext();
        vb.mVideoRender = render;
        vb.mChannel = mc;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false)) {
            vb.mHWDecode = false;
        }

        vb.mSfi = sfi;

        if (render instanceof SurfaceView) {
            final VABundle bundle = vb;
            SurfaceView sv = (SurfaceView) render;
            vb.mSurfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    synchronized (bundle) {
                        if (bundle.mMediaCodec == null) {
                            Matrix matrix = new Matrix();
                            float scale = ((width * 1.0f) / bundle.mVideoWidth);
                            matrix.preScale(scale, scale);
                            bundle.mMatrix = matrix;
                        }

                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            };
            sv.getHolder().addCallback(vb.mSurfaceCallback);
        }

        // mScaleMode still holds its default here, so the view gets SCALE_MODE_FIT_RATIO.
        if (vb.mScaleMode != 0 && render instanceof TSRenderView) {
            TSRenderView renderView = (TSRenderView) render;
            renderView.setScallMode(vb.mScaleMode);
        }

        synchronized (sRendingBundles) {
            sRendingBundles.add(vb);
        }

        return vb;
    }

    /**
     * Bundle for two-way talk (mTalk 2): each step sends pending microphone audio and then reads.
     * The receiver gets code 1 when the microphone cannot start and code 2 when the playback track
     * cannot be created.
     */
    public static VABundle startTalk(Context context, String puid, String resType, int resIdx, ResultReceiver receiver, TSChannel mc) {

        VABundle vb = new VABundle();
        vb.mContext = context.getApplicationContext();
        vb.mChannel = mc;
        vb.mPuid = puid;
        vb.mResType = resType;
        vb.mResIdx = resIdx;
        vb.mTalk = 2;
        vb.mRR = receiver;

        synchronized (sRendingBundles) {
            sRendingBundles.add(vb);
        }

        return vb;
    }

    /**
     * Bundle for a one-way call (mTalk 1): after connecting, each step only sends microphone audio
     * or runs the channel.
     */
    public static VABundle startCall(Context context, String puid, String resType, int resIdx, TSChannel mc) {
        VABundle vb = new VABundle();
        vb.mContext = context.getApplicationContext();
        vb.mChannel = mc;
        vb.mPuid = puid;
        vb.mResType = resType;
        vb.mResIdx = resIdx;
        vb.mTalk = 1;

        synchronized (sRendingBundles) {
            sRendingBundles.add(vb);
        }

        return vb;
    }

    /**
     * Opens an Mp4Recorder at path, and only on success attaches it to vb as owner. It also gives
     * it to every other registered bundle of the same puid and resource index that is not
     * recording yet. Returns the open result, 0 meaning success.
     */
    public static int startRecord(VABundle vb, String path) {
        Mp4Recorder mp4 = new Mp4Recorder();
        int nRet = mp4.open(path);
        if (nRet == 0) {
            vb.mMp4 = mp4;
            mp4.setOwner(vb);

            synchronized (sRendingBundles) {
                for (VABundle b : sRendingBundles) {
                    if (b != vb && vb.mPuid != null && vb.mPuid.equals(b.mPuid) && vb.mResIdx == b.mResIdx
                            && b.mMp4 == null) {
                        b.mMp4 = mp4;
                    }
                }
            }
        }

        return nRet;
    }

    public static void setOnProgressChangedListener(VABundle vb, OnProgressChangedListener ls) {
        vb.mProgressChangedListener = ls;
    }

    /**
     * False below Jelly Bean or once the decoder-crash flag is set, matching the checks that set
     * mHWDecode in start.
     */
    public static boolean checkHWEnable(Context context) {
        return !(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DECODER_CRASHED, false));

    }

    /**
     * A bundle that is not the owner only drops its own reference. The owner also detaches the
     * recorder from every sharing bundle and closes it, so a file stays open while its owner still
     * records.
     */
    public static void stopRecord(VABundle vb) {
        synchronized (vb) {
            // Synchronized on vb because doRead writes frames to mMp4 inside the same lock, so no
            // frame is pumped into a closed recorder.
            Mp4Recorder mp4 = vb.mMp4;
            if (mp4 != null) {
                vb.mMp4 = null;

                //the owner removes it from all who used this record stream
                synchronized (sRendingBundles) {
                    for (VABundle b : sRendingBundles) {
                        if (b.mMp4 == mp4 && mp4.getOwner() == vb) {
                            b.mMp4 = null;
                        }
                    }
                }

                if (mp4.getOwner() == vb) {
                    mp4.close();
                    mp4.setOwner(null);
                }
            }
        }
    }

    /**
     * Stores the target file and asks the device for a key frame. The path is consumed by
     * hwSnapshot on the codec path or by decodeAndSnapAndDisplay on the software path, which clear
     * it once used.
     */
    public static void postSnap(VABundle vb, String path) {
        if (vb.mSnapPath != null) {
            Log.w(TAG, String.format("old snapshot path is not null:%s", vb.mSnapPath));
        }

        vb.mSnapPath = path;

        TSChannel tc = vb.mChannel;
        if (tc != null) {

            try {
                // Request failures are only printed; the path stays set and is used with the next
                // key frame that does arrive.
                requestIFrame(tc);

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void enableAudio(VABundle vb, int enable) {
        vb.mAudioEnableFlag = enable;
    }

    /**
     * Shuts a bundle down in dependency order: worker threads first, then codec, channel and
     * queues, then the registry and recorder. mThreads is cleared before interrupting so loops
     * that test it exit. Each thread is joined so none still uses the codec, queues or DTC that
     * are released below.
     */
    public static void stop(VABundle vb) throws InterruptedException {
        Log.i(TAG, String.format("stop stream : %s", vb.mResType));
        SparseArray<Thread> t = vb.mThreads;
        if (t != null) {
            vb.mThreads = null;
            for (int i = 0; i < t.size(); ++i) {
                Thread thread = t.valueAt(i);
                if (thread != null) {
                    thread.interrupt();
                    thread.join();
                }
            }
            t.clear();
        }
        if (vb.mMediaCodec != null) {
            //the video consumer releases the codec, but it starts only with the first key frame
            if (vb.mState < STEP_KEY_FRAME_GOTTEN) {
                getMediaCodec(vb).release();
            }
            vb.mMediaCodec = null;
        }
        if (vb.mDTC != null) {
            vb.mDTC.close();
            vb.mDTC = null;
        }
        if (vb.mFrameCache != null) {
            vb.mFrameCache.clear();
            vb.mFrameCache = null;
        }
        if (vb.mFrameQueue != null) {
            vb.mFrameQueue.clear();
            vb.mFrameQueue = null;
        }
        vb.mPuid = null;
        vb.mResType = null;
        vb.mFrameInfo = null;
        vb.mAudioQueue = null;
        vb.mContext = null;

        if (vb.mVideoRender instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) vb.mVideoRender;
            sv.getHolder().removeCallback(vb.mSurfaceCallback);
            vb.mSurfaceCallback = null;
        }

        vb.mVideoRender = null;
        vb.mAudioRender = null;

        // Fields go back to their initial values, except mVideoDelayTimeUS, which becomes 0 rather
        // than the default.
        vb.mState = STEP_BEGIN;
        vb.mIP = null;
        vb.mToken = null;

        vb.mCurrentFrameNO = -1;
        vb.mLeastFrameIntervalUs = LEAST_FRAME_INTERVAL;
        vb.mEndFlagReceived = false;
        vb.mTalk = 0;
        vb.mAudioEnableFlag = 2;
        vb.mAudioEncFlag = AUDIO_FRAMEALG_ADPCM;
        vb.mVideoWidth = vb.mVideoHeight = 0;
        vb.mMatrix = null;
        vb.mDecoder = null;
        vb.mLastQueuedTimeUs = 0;
        vb.mRTFixTimeUs = 0;
        vb.mLastProgressChange = -1;
        vb.mTimeStampOffset = -1;

        vb.mProgressChangedListener = null;
        vb.mVideoDelayTimeUS = 0;

        synchronized (sRendingBundles) {
            if (!sRendingBundles.remove(vb)) {
                Log.println(String.format("bundle not successfully removed!"));
            }
        }

        // By now the bundle is out of sRendingBundles, so stopRecord's loop reaches only the other
        // bundles that share its recorder.
        stopRecord(vb);
    }

    /**
     * Advances the bundle by one step and returns 0 on success, or the failing call's result,
     * leaving the state unchanged so the caller can retry. Connection setup takes three calls:
     * token, DTC creation, connection check. After that, every call moves one frame, so the caller
     * must keep calling, and it throws InterruptedException when its thread is interrupted inside
     * doRead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int nextStep(VABundle vb) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int nRet = 0;
        switch (vb.mState) {
            case STEP_BEGIN:
                MCHelper.StreamInfo si = new MCHelper.StreamInfo();

                // Stored playback takes two tokens: Token1 authorises the VOD request and Token2
                // then replaces it as the token for the data channel.
                if (vb.mSfi != null) {
                    Bundle result = new Bundle();
                    nRet = MCHelper.requestTokenPair(vb.mChannel, result);
                    if (nRet == 0) {

                        si.mIP = result.getString("IP");
                        si.mPort = result.getInt("Port");
                        si.mToken = result.getString("Token1");

                        nRet = MCHelper.vodFile(vb.mChannel, vb.mSfi, si);
                        if (nRet == 0) {
                            si.mToken = result.getString("Token2");
                        }
                    }
                } else if (vb.mTalk == 0) {
                    nRet = MCHelper.startStream(vb.mChannel, new MCHelper.ResInfo(vb.mPuid, vb.mResType, vb.mResIdx), si, vb.mStreamId);
                } else if (vb.mTalk == 1) {
                    nRet = MCHelper.startCall(vb.mChannel, new MCHelper.ResInfo(vb.mPuid, vb.mResType, vb.mResIdx), si);
                } else {
                    nRet = MCHelper.startTalk(vb.mChannel, new MCHelper.ResInfo(vb.mPuid, vb.mResType, vb.mResIdx), si);
                }

                if (nRet == 0) {
                    // A fixed address from the stream parameters wins over the server-provided IP,
                    // while port and token always come from the server.
                    vb.mIP = vb.mFixedIP == null ? si.mIP : vb.mFixedIP;
                    vb.mPort = si.mPort;
                    vb.mToken = si.mToken;

                    vb.mState++;
                    Log.i(TAG, "state changed, TOKEN_GOTTEN");
                }
                break;
            case STEP_TOKEN_GOTTEN: {
                DTC dtc = new DTC();
                // The last three arguments are passed as empty strings.
                nRet = dtc.create(vb.mIP, vb.mPort, vb.mToken, "", "", "");
                if (nRet == 0) {
                    vb.mState++;
                    vb.mDTC = dtc;
                    Log.i(TAG, "state changed, DTC CREATE");
                }
            }
            break;
            case STEP_DTC_CREATED:
                DTC dtc = vb.mDTC;
                // A non-zero status keeps the state at DTC_CREATED, so the caller just calls again
                // until the channel connects.
                nRet = dtc.getConnectStatus();
                if (nRet == 0) {
                    vb.mState++;
                    Log.i(TAG, "state changed, DTC ESTABLISHED");
                    vb.mDTC = dtc;
                    vb.mFrameCache = new ArrayBlockingQueue<ByteBuffer>(20);
                    vb.mFrameInfo = new DTC.FrameInfo();
                    vb.mAudioQueue = new ArrayBlockingQueue<Frame>(20);

                    // A MediaCodec is created only for video or stored playback on Jelly Bean and
                    // later without the crash flag. Any other case gets a frame queue for the
                    // software decoder instead.
                    if ((vb.mSfi != null || RES_IV.equals(vb.mResType)) && isMediaCodecAvailable(vb)) {
                        if (vb.mMediaCodec == null) {
                            vb.mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
                        }

                        //this is for storage render
                        if (vb.mSfi != null) {
                            vb.mFrameQueue = new ArrayBlockingQueue<Frame>(20);
                        }
                    } else {
                        vb.mFrameQueue = new ArrayBlockingQueue<Frame>(20);
                    }

                    // Talk and call bundles get a ten-slot send queue. Frame type 2 is the type
                    // doRead treats as audio.
                    if (vb.mTalk != 0) {
                        vb.mSendQueue = new ArrayBlockingQueue<ByteBuffer>(10);
                        vb.mSendFrameInfo = new DTC.FrameInfo();
                        vb.mSendFrameInfo.mFrameType = 2;
                    }
                }
                break;

            case STEP_DTC_ESTABLISHED:
            case STEP_KEY_FRAME_GOTTEN://got eos frame in this status
                // The microphone producer is created and started once, on the first read/write
                // step after connection, and only for talk and call bundles.
                if (vb.mState == STEP_DTC_ESTABLISHED && vb.mTalk != 0
                        && (vb.mThreads == null || vb.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO) == null)) {
                    //create talk thread
                    createProducer(vb, THREAD_TYPE_PRODUCER_AUDIO);
                    Thread t = vb.mThreads.get(THREAD_TYPE_PRODUCER_AUDIO);
                    t.start();
                }

                if (vb.mTalk == 0) {
                    nRet = doRead(vb);
                } else if (vb.mTalk == 1) {
                    nRet = doWrite(vb);
                } else {
                    nRet = doReadWrite(vb);
                }
                break;
        }

        return nRet;
    }

    /**
     * Sends first, and reads only if the write returned 0 or 4001. Any other write result is
     * returned to nextStep without reading.
     */
    private static int doReadWrite(VABundle vb) throws InterruptedException {
        int nRet = doWrite(vb);
        if (nRet == 0 || nRet == 4001) {
            nRet = doRead(vb);
        }
        return nRet;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int doRead(VABundle vb) throws InterruptedException {
        DTC dtc = vb.mDTC;
        // Buffers are 1 MB for video or stored playback and 2 KB for audio. A pooled buffer keeps
        // whatever capacity it had.
        ByteBuffer bf = vb.mFrameCache.poll();
        if (bf == null) {
            if (vb.mSfi != null || RES_IV.equals(vb.mResType)) {
                bf = ByteBuffer.allocate(1024 * 1024);
            } else {
                bf = ByteBuffer.allocate(2 * 1024);
            }
            bf.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            bf.clear();
        }

        int nRet = 0;
        // On 4002 the frame did not fit, so a buffer of twice the reported length replaces it and
        // the receive is retried. For example, a 3000-byte frame gets a 6000-byte buffer.
        do {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            nRet = dtc.recvFrame(bf, vb.mFrameInfo);
            if (nRet == 4002) {
                Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", bf.capacity(), vb.mFrameInfo.mFrameLen));
                bf = ByteBuffer.allocate(vb.mFrameInfo.mFrameLen * 2);
                bf.order(ByteOrder.LITTLE_ENDIAN);
            }
        } while (nRet == 4002);

        try {

            if (nRet == 0) {

                switch (vb.mFrameInfo.mFrameType) {
                    case 1: {

                        //change the width and height
                        if (vb.mState == STEP_DTC_ESTABLISHED) {
                            vb.mVideoWidth = vb.mFrameInfo.mVideoWidth;
                            vb.mVideoHeight = vb.mFrameInfo.mVideoHeight;
                        } else if (vb.mVideoWidth != vb.mFrameInfo.mVideoWidth && vb.mVideoHeight != vb.mFrameInfo.mVideoHeight) {
                            Log.wtf(TAG, "video size changed!!!");
                        }

                        boolean firstKeyFrame = false;

                        // Until the first key frame, every other video frame is dropped with 4001.
                        // The finally block puts its buffer back into the pool.
                        if (vb.mFrameInfo.mKeyFrame != 1 && vb.mState != STEP_KEY_FRAME_GOTTEN) {
                            Log.w(TAG, "video key frame has not gotten yet!!");
                            return 4001;
                        }

                        // The first key frame moves the state to KEY_FRAME_GOTTEN and creates the
                        // video consumer. The consumer is started only after the codec is
                        // configured or the matrix is set below.
                        if (vb.mState == STEP_DTC_ESTABLISHED) {
                            vb.mState++;
                            firstKeyFrame = true;
                            //playback render thread
                            createConsumer(vb, THREAD_TYPE_CONSUMER_VIDEO);
                        }

                        TSRenderView surface = getSurface(vb);
                        // setVideoSize runs on this thread, while requestLayout is posted to the
                        // main looper because layout must happen on the UI thread.
                        if (firstKeyFrame) {
                            surface.setVideoSize(vb.mVideoWidth, vb.mVideoHeight);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    surface.requestLayout();
                                }
                            });
                        }

                        // After flip, position 0 to limit covers the whole received frame, header
                        // included, which the Frame constructors in the finally block rely on.
                        bf.flip();

                        // The first 40 bytes of a received video frame are skipped before feeding
                        // the decoder.
                        if (vb.mMediaCodec != null) {
                            //skip the frame header
                            bf.position(40);

                            // The codec is configured from the first key frame's SPS and PPS, and
                            // only then is the consumer started, because it dequeues output from
                            // this codec.
                            if (firstKeyFrame) {
                                MediaCodec mc = getMediaCodec(vb);
                                configCodec(vb.mContext, bf, vb.mVideoWidth, vb.mVideoHeight, mc, getSurface(vb).getSurface());

                                Thread t = vb.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                                t.start();
                                Log.i(TAG, "video consumer started!");
                            }

                            MediaCodec mc = getMediaCodec(vb);
                            // Waits in 20 ms slices for a free codec input buffer. The loop ends
                            // only when one is available or the thread is interrupted.
                            while (true) {
                                int index = mc.dequeueInputBuffer(20 * 1000);
                                Log.w(TAG, "consumer too slow!!!!");
                                if (index >= 0 || Thread.currentThread().isInterrupted()) {
                                    if (index < 0) {
                                        //the thread is interrupted
                                        bf.position(0);
                                        break;
                                    }
                                    vb.mLastQueuedTimeUs = vb.mFrameInfo.mTimestampMillis * 1000L;
                                    ByteBuffer qb = mc.getInputBuffers()[index];
                                    qb.clear();

                                    // A frame larger than the codec's input buffer is replaced by
                                    // an empty input with the same timestamp, so the frame's data
                                    // is dropped.
                                    if (bf.remaining() > qb.remaining()) {

                                        //no data left for this frame
                                        Log.w(TAG, String.format("frame is larger than buffer! %d>%d", bf.remaining(), qb.remaining()));
                                        mc.queueInputBuffer(index, 0, 0, vb.mFrameInfo.mTimestampMillis * 1000L, 0);
                                    } else {
                                        qb.put(bf);

                                        mc.queueInputBuffer(index, 0, qb.position(), vb.mFrameInfo.mTimestampMillis * 1000L, 0);
                                    }
                                    // Position goes back to 0 so the finally block, and
                                    // hwSnapshot, see the whole frame again.
                                    bf.position(0);
                                    break;
                                }

                            }

                        } else {
                            //call canvas
                            if (firstKeyFrame) {
                                // Without a codec, the canvas matrix scales the video to the
                                // view's width. For example, a 640-pixel frame in a 1280-pixel
                                // view is scaled by 2.0.
                                Matrix matrix = new Matrix();
                                float scale = (surface.getWidth() * 1.0f / vb.mVideoWidth);
                                matrix.preScale(scale, scale);
                                vb.mMatrix = matrix;

                                Thread t = vb.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                                t.start();
                                Log.i(TAG, "video consumer started!");
                            }
                        }

                    }

                    break;
                    case 2: {
                        boolean firstAudioFrame = false;
                        // A bundle with no video render treats its first audio frame as the start
                        // of rendering.
                        if (vb.mState == STEP_DTC_ESTABLISHED) {
                            //audio only stream
                            if (vb.mVideoRender == null) {
                                vb.mState++;
                            }
                        }
                        //audio frames may come before or after the video key frame
                        firstAudioFrame = vb.mThreads == null || vb.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO) == null;

                        bf.flip();

                        if (firstAudioFrame) {
                            createConsumer(vb, THREAD_TYPE_CONSUMER_AUDIO);
                            Thread t = vb.mThreads.get(THREAD_TYPE_CONSUMER_AUDIO);
                            t.start();
                            Log.i(TAG, "audio consumer started!");
                        }
                    }
                    break;
                    default:
                        // do nothing
                }
            } else if (nRet == 4003) {
                // Blocks this call until the video consumer sees mEndFlagReceived and finishes, so
                // nextStep returns only after playback of queued video is done. Without a created
                // video thread there is nothing to wait for.
                Log.w(TAG, "DTC recvd end, block util video thread play done.");

                vb.mEndFlagReceived = true;
                //if is not recv key frame do nothing
                if (vb.mThreads != null) {
                    Thread t = vb.mThreads.get(THREAD_TYPE_CONSUMER_VIDEO);
                    if (t == null) {
                        Log.wtf(TAG, "the video thread is null !!!");
                    } else {
                        t.join();
                    }
                }
            } else if (nRet != 4001) {
                Log.w(TAG, String.format("DTC recv result : %d", nRet));
            }
        } finally {
            // Runs after the dispatch above, so on the first key frame the consumer is already
            // started when frames are queued here.
            if (nRet == 0) {
                // Warns about a gap in frame numbers. Number 0 is accepted after any number
                // without a warning.
                if (vb.mCurrentFrameNO != -1 && vb.mFrameInfo.mFrameNO != vb.mCurrentFrameNO + 1
                        && vb.mFrameInfo.mFrameNO != 0) {
                    Log.w(TAG, String.format("frame (%d) is not continues(%d-%d), maybe lost frame(s),last frame KEY FLAG is %d", vb.mFrameInfo.mFrameType, vb.mCurrentFrameNO, vb.mFrameInfo.mFrameNO, vb.mFrameInfo.mKeyFrame));
                }
                vb.mCurrentFrameNO = vb.mFrameInfo.mFrameNO;

                switch (vb.mFrameInfo.mFrameType) {
                    case 1: {

                        //always write to the recorder first
                        synchronized (vb) {
                            // Synchronized on vb so stopRecord cannot close the recorder in the
                            // middle of this write. The whole buffer, header included, is passed
                            // with the received length.
                            Mp4Recorder mp4 = vb.mMp4;
                            if (mp4 != null) {
                                mp4.pumpVideoFrame(bf.array(), 0, vb.mFrameInfo.mFrameLen);
                            }
                        }

                        // On the software path, every video frame from the first key frame on is
                        // queued. The Frame keeps a reference to the buffer's array, and the
                        // buffer returns to the pool only when the consumer re-wraps that array.
                        if (vb.mMediaCodec == null && (vb.mFrameInfo.mKeyFrame == 1 || vb.mState == STEP_EOS)) {
                            //save video frame
                            Frame frame = new Frame((byte) 1, bf.array(), 40, bf.remaining() - 40, (byte) vb.mFrameInfo.mKeyFrame, vb.mFrameInfo.mTimestampMillis);
                            frame.width = vb.mVideoWidth;
                            frame.height = vb.mVideoHeight;

                            vb.mFrameQueue.put(frame);
                        } else {
                            // With a codec, snapshots need a software decode of a key frame, since
                            // codec output goes straight to the surface.
                            if (vb.mSnapPath != null && vb.mMediaCodec != null && vb.mFrameInfo.mKeyFrame == 1) {
                                /*
                                    * do snap ,using help media codec.
                                    * */
                                hwSnapshot(bf, vb);
                            }

                            // The codec already copied the data, so the buffer can be reused at
                            // once. put blocks while the pool is full.
                            vb.mFrameCache.put(bf);
                        }
                    }

                    break;
                    case 2: {

                        synchronized (vb) {
                            Mp4Recorder mp4 = vb.mMp4;

                            if (mp4 != null) {
                                mp4.pumpAudioFrame(bf.array(), 0, vb.mFrameInfo.mFrameLen);
                            }
                        }

                        // Audio frames skip the 12-byte header before being queued for decoding.
                        Frame frame = new Frame((byte) 2, bf.array(), FRAME_STORAGE_HEAD_LENGTH, bf.remaining() - FRAME_STORAGE_HEAD_LENGTH, (byte) vb.mFrameInfo.mKeyFrame, vb.mFrameInfo.mTimestampMillis);
                        vb.mAudioQueue.put(frame);
                    }
                    break;
                    default:
                        // do nothing
                }
            } else {
                // Failed or empty receives return the buffer to the pool for the next call.
                vb.mFrameCache.put(bf);
            }
        }

        return nRet;
    }

    /**
     * Sends the oldest queued microphone frame and removes it only if the send succeeded, so a
     * failed frame is retried on the next call. The frame number is still increased on every
     * attempt. While mAudioEnableFlag is not 1, audio frames are dropped as if sent. With nothing
     * queued, dtc.run is called instead and its result is returned.
     */
    private static int doWrite(VABundle vb) throws InterruptedException {
        DTC dtc = vb.mDTC;

        ByteBuffer bd = vb.mSendQueue.peek();
        int nRet = 0;
        if (bd != null) {
            vb.mSendFrameInfo.mFrameNO++;
            if (vb.mSendFrameInfo.mFrameType == 2 && vb.mAudioEnableFlag != 1) {
                nRet = 0;
            } else {
                nRet = dtc.sendFrame(bd, vb.mSendFrameInfo);
            }

            if (nRet == 0) {
                vb.mSendQueue.poll();

                // Sent buffers join the same pool the receive path draws from.
                vb.mFrameCache.put(bd);
            }
        } else {
            nRet = dtc.run();
        }
        return nRet;
    }

    /**
     * Decodes one key frame with the software decoder into an RGB565 buffer of width times height
     * times 2 bytes, for example 1280x720 gives 1,843,200 bytes. It then writes it as a JPEG at
     * quality 90. The path is cleared only after a successful decode, so a failed decode retries
     * on the next key frame.
     */
    private static void hwSnapshot(ByteBuffer bf, VABundle vb) {
        String path = vb.mSnapPath;
        if (path == null) {
            return;
        }

        H264DecoderLite decoder = vb.mDecoder;
        if (decoder == null) {
            return;
        }

        Frame frame = new Frame((byte) 1, bf.array(), 40, bf.remaining() - 40, (byte) vb.mFrameInfo.mKeyFrame, vb.mFrameInfo.mTimestampMillis);
        frame.width = vb.mVideoWidth;
        frame.height = vb.mVideoHeight;

        byte[] rgbBuffer = new byte[frame.width * frame.height * 2];
        int[] rgbSize = new int[2];
        int result = decoder.decodeFrame(frame, rgbBuffer, rgbSize);
        if (result != 0) {
            Log.w(TAG, String.format("decode frame result %d !", result));
        } else {
            FileOutputStream fout = null;
            Bitmap bitmap = null;
            try {
                bitmap = Bitmap.createBitmap(rgbSize[0], rgbSize[1], Bitmap.Config.RGB_565);
                ByteBuffer bfPixels = ByteBuffer.wrap(rgbBuffer, 0, rgbSize[0] * rgbSize[1] * 2);
                bitmap.copyPixelsFromBuffer(bfPixels);
                fout = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            //reset snapshot path
            vb.mSnapPath = null;
        }
    }

    /**
     * Updates the mode and, only when it differs from the view's, applies it to the view and posts
     * a layout request to the main thread.
     */
    public static void postNewScallMode(final VABundle vb, byte mode) {
        vb.mScaleMode = mode;
        TSRenderView render = getSurface(vb);
        if (render.getScallMode() != mode) {
            render.setScallMode(vb.mScaleMode);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TSRenderView surface = getSurface(vb);
                    surface.requestLayout();
                }
            });
        }
    }

    public static byte getState(VABundle vb) {
        return vb.mState;
    }

    /**
     * Creates, but does not start, a consumer thread and stores it in mThreads under tp. The
     * caller starts it once the codec or matrix it depends on is ready.
     */
    private static void createConsumer(final VABundle vb, int tp) {
        Thread t = null;
        if (tp == THREAD_TYPE_CONSUMER_VIDEO) {
            t = new Thread("VIDEO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

                    if (VERBOSE) {
                        vb.mBitmap = Bitmap.createBitmap(vb.mVideoWidth, vb.mVideoHeight, Bitmap.Config.RGB_565);
                        vb.mDecoder = new H264DecoderLite();
                        vb.mDecoder.create(vb.mVideoWidth, vb.mVideoHeight);
                    }

                    long ts = 0;
                    long sysTs = 0;
                    if (vb.mMediaCodec != null) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        MediaCodec mc = getMediaCodec(vb);
                        mc.getOutputBuffers();
                        // The codec loop runs until stop clears mThreads or doRead sets the end
                        // flag, each iteration waiting at most mLeastFrameIntervalUs for output.
                        while (vb.mThreads != null && !vb.mEndFlagReceived) {
                            int index = mc.dequeueOutputBuffer(info, vb.mLeastFrameIntervalUs);

                            switch (index) {
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    Log.d(TAG, "dequeueOutputBuffer return INFO_TRY_AGAIN_LATER");
                                    continue;
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                    continue;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                    continue;
                            }

                            // The first output frame sets the baseline and is shown without
                            // waiting. Stored playback sleeps for the timestamp gap minus the wall
                            // time already spent, for example 40 ms gap minus 10 ms elapsed gives
                            // 30 ms. Live video sleeps for the gap minus mRTFixTimeUs, ignoring
                            // elapsed time.
                            if (ts == 0) {
                                ts = info.presentationTimeUs;
                                sysTs = SystemClock.elapsedRealtime();
                            } else {
                                long sleepTime = (SystemClock.elapsedRealtime() - sysTs) * 1000;
                                long totalTimestampDifferUs = info.presentationTimeUs - ts;

                                // How far the newest frame fed to the codec is ahead of the one
                                // being shown, that is, how much video is buffered.
                                long timeIntervalInCache = vb.mLastQueuedTimeUs - info.presentationTimeUs;
                                if (timeIntervalInCache < 0) {
                                    //should never be here
                                    Log.wtf(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                                    timeIntervalInCache = 0;
                                }

                                ts = info.presentationTimeUs;
                                sysTs = SystemClock.elapsedRealtime();
                                sleepTime = totalTimestampDifferUs - sleepTime;
                                if (vb.mSfi == null) {
                                    sleepTime = totalTimestampDifferUs - vb.mRTFixTimeUs;
                                }
                                if (sleepTime > 0) {
                                    // Sleeps are capped at 100 ms, so large timestamp jumps cannot
                                    // stall playback for long.
                                    if (sleepTime > 100 * 1000) {

                                        sleepTime = 100 * 1000;
                                        Log.w(TAG, String.format("frame interval is too large : %d", totalTimestampDifferUs));
                                    }

                                    // Only live video is adjusted by fixSleepTime, toward keeping
                                    // mVideoDelayTimeUS of video buffered.
                                    long newSleepTime = sleepTime;
                                    if (vb.mSfi == null) {
                                        newSleepTime = fixSleepTime(sleepTime, timeIntervalInCache, vb.mVideoDelayTimeUS);
                                    }

                                    Log.i(TAG, String.format("index : %d,newSleepTime is %d,sleepTime is %d, timeIntervalInCache is %d", index, newSleepTime, sleepTime, timeIntervalInCache));

                                    try {
                                        Thread.sleep(newSleepTime / 1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Codec timestamps are microseconds, so dividing by one million gives
                            // whole seconds for the progress callback.
                            OnProgressChangedListener itf = vb.mProgressChangedListener;
                            if (itf != null) {
                                long timeScale = 1 * 1000 * 1000;
                                long secondPosition = info.presentationTimeUs / timeScale;
                                doCallback(itf, secondPosition, vb);
                            }

                            // Releasing with true renders the buffer to the surface the codec was
                            // configured with.
                            mc.releaseOutputBuffer(index, true);
                        }

                        // The codec is stopped and released by this thread when it ends, which is
                        // why stop releases it itself only if this thread was never created.
                        releaseCodec(mc);
                    } else {
                        while (vb.mThreads != null && !vb.mEndFlagReceived) {
                            try {
                                //wait a frame's time at most, so the end flag is seen when no frame comes
                                Frame frame = vb.mFrameQueue.poll(vb.mLeastFrameIntervalUs, TimeUnit.MICROSECONDS);
                                if (frame == null) {
                                    continue;
                                }

                                long systemTime = SystemClock.uptimeMillis();

                                // Decodes, draws and, if requested, snapshots on this thread.
                                vb.mDecoder.decodeAndSnapAndDisplay(frame, vb);

                                // The frame's array is the receive buffer's backing array, so
                                // wrapping it returns that buffer to the pool.
                                ByteBuffer bf = ByteBuffer.wrap(frame.data);
                                bf.order(ByteOrder.LITTLE_ENDIAN);

                                vb.mFrameCache.put(bf);

                                OnProgressChangedListener itf = vb.mProgressChangedListener;
                                if (itf != null) {
                                    // Software-path frame timestamps are milliseconds, so dividing
                                    // by 1000 gives seconds.
                                    long timeScale = 1 * 1000;
                                    long secondPosition = frame.timeStamp / timeScale;
                                    doCallback(itf, secondPosition, vb);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    if (vb.mEndFlagReceived) {
                        Log.i(TAG, String.format("see end flag, i(%s)'ll quite gently", getName()));
                    }

                    // The decoder and bitmap are released here, after the last draw, rather than
                    // in stop.
                    if (VERBOSE) {
                        vb.mBitmap.recycle();
                        vb.mBitmap = null;

                        vb.mDecoder.close();
                    }
                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            t = new Thread("AUDIO_CONSUMER") {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    TSAudioDecoder decoder = null;
                    AudioTrack at = null;
                    try {

                        AudioTrack audioTrack;
                        try {
                            // Without a render supplied by the caller, the thread plays through
                            // its own 8000 Hz mono 16-bit track, which it also releases on exit.
                            if (vb.mAudioRender == null) {
                                int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

                                //不应该出现这种错误
                                if (AudioTrack.ERROR_BAD_VALUE == bufSize || AudioTrack.ERROR == bufSize) {
                                    Log.e(TAG, "bufSize unsuport:" + bufSize);
                                }

                                //待处理的是创建错误
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
                                vb.mAudioRender = audioTrack;
                                //only a track created here is released on exit
                                at = audioTrack;
                            } else {
                                audioTrack = getAudioTrack(vb);
                            }

                            audioTrack.play();

                        } catch (IllegalArgumentException ex) {
                            // A rejected track configuration is reported to the receiver with code
                            // 2, and the thread ends without decoding.
                            ResultReceiver rer = vb.mRR;
                            if (rer != null) {
                                rer.send(2, null);
                            }
                            return;
                        }

                        decoder = new TSAudioDecoder();
                        decoder.create();

                        // Decoded PCM goes into a buffer of 2048 samples. outLen is reset to that
                        // size before each decode because decode overwrites it with the produced
                        // length.
                        final int LEN = 2048;
                        short pcmBuffer[] = new short[LEN];
                        int outLen[] = new int[1];
                        // take blocks until audio arrives. An interrupt from stop throws out of
                        // the loop into the outer catch, which is how this thread normally ends.
                        while (vb.mThreads != null) {
                            Frame frame = vb.mAudioQueue.take();

                            if (vb.mAudioEnableFlag == 2) {
                                outLen[0] = LEN;
                                int nRet = decoder.decode(frame.data, frame.offset, frame.length, pcmBuffer, 0, outLen);
                                // The flag is checked again after decoding so audio disabled
                                // during the decode is not written. A write error that means the
                                // track is unusable ends the loop.
                                if (nRet == 0 && vb.mAudioEnableFlag == 2) {
                                    nRet = audioTrack.write(pcmBuffer, 0, outLen[0]);
                                    if (nRet == AudioTrack.ERROR_INVALID_OPERATION || nRet == AudioTrack.ERROR_BAD_VALUE) {
                                        break;
                                    }
                                } else {
                                    //should never be here
                                    Log.e(TAG, "decoder decode error! code:" + nRet);
                                }
                            }

                            // Every frame's buffer returns to the pool, whether it was played or
                            // skipped.
                            ByteBuffer bf = ByteBuffer.wrap(frame.data);
                            bf.order(ByteOrder.LITTLE_ENDIAN);
                            vb.mFrameCache.put(bf);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (decoder != null) {
                            decoder.close();
                        }

                        if (at != null) {
                            at.release();
                        }

                        // Clears the render even when the caller supplied it, so later code sees
                        // no track.
                        vb.mAudioRender = null;
                        Log.i(TAG, String.format("thread : %s quit.", getName()));
                    }
                }
            };
        }

        if (vb.mThreads == null) {
            vb.mThreads = new SparseArray<Thread>();
        }
        vb.mThreads.put(tp, t);
    }

    /**
     * Converts a stream position in seconds into the reported time. The first call fixes
     * mTimeStampOffset so that this position maps to offsetSecond, and the listener fires only
     * when the whole-second value changes. For example, begin 1000 and offset 20 give offsetSecond
     * 1020; a first position of 5 stores -1015, and position 6 later reports 1021. Live streams
     * report from 0 with duration -1.
     */
    private static void doCallback(OnProgressChangedListener itf, long currentPosition, VABundle vb) {
        StoredFileInfo sfi = vb.mSfi;
        long offsetSecond = 0;
        long durationSecond = -1;
        if (sfi != null) {
            offsetSecond = sfi.mBeginUTCSecond + sfi.mOffset;
            durationSecond = sfi.mEndUTCSecond - sfi.mBeginUTCSecond;
        }

        if (vb.mLastProgressChange == -1) {

            SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            Log.println(String.format("offset is :%s", sf.format(new Date(offsetSecond * 1000))));

            vb.mTimeStampOffset = currentPosition - offsetSecond;
        }

        long realTimeStampOffset = currentPosition - vb.mTimeStampOffset;


        if (vb.mLastProgressChange == -1) {
            vb.mLastProgressChange = realTimeStampOffset;
        }

        if (realTimeStampOffset != vb.mLastProgressChange) {
            vb.mLastProgressChange = realTimeStampOffset;

            SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            Log.println(String.format("current frame time:%s", sf.format(new Date(realTimeStampOffset * 1000))));

            itf.onProgressChanged(offsetSecond, realTimeStampOffset, durationSecond, false);
        }
    }

    /**
     * Creates, but does not start, the microphone thread for talk and call bundles. It records
     * 8000 Hz mono PCM in fixed blocks, encodes each block into a pooled buffer behind a 12-byte
     * header, and offers it to mSendQueue for doWrite. Any other type gets a thread with no body.
     */
    private static void createProducer(final VABundle vb, int tp) {
        Thread t = null;
        if (tp == THREAD_TYPE_PRODUCER_AUDIO) {
            t = new Thread("AUDIO_PRODUCER") {
                @Override
                public void run() {
                    int sampleRate = 8000;
                    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

                    int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                    // Block length in samples: 720, or 1440 for AMR, which at 8000 Hz is 90 ms or
                    // 180 ms of audio.
                    int len = (vb.mAudioEncFlag == AUDIO_FRAMEALG_AMR) ? 1440 : 720;
                    int aSource = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT;

                    // The record buffer is twice the platform minimum but never below two blocks'
                    // worth. For example, a 640-byte minimum gives 1280, which is raised to 1440
                    // for 720-sample blocks.
                    minBufSize = minBufSize * 2 < len * 2 ? len * 2 : minBufSize * 2;
                    AudioRecord ar = null;
                    try {
                        try {
                            ar = new AudioRecord(aSource, sampleRate, channelConfig, audioFormat, minBufSize);
                            ar.startRecording();
                        } catch (Exception e) {
                            e.printStackTrace();

                            // A failure to create or start recording is reported to the receiver
                            // with code 1, and the thread ends.
                            ResultReceiver rer = vb.mRR;
                            if (rer != null) {
                                rer.send(1, null);
                            }
                            return;
                        }

                        TSAudioEncoder encoder = new TSAudioEncoder();
                        encoder.create();

                        short[] pcmBuffer = new short[len];
                        int[] lenOut = new int[1];
                        record:
                        while (vb.mThreads != null) {

                            /**
                             * Keeps reading until the whole block is filled, since read may return
                             * fewer samples. A negative result ends recording entirely.
                             */
                            int off = 0;
                            while (off != len && vb.mThreads != null) {
                                int realLen = ar.read(pcmBuffer, off, len - off);
                                if (realLen < 0) {
                                    break record;
                                }
                                off += realLen;
                            }

                            /**
                             * Audio is encoded and queued only while sending is enabled; otherwise
                             * the recorded block is discarded.
                             */
                            if (vb.mAudioEnableFlag == 1) {
                                final long start = SystemClock.elapsedRealtime();
                                ByteBuffer bf = vb.mFrameCache.poll();
                                if (bf == null) {//primary 2*1024 but some time , storage is large then 2*1024
                                    bf = ByteBuffer.allocate(2 * 1024);
                                    bf.order(ByteOrder.LITTLE_ENDIAN);
                                } else {
                                    bf.clear();
                                }
                                // The encoder writes after the 12 header bytes, which are filled
                                // in once the encoded length is known.
                                bf.position(FRAME_STORAGE_HEAD_LENGTH);

                                lenOut[0] = bf.remaining();
                                int nRet = encoder.encode(pcmBuffer, 0, len, bf.array(), FRAME_STORAGE_HEAD_LENGTH, lenOut);
                                if (nRet == 0) {
                                    // The limit marks header plus encoded payload, so the send
                                    // covers exactly those bytes.
                                    bf.limit(bf.position() + lenOut[0]);
                                    bf.position(0);

                                    long ts1 = System.currentTimeMillis() / 1000;

                                    //frame header
                                    bf.putInt((int) ts1);
                                    bf.putInt((int) start);
                                    bf.put((byte) 1);
                                    bf.put((byte) 0);
                                    bf.putShort((short) 0);

                                    bf.position(0);
                                    if (vb.mAudioEnableFlag == 1) {
                                        // offer does not block, so when the ten-slot send queue is
                                        // full the encoded block is dropped.
                                        vb.mSendQueue.offer(bf);
                                    }
                                } else {
                                    //should never be here
                                    Log.e(TAG, "encoder error ,error code = " + nRet);
                                }
                            }
                        }

                        encoder.close();

                    } finally {
                        if (ar != null) {
                            ar.release();
                        }
                    }

                    Log.i(TAG, String.format("thread : %s quit.", getName()));
                }
            };
        } else {
            t = new Thread("VIDEO_PRODUCER");
        }

        if (vb.mThreads == null) {
            vb.mThreads = new SparseArray<Thread>();
        }
        vb.mThreads.put(tp, t);
    }

    public static boolean isMediaCodecAvailable(VABundle vb) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !vb.mHWDecode) ? false : true;
    }

    public static MediaCodec getMediaCodec(VABundle vb) {
        return (MediaCodec) vb.mMediaCodec;
    }

    /**
     * Sends the custom key-frame request on the channel without waiting for a reply.
     */
    private static void requestIFrame(TSChannel tc) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        MCHelper.requestNoResp(MCHelper.generateCustomRoot("C", "C_IV_StartKeyFrame"), (byte) 0x3, null, tc);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void configCodec(Context context, ByteBuffer bf, int width, int height, MediaCodec mc, Surface s) {
        //mark a possible crash until the decoder is configured
        boolean crashedLast = PreferenceManager.getDefaultSharedPreferences(context).contains(VAHelper.KEY_DECODER_CRASHED);
        if (!crashedLast) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(VAHelper.KEY_DECODER_CRASHED, true).commit();
        }

        MediaFormat formatMP4 = new MediaFormat();
        // The input size limit is set to width times height bytes, for example 921,600 for
        // 1280x720.
        formatMP4.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        formatMP4.setInteger(MediaFormat.KEY_WIDTH, width);
        formatMP4.setInteger(MediaFormat.KEY_HEIGHT, height);

        formatMP4.setInteger(MediaFormat.KEY_DURATION, 137137000);
        formatMP4.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);

        byte[] out = new byte[128];
        int[] length = new int[1];
        length[0] = 128;
        //SPS
        int n = getXPS(bf.array(), bf.position(), bf.remaining(), out, length, 7);
        if (n == 0) {
            ByteBuffer temp = ByteBuffer.allocate(length[0]);

            temp.put(out, 0, length[0]);
            temp.clear();
            formatMP4.setByteBuffer("csd-0", temp);
        }

        length[0] = 128;
        //PPS
        n = getXPS(bf.array(), bf.position(), bf.remaining(), out, length, 8);
        if (n == 0) {
            ByteBuffer temp = ByteBuffer.allocate(length[0]);

            temp.put(out, 0, length[0]);
            temp.clear();
            formatMP4.setByteBuffer("csd-1", temp);
        }

        formatMP4.setString(MediaFormat.KEY_MIME, MIME_TYPE);

        Log.d(TAG, String.format("config mediacodec:%s", formatMP4.toString()));

        mc.configure(formatMP4, s, null, 0);

        if (!crashedLast) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(VAHelper.KEY_DECODER_CRASHED, false).commit();
        }

        // Started only after configure and the flag reset, so the codec is ready before the
        // consumer thread dequeues from it.
        mc.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void releaseCodec(MediaCodec mc) {
        mc.stop();
        mc.release();
    }

    /**
     * Scales the sleep by e raised to the shortfall of buffered video in seconds. With delay
     * 100000 and 300000 buffered, base is -0.2 and ratio about 0.8187, so 40000 becomes 32749:
     * playback speeds up to drain the excess. With less buffered than the target, the ratio
     * exceeds 1 and it slows down.
     */
    private static final long fixSleepTime(long sleepTime, long timeIntervalInCache, long delayTimeInUS) {
        double fixedSleepTime = sleepTime;
        double base = (delayTimeInUS - timeIntervalInCache);
        base /= 1000000;
        double ratio = Math.exp(base);
        fixedSleepTime *= ratio;
        return (long) (fixedSleepTime + 0.5);
    }


    /**
     * Software H.264 decoder producing RGB565 images. It is used for canvas rendering and for
     * snapshots on the codec path.
     */
    static class H264DecoderLite extends H264Decoder {
        private byte[] mImageBufferReuse;
        private int mSize[];

        private void create(int width, int height){
            {
                CreateParam param = new CreateParam();
                decoder_create(param);
            }

            // Reused output buffer sized at 2 bytes per pixel for the initial dimensions, the same
            // layout decodeAndSnapAndDisplay copies into the bitmap.
            mImageBufferReuse = new byte[width * height * 2];
            mSize = new int[2];
        }

        private void close() {
            decoder_close();
        }


        /**
         * Decodes one frame into rgbBuffer and returns 0 with the decoded width and height in
         * size. Larger frames first recreate the native decoder, and a failed recreate returns -1.
         */
        protected int decodeFrame(Frame aFrame, byte[] rgbBuffer, int[] size) {
            if(aFrame.width>mCreateParam.mMaxWidth || aFrame.height>mCreateParam.mMaxHeight) {
                int result = reCreate(aFrame.width,aFrame.height);
                if(result != 0){
                    return -1;
                }
            }

            DecodeParam param = createReusableParam();
            param.buffer = aFrame.data;
            param.offset = aFrame.offset;
            param.length = aFrame.length;
            param.imgRGB = rgbBuffer;
            param.out_offset = 0;
            param.out_length = rgbBuffer.length;
            param.width = aFrame.width;
            param.height = aFrame.height;

            int  nRet = decoder_decode(param);

            if (nRet == 0) {
                size[0] = param.width;
                size[1] = param.height;
            }

            return nRet;
        }

        /**
         * Decodes into the reused buffer, copies it into the bundle's bitmap and draws it through
         * the current matrix. It then writes a pending snapshot. A decode failure only logs, so
         * that frame is neither drawn nor snapshotted.
         */
        protected void decodeAndSnapAndDisplay(Frame frame, VABundle vb) {
            int result = decodeFrame(frame,mImageBufferReuse,mSize);
            if (result != 0) {
                Log.w(TAG, String.format("decode frame result %d !", result));
            } else {
                //draw use canvas directly draw
                Bitmap bitmap = vb.mBitmap;
                // Only width times height times 2 bytes of the reused buffer hold the current
                // image.
                ByteBuffer bfPixels = ByteBuffer.wrap(mImageBufferReuse, 0, mSize[0] * mSize[1] * 2);
                bitmap.copyPixelsFromBuffer(bfPixels);

                //draw the bitmap
                synchronized (vb) {
                    SurfaceHolder sh = getSurface(vb).getHolder();
                    Matrix matrix = vb.mMatrix;

                    // lockCanvas returns null when the surface is not available, and then the
                    // frame is just not drawn.
                    Canvas canvas = sh.lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(vb.mBitmap, matrix, null);

                        sh.unlockCanvasAndPost(canvas);
                    }
                }

                //do snap shot
                String snapPath = vb.mSnapPath;
                if (snapPath != null) {
                    // The path is cleared before writing, so a snapshot request is used once even
                    // if writing fails.
                    vb.mSnapPath = null;

                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(snapPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Receives progress in seconds: the start offset, the current time, and the total duration,
     * which is -1 for live streams. fromUser is always false from doCallback.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(long eventTimeSecond, long currentTimeSecond, long totalTimeSecond, boolean fromUser);
    }

    //find the NAL unit of the given type and copy it with a leading zero byte
    private static int getXPS(byte[] data, int offset, int length, byte[] out, int[] outLength, int code) {
        // Finds the first 00 00 01 start code whose following byte has low four bits equal to
        // code, then ends the unit at the next 00 00 00. The copy starts with one zero byte,
        // giving a four-byte start code. For example, a unit spanning bytes 10 to 19 copies 10
        // bytes and sets outLength to 11. Returns -1 when there is no start, -2 when there is no
        // end, and -3 when out is too small.
        int end = -1;
        int i = -1;
        for (int j = offset; j < length - 4; j++) {
            if (data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 1 && code == (data[j + 3] & 0x0F)) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            for (int j = i + 4; j < length - 4; j++) {
                if (data[j] == 0 && data[j + 1] == 0 && data[j + 2] == 0) {
                    end = j;
                    break;
                }
            }
            if (end != -1) {
                if (end - i + 1 <= outLength[0]) {
                    out[0] = 0;
                    System.arraycopy(data, i, out, 1, end - i);
                    outLength[0] = end - i + 1;
                    return 0;
                } else {
                    return -3;
                }
            } else {
                return -2;
            }
        }
        return -1;
    }

}
