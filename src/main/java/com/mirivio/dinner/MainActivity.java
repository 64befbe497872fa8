/*
 * Hosts four pager pages (home, pay, shake, mine) and keeps a bottom bar of four tabs in step with
 * the pager. It also routes results from child screens to the home or mine page, checks for a
 * newer app version at startup, and runs a shake-to-win draw. While the shake page shows and the
 * activity is resumed it listens to the accelerometer, and a strong jolt sends a request whose
 * reply arrives on the shared Handler. Position i means the same page in the fragment, tab, icon
 * and label arrays.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.MainFragmentAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.fragment.HomePageFragment;
import com.mirivio.dinner.fragment.MineFragment;
import com.mirivio.dinner.fragment.PayFragment;
import com.mirivio.dinner.fragment.ShakeFragment;
import com.mirivio.dinner.listeners.OnConfirmDialogCancel;
import com.mirivio.dinner.listeners.OnConfirmDialogOk;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;

import java.util.Map;

public class MainActivity extends FragmentActivity implements SensorEventListener {
	/*************************************************变量*************************************************************/
	/** 跳转到各个activity的request code **/
	public static final int REQUEST_CODE_SET_CITY = 100;
	public static final int REQUEST_CODE_LOGIN = 101;
	public static final int REQUEST_CODE_LOGOUT = 102;
	public static final int REQUEST_CODE_RECHARGE_COIN = 103;
	public static final int REQUEST_CODE_TRANS_COIN = 104;
	public static final int REQUEST_CODE_RECHARGE_COUPON = 105;
	
	/*************************************************控件*************************************************************/
	private LinearLayout[] maLlNavis;
	private ImageView[] maIvNavisNormal;
	private ImageView[] maIvNavisSelected;
	private TextView[] maTvNavis;
	private ViewPager moVp;
	
	/*************************************************其它变量*************************************************************/
	private Fragment[] maFragments;
	private MainFragmentAdapter moFragAdapter;
	private Toast moToast;
	private Handler moHandler;
	private boolean mbActivated; // 是否显示在桌面上
	private SensorManager moSensonMgr; // 传感器管理对象
	private Vibrator moVibrator; // 震动对象
	/**
	 * Set when a shake request goes out; cleared only when the result dialog is confirmed or the
	 * request fails, so further shakes are ignored meanwhile.
	 */
	private boolean mbGettingShakeResult; // 是否正在获取摇一摇结果
	
	/*************************************************生命周期回调*****************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initMembers();
		// setHandler must run before initWidgets, which starts the version check with moHandler as
		// its reply target.
		setHandler();
		initWidgets();
		setEventListeners();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Each case also checks the child activity's own result code, so a cancelled child screen
		// leaves the pages untouched.
		switch (requestCode) {
		case REQUEST_CODE_SET_CITY:
			if (resultCode == CityListActivity.RESULT_CODE_OK) {
				// The chosen city must be one of the ten listed below; any other choice shows a
				// toast and falls back to a fixed default before the home page is told which city
				// to select.
				String lsCity = data.getStringExtra("city");
				String[] laSupportCities = 
					{ "北京", "重庆", "长沙", "广州", "合肥", "济南", "深圳", "太原", "西安", "郑州" };
				boolean lbSupport = false;
				for (String lsSupportCity : laSupportCities) {
					if (lsCity.equals(lsSupportCity)) {
						lbSupport = true;
						break;
					}
				}
				if (!lbSupport) {
					// Any toast still showing is cancelled first so messages replace each other
					// instead of queueing; the same pattern is used wherever moToast is shown.
					if (moToast != null) {
						moToast.cancel();
					}
					moToast = Toast.makeText(this, "您选择的城市尚未开通同城吃货", Toast.LENGTH_SHORT);
					moToast.show();
					lsCity = "重庆";
				}
				((HomePageFragment)maFragments[0]).selectCity(lsCity);
			}
			break;
		case REQUEST_CODE_LOGIN:
			if (resultCode == LoginActivity.RESULT_CODE_OK) {
				// 刷新我的页面登录情况
				((MineFragment)maFragments[3]).initForLoggedInOut();
			}
			break;
		case REQUEST_CODE_LOGOUT:
			if (resultCode == SettingsActivity.RESULT_CODE_LOGOUT) {
				// 刷新我的页面登出情况
				((MineFragment)maFragments[3]).initForLoggedInOut();
			}
			break;
		case REQUEST_CODE_RECHARGE_COIN:
			if (resultCode == RechargeCoinActivity.RESULT_CODE_OK) {
				// 刷新我的页面用户信息
				((MineFragment)maFragments[3]).reloadUserInfo();
			}
			break;
		case REQUEST_CODE_TRANS_COIN:
			if (resultCode == TransCoinActivity.RESULT_CODE_OK) {
				// 刷新我的页面用户信息
				((MineFragment)maFragments[3]).reloadUserInfo();
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mbActivated = true;
		// Coming back to the foreground on the shake page resumes listening, because onPause
		// always unregisters.
		if (moVp.getCurrentItem() == 2) {
			startListenShake();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mbActivated = false;
		stopListenShake();
	}
	
	@Override
	protected void onDestroy() {
		// 释放Media对象
		if (Utils.moSoundPlayer != null) {
			// The sound player is a shared static in Utils; it is released and the reference
			// cleared when this activity is destroyed.
			Utils.moSoundPlayer.release();
			Utils.moSoundPlayer = null;
		}
		super.onDestroy();
	}
	/*************************************************其它成员方法*****************************************************************/
	/**
	 * 初始化变量
	 */
	private void initMembers() {
		// 控件
		moVp = (ViewPager) findViewById(R.id.main_vp);
		maLlNavis = new LinearLayout[] {
			(LinearLayout) findViewById(R.id.main_ll_tab_main_page),
			(LinearLayout) findViewById(R.id.main_ll_tab_pay),
			(LinearLayout) findViewById(R.id.main_ll_tab_blow),
			(LinearLayout) findViewById(R.id.main_ll_tab_mine)
		};
		maIvNavisNormal = new ImageView[] {
			(ImageView) findViewById(R.id.main_iv_tab_main_page_normal),
			(ImageView) findViewById(R.id.main_iv_tab_pay_normal),
			(ImageView) findViewById(R.id.main_iv_tab_blow_normal),
			(ImageView) findViewById(R.id.main_iv_tab_mine_normal)
		};
		maIvNavisSelected = new ImageView[] {
			(ImageView) findViewById(R.id.main_iv_tab_main_page_selected),
			(ImageView) findViewById(R.id.main_iv_tab_pay_selected),
			(ImageView) findViewById(R.id.main_iv_tab_blow_selected),
			(ImageView) findViewById(R.id.main_iv_tab_mine_selected)
		};
		maTvNavis = new TextView[] {
			(TextView) findViewById(R.id.main_tv_tab_main_page),
			(TextView) findViewById(R.id.main_tv_tab_pay),
			(TextView) findViewById(R.id.main_tv_tab_blow),
			(TextView) findViewById(R.id.main_tv_tab_mine)
		};
		// Order fixes the indices used elsewhere: 0 home, 2 shake, 3 mine, matching the tab order
		// in the view arrays and the casts in the handler and onActivityResult.
		maFragments = new Fragment[] {
			new HomePageFragment(),
			new PayFragment(),
			new ShakeFragment(),
			new MineFragment()
		};
		mbActivated = false;
		moSensonMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		moVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mbGettingShakeResult = false;
	}

	/**
	 * 初始化控件
	 */
	private void initWidgets() {
		// 判断有没有最新版本
		Business.getLastVersion(this, moHandler);
		// 赋值FragmentPagerAdapter
		moFragAdapter = new MainFragmentAdapter(getSupportFragmentManager(), maFragments);
		moVp.setAdapter(moFragAdapter);
	}
	
	/**
	 * 赋handler值
	 */
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {

			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MsgTypes.GET_LAST_VERSION_SUCCESS: // 获取版本成功
					// The reply map goes to Utils.needUpdate with two callbacks: confirming opens
					// a browser at the APK path built from the server base and the version name,
					// then finishes this activity.
					final Map<String, String> lmLastVersion = (Map<String, String>) poMsg.obj;
					Utils.needUpdate(MainActivity.this, lmLastVersion, new OnConfirmDialogOk() {
						
						@Override
						public void doOk() {
							// 打开浏览器下载
							Utils.openBroswer(MainActivity.this, Consts.SERVER + "uploads/app_versions/Android/dinner_v" + 
									lmLastVersion.get("name") + ".apk");
							finish();
						}
					}, new OnConfirmDialogCancel() {
						
						@Override
						public void doCancel() {
							// 是否为强制升级
							boolean lbForce = Boolean.parseBoolean(lmLastVersion.get("force"));
							if (lbForce) {
								finish();
							}
						}
					});
					break;
				case MsgTypes.GET_LAST_VERSION_FAILED: // 获取版本失败
					if (moToast != null) {
						moToast.cancel();
					}
					moToast = Toast.makeText(MainActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT);
					moToast.show();
					break;
				// The animation stops as soon as a reply arrives, but mbGettingShakeResult stays
				// set until the user dismisses the result dialog through loOnOk.
				case MsgTypes.SHAKE_FOR_AWARD_SUCCESS:
					((ShakeFragment)maFragments[2]).stopShakeAnim();
					Map<String, String> lmShakeResult = (Map<String, String>) poMsg.obj;
					OnConfirmDialogOk loOnOk = new OnConfirmDialogOk() {
						
						@Override
						public void doOk() {
							mbGettingShakeResult = false;
						}
					};
					// 中奖
					String lsAward = lmShakeResult.get("award");
					// Outcomes are chosen in order: a named award wins first; otherwise a coin
					// count above zero is credited and the mine page reloads the balance;
					// otherwise a miss dialog plays the no-match sound. With no award and coin 5
					// the coin dialog shows.
					if (lsAward != null) {
						Utils.playSound(MainActivity.this, R.raw.shake_match);
						Utils.alertInfoDialog(MainActivity.this, "太幸运啦", "中奖咯！\n" 
									+ "恭喜您获得" + lsAward + "，请现场联系工作人员为您发奖，由工作人员点击确认！", null, loOnOk);
					} else {
						// 中同币
						if (Integer.parseInt(lmShakeResult.get("coin")) > 0) {
							Utils.playSound(MainActivity.this, R.raw.shake_match);
							Utils.alertInfoDialog(MainActivity.this, "太幸运啦", "中奖咯！\n" 
										+ "恭喜您中奖" + lmShakeResult.get("coin") + "同币，已经打入到您的账户啦！", null, loOnOk);
							// 刷新金额显示
							((MineFragment)maFragments[3]).reloadUserInfo();
						} else {
							Utils.playSound(MainActivity.this, R.raw.shake_nomatch);
							Utils.alertInfoDialog(MainActivity.this, null, "哎呀，刚刚和奖品擦肩而过，继续努力噢！！", null, loOnOk);
						}
					}
					break;
				case MsgTypes.SHAKE_FOR_AWARD_FAILED:
					// On failure the flag is cleared at once, so the next shake can retry without
					// a dialog.
					mbGettingShakeResult = false;
					((ShakeFragment)maFragments[2]).stopShakeAnim();
					if (moToast != null) {
						moToast.cancel();
					}
					moToast = Toast.makeText(MainActivity.this, (String) poMsg.obj, Toast.LENGTH_SHORT);
					moToast.show();
					break;
				}
			}

		};
	}
	
	/**
	 * 开始监听摇
	 */
	private void startListenShake() {
		moSensonMgr.registerListener(this,
			moSensonMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * 停止监听摇
	 */
	private void stopListenShake() {
		// Called on every page change away from the shake page and on pause, whether or not
		// listening was started.
		if (moSensonMgr != null) {
			moSensonMgr.unregisterListener(this);
		}
	}
	
	/**
	 * 设置事件监听器
	 */
	private void setEventListeners() {
		for (LinearLayout loLl : maLlNavis) {
			loLl.setOnClickListener(new OnTabClicked());
		}
		moVp.setOnPageChangeListener(new OnVpPageChanged());
	}
	
	/**
	 * 使选中中的Activity所在的导航被选中
	 * @param piIndex
	 */
	private void initForSelectPage(int piIndex) {
		// Loops over maFragments.length but indexes the three view arrays, so all four arrays must
		// stay the same length. The chosen tab gets its selected icon and red label, every other
		// tab the normal icon and gray label.
		for (int i = 0; i < maFragments.length; i++) {
			if (i == piIndex) {
				maIvNavisNormal[i].setVisibility(View.GONE);
				maIvNavisSelected[i].setVisibility(View.VISIBLE);
				maTvNavis[i].setTextColor(getResources().getColor(R.color.bg_red));
			} else {
				maIvNavisNormal[i].setVisibility(View.VISIBLE);
				maIvNavisSelected[i].setVisibility(View.GONE);
				maTvNavis[i].setTextColor(getResources().getColor(R.color.text_gray));
			}
		}
	}
	
	/**
	 * 导航按钮被点击
	 */
	private class OnTabClicked implements View.OnClickListener {
		
		@Override
		public void onClick(final View poV) {
			int liIndex;
			// Tab view ids map to pager positions, and an unknown id falls back to the home page.
			// When the page actually changes, the pager calls onPageSelected, which updates the
			// bar and shake listening.
			switch (poV.getId()) {
			case R.id.main_ll_tab_main_page:
				liIndex = 0;
				break;
			case R.id.main_ll_tab_pay:
				liIndex = 1;
				break;
			case R.id.main_ll_tab_blow:
				liIndex = 2;
				break;
			case R.id.main_ll_tab_mine:
				liIndex = 3;
				break;
			default:
				liIndex = 0;
				break;
			}
			// 选中对应page
			moVp.setCurrentItem(liIndex);
		}
		
	}
	
	/**
	 * ViewPager页面改变事件监听器
	 */
	private class OnVpPageChanged implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(final int state) {
		}
		
		@Override
		public void onPageScrolled(final int position,
				final float positionOffset, final int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int piIndex) {
			// Listening needs both the shake page and a resumed activity; any other page stops it,
			// so swiping away silences the sensor.
			initForSelectPage(piIndex);
			// 控制是否启用摇一摇
			if (piIndex == 2 && mbActivated) {
				startListenShake();
			} else {
				stopListenShake();
			}
		}
		
	}
	
	/**
	 * 摇一摇抽奖
	 * @param poEvent
	 */
	@Override
	public void onSensorChanged(final SensorEvent poEvent) {
		// Sensor events keep arriving while a draw is pending; this check drops them until the
		// handler clears the flag.
		if (!mbGettingShakeResult) {
			// The values are accelerations in m/s²; at rest gravity puts about 9.8 on one axis, so
			// only a jolt pushing a single axis past 12 counts as a shake.
			float x = poEvent.values[SensorManager.DATA_X];
			float y = poEvent.values[SensorManager.DATA_Y];
			float z = poEvent.values[SensorManager.DATA_Z];
			if (Math.abs(x) > 12 || Math.abs(y) > 12 || Math.abs(z) > 12) {
				// 是否登录
				DBUser loDbUser = new DBUser(this);
				// Login state is read from the last stored user on every qualifying event, and the
				// database is closed right after.
				Map<String, String> lmUser = loDbUser.getLastUser();
				// 关闭数据库
				loDbUser.close();
				// A missing user, a missing logged flag or a value not parsing as true shows a
				// toast and returns without setting the busy flag. Otherwise the flag is set
				// before vibrating, playing the sound, starting the animation and sending the
				// request with the stored session id.
				if (lmUser == null || lmUser.get("logged") == null || !Boolean.parseBoolean(lmUser.get("logged"))) {
					if (moToast != null) {
						moToast.cancel();
					}
					moToast = Toast.makeText(this, "亲，登录后才能摇一摇抽奖哦", Toast.LENGTH_SHORT);
					moToast.show();
					return;
				}
				// 正在获取摇一摇结果
				mbGettingShakeResult = true;
				// 打开振动
				moVibrator.vibrate(200);
				// 播放声音
				Utils.playSound(MainActivity.this, R.raw.shake_sound);
				// 开启摇一摇动画
				((ShakeFragment)maFragments[2]).startShakeAnim();
				// 摇一摇抽奖
				Business.shakeForAward(this, moHandler, Utils.getSessionId(this));
			}
		}
	}

	/**
	 * Required by SensorEventListener; accuracy changes play no part in shake detection.
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		
	}
}
