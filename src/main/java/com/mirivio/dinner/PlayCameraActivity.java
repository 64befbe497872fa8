/*
 * Logs in on a background thread as soon as the activity is created. If login produced an MC
 * instance, it starts a render thread that drives VAHelper step by step onto the surface view, for
 * the puid passed in the launching intent. The single volatile field mThread holds whichever
 * worker is current: the render loop polls it to know when to quit, and stopRend clears it,
 * interrupts and joins. A local broadcast reporting a broken channel, the surface going away, or
 * onDestroy all stop rendering. MCHelper.startUp in onCreate is balanced by logout and cleanUp in
 * onDestroy.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PlayCameraActivity extends Activity {	
	protected static final String TAG = "MC";
	public static final String ADDRESS = java.net.URI.create(com.mirivio.dinner.common.Consts.SERVER).getHost();
	public static final int PORT = 9988;
	public static final String USER = "admin";
	public static final String PASSWORD = "";
	public static final String EPID = "your_epid";
	private static final int REND_IDX = 0;
	public static final boolean FIXADDRESS = false;
	/**
	 * Static, so the domain tree outlives this activity instance and is shared by all of them;
	 * only initResList assigns it.
	 */
	public static DomainNode sRoot;
	private SurfaceView mSurfaceView;
	private String msPuid;
	private MC mMC;
	/**
	 * Volatile because it is written from the login and render threads and from the UI thread, and
	 * the render loop reads it as its stop signal.
	 */
	private volatile Thread mThread;
	private ProgressDialog mProgressDlg;
	private BroadcastReceiver mReceiver;
	private AsyncTask mTask;
	/**
	 * Counts automatic render retries; nothing here resets it, so each activity instance retries
	 * playback at most once.
	 */
	private int miTryTimes = 0;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_camera);
		msPuid = getIntent().getStringExtra("puid");
		// Must run before MCHelper.login below; onDestroy pairs it with MCHelper.cleanUp.
		MCHelper.startUp();
		mSurfaceView = (SurfaceView) findViewById(R.id.play_camera_tssv);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("action_channel_broken".equals(intent.getAction())) {
					Toast.makeText(PlayCameraActivity.this, "通道异常断开", Toast.LENGTH_SHORT).show();
					// Runs on the main thread and blocks there until the render thread has exited,
					// because stopRend joins it.
					stopRend();
				} else if("action_receive_event".equals(intent.getAction())) {
					Log.i(TAG,intent.getStringExtra("extra_event_body"));
				}
			}
		};
		IntentFilter ilf = new IntentFilter("action_channel_broken");
		ilf.addAction("action_receive_event");
		// Registered with the local manager, so only in-process broadcasts arrive; onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, ilf);
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage("请稍等...");
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Rendering must end while the surface still exists; stopRend returns only after
				// the render thread has finished.
				stopRend();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		});
		// Login starts immediately, and its completion calls onRend, so playback begins without
		// user action.
		onLogin();
	}

	@Override
	protected void onDestroy() {
		// Rendering stops before logout because the render thread still uses mMC; cleanUp comes
		// last, after logout.
		stopRend();
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if(mMC != null) {
			MCHelper.logout(mMC);
			mMC = null;
		}
		MCHelper.cleanUp();
		super.onDestroy();
	}
	
	/**
	 * Clears mThread before interrupting. The render loop exits on the null check, and its finally
	 * block treats a null mThread as a deliberate stop, so it neither retries nor shows an error.
	 * The join waits for VAHelper.stop to finish.
	 */
	private void stopRend() {
		Thread t = mThread;
		if( t != null) {
			mThread = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onLogin() {
		// Prevents a second login while a worker runs or once an MC instance already exists.
		if(mThread == null && mMC == null) {
			mProgressDlg.show();
			mThread = new Thread("LOGIN"){

				@Override
				public void run() {
					MC[] mc = new MC[1];
					try {
						// The instance comes back through the one-element array, and is kept only
						// when the result is 0.
						final int result = MCHelper.login(PlayCameraActivity.this, ADDRESS, PORT, USER, PASSWORD, EPID, FIXADDRESS, mc);
						if (result == 0) {
							mMC = mc[0];
						}
						mProgressDlg.dismiss();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// onRend is called even after a failed login; it then does nothing
								// because mMC is still null.
								Toast.makeText(PlayCameraActivity.this, result == 0 ? "登录成功" : ("登录未成功：" + result) , Toast.LENGTH_LONG).show();
								onRend();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}finally {
						mThread = null;
					}
				}
			
			};
			mThread.start();
		}
	}
	
	/**
	 * Replaces any running worker with a fresh render thread, and does nothing until login has set
	 * mMC. It is also the retry path used from the render thread's finally block.
	 */
	public void onRend() {
		if (mMC != null) {
			if (mThread != null) {
				stopRend();
			}
			mProgressDlg.setMessage("正在准备播放，请稍候...");
			mProgressDlg.show();
			mThread = startRend(msPuid, REND_IDX);
		}
	}

	/**
	 * The thread opens a VAHelper bundle for the given puid and resource index, calls nextStep
	 * until told to stop or an error occurs, and always stops the bundle at the end.
	 */
	private Thread startRend(final String puid, final int resIdx) {
		Thread t = new Thread("REND"){
			VAHelper.VABundle mBundle;
			@Override
			public void run() {
				StreamParam sp = new StreamParam();
				sp.setInteger("stream-id", 0);
				sp.setInteger("video-delay", 300 * 1000);
				mBundle = VAHelper.start(PlayCameraActivity.this, mSurfaceView, puid, "IV", resIdx, mMC, sp);
				int result = 0;
				try {
					// The loop ends when stopRend clears mThread, when nextStep returns a result
					// other than 0 or 4001, or when an exception escapes.
					while( mThread != null) {
						result = VAHelper.nextStep(mBundle);
						// A result of 4001 is not treated as an error: the loop sleeps 10 ms and
						// continues. The sleep is also where an interrupt from stopRend surfaces
						// as InterruptedException.
						if (result == 4001) {
							Thread.sleep(10);
							result = 0;
						}
						if(result != 0) {
							Log.w(TAG, "nextStep return : " + result);
							break;
						}
						// The wait dialog is dismissed once the bundle reports the key-frame
						// state; later steps repeat the dismiss harmlessly.
						if (VAHelper.getState(mBundle) == VAHelper.STEP_KEY_FRAME_GOTTEN) {
							mProgressDlg.dismiss();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Reached on every exit path, including exceptions, so the bundle is always
					// stopped before the thread ends.
					try {
						VAHelper.stop(mBundle);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mProgressDlg.dismiss();
					// A non-null mThread here means the loop ended by itself (an error result or
					// exception) rather than through stopRend; only then is a retry or error toast
					// posted.
					if (mThread != null) {
						final int fResult = result;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// 首次失败时自动重试一次
								if (miTryTimes == 0) {
									miTryTimes += 1;
									onRend();
								} else {
									Toast.makeText(PlayCameraActivity.this, "播放未成功：" + fResult, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		};
		// Assigned before start so the loop's first mThread check already sees this thread;
		// otherwise run could find it null and exit at once.
		mThread = t;
		t.start();
		return t;
	}
	
	/**
	 * On a background thread, and only while sRoot is null, fetches the domain road, formats it
	 * into a new tree, queries up to 1000 PUIDs and then pages their resources. sRoot is stored
	 * even when a step fails, so later calls skip the fetch. Any exception makes the task return
	 * -1.
	 */
	private void initResList() {
		mTask = new AsyncTask<Integer, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Integer... params) {
				int result = 0;
				try {
					if (sRoot == null) {
						publishProgress(0);
						DomainNode root = new DomainNode();
						DomainRoadSets drs = new DomainRoadSets();
						result = MCHelper.getDomainRoad(mMC, drs);
						if (result == 0) {
							drs.format(root);
							PeerUnit[] puouts = new PeerUnit[1000];
							// Passes the capacity of puouts (1000) in through the one-element
							// array.
							int[] count = new int[]{1000};
							result = root.queryPUIDSets(mMC, 0, count, puouts);
							if (result == 0) {
								result = queryPuidRes(root, mMC);
							}
						}
						sRoot = root;
						publishProgress(1);
					}
					return result;
				} catch (Exception e){
					e.printStackTrace();
				}
				return -1;
			}

			// Pages resources 400 at a time. count[0] is reset before each call because the call's
			// value is read back as the number returned. The loop stops on an error or on a short
			// page; for 950 resources, the pages are 400, 400 and 150, leaving offset at 950.
			private int queryPuidRes(DomainNode group, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
				int[] count = new int[]{400};
				int result;
				int offset = 0;
				do{
					count[0] = 400;
					result = group.queryPUIDRes(mc,offset,count);
					if (result == 0) {
						offset += count[0];
					}
				}while(result == 0 && count[0] == 400);
				return result;
			}
			
	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDlg.setMessage("正在获取资源列表，请稍候...");
				mProgressDlg.show();
			}
	
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				mProgressDlg.dismiss();
				// Clears the reference once the dialog is closed.
				mTask = null;
			}
			
		}.execute();
	}
}
