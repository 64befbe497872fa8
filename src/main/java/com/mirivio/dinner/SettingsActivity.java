/*
 * Settings screen that shows the app version and offers a version check, feedback, the secretary
 * page, an about dialog and logout. onCreate looks up views, builds the Handler, fills the widgets
 * and attaches listeners, in that order. The version check shows a progress dialog and asks
 * Business for the latest version. The answer arrives on moHandler, which dismisses the dialog and
 * passes the data to Utils.needUpdate. Logout clears the current user in DBUser and returns
 * RESULT_CODE_LOGOUT to the caller.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.listeners.OnConfirmDialogCancel;
import com.mirivio.dinner.listeners.OnConfirmDialogOk;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;

import java.util.Map;

public class SettingsActivity extends Activity {

	/**
	 * Set only by the logout listener; the back button closes the screen without setting a result.
	 */
	public static final int RESULT_CODE_LOGOUT = 100;	// 登出
	
	private LinearLayout moLlBack;					// 返回
	private TextView moTvVersion;					// 版本
	private LinearLayout moLlCheckVersion;			// 版本检查
	private LinearLayout moLlTakeOutFeedback;		// 外卖反馈
	private LinearLayout moLlTakeOutSecretary;		// 外卖小秘书
	
	private LinearLayout moLlAbout;					// 关于
	private LinearLayout moLlLogout;				// 退出
	
	/**
	 * Divider lines hidden together with the logout row when nobody is logged in.
	 */
	private View moVLogoutLine1;					// 退出的横线
	private View moVLogoutLine2;					// 退出的横线
	
	private Handler moHandler;						// Handler
	private AlertDialog moProgress;					// 加载的进度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	/**
	 * @function 初始化成员变量
	 * @param null
	 * @return void
	 * */
	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.settings_ll_back);
		moTvVersion = (TextView) findViewById(R.id.settings_tv_version);
		moLlCheckVersion = (LinearLayout) findViewById(R.id.settings_ll_check_version);
		moLlTakeOutFeedback = (LinearLayout) findViewById(R.id.settings_ll_take_out_feedback);
		moLlTakeOutSecretary = (LinearLayout) findViewById(R.id.settings_ll_take_out_angel);
		moLlAbout = (LinearLayout) findViewById(R.id.settings_ll_about);
		moLlLogout = (LinearLayout) findViewById(R.id.settings_ll_logout);
		moVLogoutLine1 = findViewById(R.id.settings_v_logout_line1);
		moVLogoutLine2 = findViewById(R.id.settings_v_logout_line2);
	}
	
	/**
	 * @function 为Handler设置消息处理方式
	 * @param null
	 * @return void
	 * */
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		// Handles only the two version-check outcomes. Both dismiss moProgress, which
		// OnCheckNewVersion creates before sending the request.
		moHandler = new Handler() {
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MsgTypes.GET_LAST_VERSION_SUCCESS:						// 获取最新版本成功
					moProgress.dismiss();
					final Map<String, String> lmLastVersion = (Map<String, String>)poMsg.obj;
					// needUpdate returns whether an update is needed and receives the ok and
					// cancel callbacks; a false result shows the already-up-to-date toast.
					boolean lbNeedUpdate = Utils.needUpdate(SettingsActivity.this, lmLastVersion, 
							new OnConfirmDialogOk() {
								public void doOk() {
									// The download link is built from the server base and the
									// version name; for example, name 1.2 gives
									// uploads/app_versions/Android/dinner_v1.2.apk. The activity
									// closes after opening it.
									Utils.openBroswer(SettingsActivity.this, 
											Consts.SERVER + "uploads/app_versions/Android/dinner_v" 
													+ lmLastVersion.get("name") + ".apk");
									finish();
								}
							}, 
							new OnConfirmDialogCancel() {
								@Override
								public void doCancel() {
									// Declining an update marked force closes the settings screen.
									// A missing or non-true force value parses as false, so the
									// screen stays open.
									boolean lbForce = Boolean.parseBoolean(lmLastVersion.get("force"));
									if (lbForce)
										finish();
								}
							});
					if (!lbNeedUpdate) Toast.makeText(SettingsActivity.this, "亲，已经是最新版本咯", Toast.LENGTH_SHORT).show();
					break;
				case MsgTypes.GET_LAST_VERSION_FAILED:						// 获取最新版本失败
					moProgress.dismiss();
					Toast.makeText(SettingsActivity.this, (String)poMsg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * @function 初始化组件
	 * @param null
	 * @return void
	 * */
	private void initWidgets() {
		Map<String, String> lmVersionInfo = Utils.getVersionInfo(this);
		moTvVersion.setText("v" + lmVersionInfo.get("name"));
		
		DBUser loDbUser = new DBUser(this);
		Map<String, String> lmUser = loDbUser.getLastUser();
		loDbUser.close();
		// The logout row shows only when the last stored user has logged set to true
		// (case-insensitive); a missing user or flag hides it together with its two lines.
		if (lmUser == null || lmUser.get("logged") == null || !Boolean.parseBoolean(lmUser.get("logged"))) {
			moLlLogout.setVisibility(View.GONE);
			moVLogoutLine1.setVisibility(View.GONE);
			moVLogoutLine2.setVisibility(View.GONE);
		}
	}

	/**
	 * @function 为各个组件设置事件处理侦听器
	 * @param null
	 * @return void
	 * */
	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moLlCheckVersion.setOnClickListener(new OnCheckNewVersion());
		moLlAbout.setOnClickListener(new OnViewAbout());
		moLlLogout.setOnClickListener(new OnLogout());
		moLlTakeOutFeedback.setOnClickListener(new OnTakeOutFeedback());
		moLlTakeOutSecretary.setOnClickListener(new OnSecretary());
	}
	
	private class OnSecretary implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			Utils.gotoActivity(SettingsActivity.this, SecretaryActivity.class, false, null, null);
		}
	}
	
	private class OnTakeOutFeedback implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			Utils.gotoActivity(SettingsActivity.this, FeedbackActivity.class, false, null, null);
		}
	}
	
	private class OnLogout implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			DBUser loDBUser = new DBUser(SettingsActivity.this);
			// Updates the stored login state before finishing, so the caller already sees the user
			// as logged out.
			loDBUser.curUserLogout();
			loDBUser.close();
			
			setResult(RESULT_CODE_LOGOUT);
			finish();
		}
	}

	private class OnBack implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			onBackPressed();
		}
	}
	
	private class OnCheckNewVersion implements android.view.View.OnClickListener {
		public void onClick(View poView) {
			moProgress = Utils.showProgress(SettingsActivity.this, "检查版本...");
			Business.getLastVersion(SettingsActivity.this, moHandler);
		}
	}
	
	private class OnViewAbout implements android.view.View.OnClickListener {
		@SuppressLint("InflateParams")
		public void onClick(View poView) {
			final AlertDialog loDialog = new AlertDialog.Builder(SettingsActivity.this).create();
			loDialog.setView(getLayoutInflater().inflate(R.layout.dialog_about, null));
			loDialog.show();
			// The dialog_about layout is set as the window content after show(), and the OK button
			// is looked up only after that, so the lookup finds it in the content.
			loDialog.getWindow().setContentView(R.layout.dialog_about);
			loDialog.setCanceledOnTouchOutside(true);
			loDialog.setCancelable(true);
			
			Button loBtnOk = (Button) loDialog.findViewById(R.id.dialog_about_btn_ok);
			loBtnOk.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View poView) {
					loDialog.dismiss();
				}
			});
		}
	}
}
