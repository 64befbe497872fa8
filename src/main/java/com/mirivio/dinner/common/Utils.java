/*
 * Static helpers shared by the app's activities. They cover navigation with an optional single
 * Serializable extra, login state read from the last stored user, and dialogs that all go through
 * one private showDialog. Also here are version comparison, a private preferences file, and small
 * string, screen, network and sound utilities. Two static fields carry state across calls, the
 * MediaPlayer of playSound and the SMS countdown timer. Each is released or cancelled before a new
 * one replaces it.
 */
package com.mirivio.dinner.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.LoginActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.listeners.OnConfirmDialogCancel;
import com.mirivio.dinner.listeners.OnConfirmDialogOk;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共工具方法
 */
public class Utils {
	/**
	 * Only one sound plays at a time, because playSound releases the previous player before
	 * creating the next.
	 */
	public static MediaPlayer moSoundPlayer;
	/**
	 * At most one countdown is tracked here; startSendSmsBtnLoop cancels any earlier one, and
	 * onFinish clears the field.
	 */
	private static CountDownTimer moSmsTimer;

	/******************************** 页面跳转 ********************************/
	public static void gotoActivity(Activity poActivity, Class<?> poClass, boolean pbFinish, String psKey,
			Serializable poValue) {
		poActivity.startActivity(newIntent(poActivity, poClass, psKey, poValue));
		// With pbFinish true, the caller is finished after the new activity starts, so going back
		// skips it.
		if (pbFinish) {
			poActivity.finish();
		}
	}

	public static void gotoActivityForResult(Activity poActivity, Class<?> poClass, boolean pbFinish,
			int piRequestCode, String psKey, Serializable poValue) {
		poActivity.startActivityForResult(newIntent(poActivity, poClass, psKey, poValue), piRequestCode);
		if (pbFinish) {
			poActivity.finish();
		}
	}

	private static Intent newIntent(Activity poActivity, Class<?> poClass, String psKey, Serializable poValue) {
		Intent loIntent = new Intent(poActivity, poClass);
		// A null key adds no extra, so callers pass null, null when there is nothing to send.
		if (psKey != null) {
			loIntent.putExtra(psKey, poValue);
		}
		return loIntent;
	}

	public static void openBroswer(Context poContext, String psUrl) {
		poContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(psUrl)));
	}

	public static void call(Context poContext, String psPhone) {
		// A null phone opens the dialer with an empty number instead of the text "null".
		poContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (psPhone == null ? "" : psPhone))));
	}

	/******************************** 用户 ********************************/
	public static String getSessionId(Context poContext) {
		// The user database is opened only for this read and closed before returning; the result
		// is null when no user is stored.
		DBUser loDbUser = new DBUser(poContext);
		Map<String, String> lmUser = loDbUser.getLastUser();
		loDbUser.close();
		return lmUser == null ? null : lmUser.get("session_id");
	}

	/**
	 * 未登录时提示并打开登录页, 返回true
	 */
	public static boolean checkNeedLogin(Activity poActivity) {
		DBUser loDbUser = new DBUser(poActivity);
		Map<String, String> lmUser = loDbUser.getLastUser();
		loDbUser.close();
		// The stored logged flag is text. Anything other than "true", in any case, counts as
		// logged out.
		if (lmUser != null && Boolean.parseBoolean(lmUser.get("logged"))) {
			return false;
		}
		Toast.makeText(poActivity, "请先登录", Toast.LENGTH_SHORT).show();
		// The login page opens without finishing the caller, so coming back from it returns here.
		gotoActivity(poActivity, LoginActivity.class, false, null, null);
		return true;
	}

	/******************************** 对话框 ********************************/
	private static AlertDialog showDialog(Activity poActivity, int piLayout, boolean pbCancelable) {
		AlertDialog loDialog = new AlertDialog.Builder(poActivity, R.style.AlertDialog).create();
		loDialog.setCancelable(pbCancelable);
		// Touching outside never dismisses; pbCancelable decides only whether the back key does.
		loDialog.setCanceledOnTouchOutside(false);
		loDialog.show();
		// The layout is set after show() because AlertDialog installs its own content when first
		// shown, which would replace a layout set earlier. findViewById on the dialog then finds
		// the custom layout's views.
		loDialog.getWindow().setContentView(piLayout);
		return loDialog;
	}

	public static AlertDialog showProgress(Activity poActivity, String psMsg) {
		// Progress dialogs can be closed with back; the returned dialog lets the caller dismiss it
		// when the work ends.
		AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_progress, true);
		((TextView) loDialog.findViewById(R.id.dialog_progress_tv)).setText(psMsg);
		loDialog.findViewById(R.id.dialog_progress_iv)
				.startAnimation(AnimationUtils.loadAnimation(poActivity, R.anim.rotate_circle));
		return loDialog;
	}

	public static void alertInfoDialog(Activity poActivity, String psTitle, String psContent, String psBtnText,
			final OnConfirmDialogOk poOnOk) {
		final AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_info, false);
		TextView loTvTitle = (TextView) loDialog.findViewById(R.id.dialog_info_tv_title);
		// A null title hides the title view, and a null button text keeps the layout's own label.
		if (psTitle == null) {
			loTvTitle.setVisibility(View.GONE);
		} else {
			loTvTitle.setText(psTitle);
		}
		((TextView) loDialog.findViewById(R.id.dialog_info_tv_content)).setText(psContent);
		Button loBtnOk = (Button) loDialog.findViewById(R.id.dialog_info_btn_ok);
		if (psBtnText != null) {
			loBtnOk.setText(psBtnText);
		}
		loBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View poView) {
				// The dialog closes first and then the optional callback runs; a null callback
				// just closes it.
				loDialog.dismiss();
				if (poOnOk != null) {
					poOnOk.doOk();
				}
			}
		});
	}

	private static void confirmDialog(Activity poActivity, String psTitle, String psContent,
			final OnConfirmDialogOk poOnOk, final OnConfirmDialogCancel poOnCancel) {
		final AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_confirm, false);
		((TextView) loDialog.findViewById(R.id.dialog_confirm_tv_title)).setText(psTitle);
		((TextView) loDialog.findViewById(R.id.dialog_confirm_tv_content)).setText(psContent);
		// Each button dismisses the confirm dialog and then runs its own callback if one was
		// given; back and outside touches do not close it.
		loDialog.findViewById(R.id.dialog_confirm_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View poView) {
				loDialog.dismiss();
				if (poOnOk != null) {
					poOnOk.doOk();
				}
			}
		});
		loDialog.findViewById(R.id.dialog_confirm_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View poView) {
				loDialog.dismiss();
				if (poOnCancel != null) {
					poOnCancel.doCancel();
				}
			}
		});
	}

	/**
	 * 购物车: 每组的"foods"中数量大于0的菜品
	 */
	@SuppressWarnings("unchecked")
	public static void showCartDialog(Activity poActivity, List<Map<String, Object>> plGroups) {
		// Every group must carry a "foods" list of string maps. A food is listed only when its
		// count parses above 0, and it adds price times count to the total.
		List<Map<String, String>> llItems = new ArrayList<Map<String, String>>();
		BigDecimal loCost = new BigDecimal(0);
		for (Map<String, Object> lmGroup : plGroups) {
			for (Map<String, String> lmFood : (List<Map<String, String>>) lmGroup.get("foods")) {
				String lsCount = lmFood.get("count");
				// A non-numeric count or a missing price on a counted item throws, so no dialog
				// appears.
				if (lsCount != null && Integer.parseInt(lsCount) > 0) {
					llItems.add(lmFood);
					// BigDecimal keeps the sum exact: two items at 12.5 and one at 3.30 give
					// 28.30.
					loCost = loCost.add(new BigDecimal(lmFood.get("price")).multiply(new BigDecimal(lsCount)));
				}
			}
		}
		// The cart dialog can be closed with back. The total is shown rounded half up to two
		// decimals, so 7.005 shows as 7.01.
		final AlertDialog loDialog = showDialog(poActivity, R.layout.dialog_cart, true);
		((ListView) loDialog.findViewById(R.id.dialog_cart_lv)).setAdapter(new SimpleAdapter(poActivity, llItems,
				R.layout.item_cart, new String[] { "name", "count", "price" },
				new int[] { R.id.item_cart_tv_name, R.id.item_cart_tv_count, R.id.item_cart_tv_price }));
		((TextView) loDialog.findViewById(R.id.dialog_cart_tv_cost))
				.setText("￥" + loCost.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		loDialog.findViewById(R.id.dialog_cart_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View poView) {
				loDialog.dismiss();
			}
		});
	}

	/******************************** 版本 ********************************/
	public static Map<String, String> getVersionInfo(Context poContext) {
		Map<String, String> lmInfo = new HashMap<String, String>();
		try {
			PackageInfo loInfo = poContext.getPackageManager().getPackageInfo(poContext.getPackageName(), 0);
			lmInfo.put("name", loInfo.versionName);
			lmInfo.put("code", String.valueOf(loInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			lmInfo.put("name", "");
			lmInfo.put("code", "0");
		}
		return lmInfo;
	}

	/**
	 * 服务器版本号大于本地时弹出升级确认框并返回true
	 */
	public static boolean needUpdate(Activity poActivity, Map<String, String> pmLast, OnConfirmDialogOk poOnOk,
			OnConfirmDialogCancel poOnCancel) {
		// The server code must parse as an int, and a missing or malformed one means no update and
		// no dialog. With a local code of 12, a server 13 shows the dialog and returns true, while
		// a server 12 returns false.
		int liLocal = Integer.parseInt(getVersionInfo(poActivity).get("code"));
		int liLast;
		try {
			liLast = Integer.parseInt(pmLast.get("code"));
		} catch (NumberFormatException e) {
			return false;
		}
		if (liLast <= liLocal) {
			return false;
		}
		// The version text comes from the server's name field. Returning true means a dialog is
		// showing and its callbacks decide what happens next.
		confirmDialog(poActivity, "版本更新", "发现新版本v" + pmLast.get("name") + "，是否立即更新？", poOnOk, poOnCancel);
		return true;
	}

	/******************************** 配置 ********************************/
	public static String getCfg(Context poContext, String psKey) {
		// Reads and writes share the private "config" preferences file, and a missing key reads as
		// null.
		return poContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString(psKey, null);
	}

	public static void setCfg(Context poContext, String psKey, String psValue) {
		// commit() writes synchronously, so the caller blocks until the value is stored.
		poContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(psKey, psValue).commit();
	}

	/******************************** 其它 ********************************/
	public static boolean isStrEmpty(String psStr, boolean pbTrim) {
		// With pbTrim set, whitespace-only text counts as empty; null is always empty.
		return psStr == null || (pbTrim ? psStr.trim() : psStr).length() == 0;
	}

	public static boolean isPhoneNumberValid(String psPhone) {
		// matches tests the whole string, so only exactly eleven digits pass, starting with 1 and
		// then a digit from 3 to 9.
		return psPhone != null && psPhone.matches("1[3-9]\\d{9}");
	}

	public static String md5(String psStr) {
		try {
			// Text is encoded as UTF-8 before hashing, so the same text hashes the same on every
			// device.
			byte[] laDigest = MessageDigest.getInstance("MD5").digest(psStr.getBytes(StandardCharsets.UTF_8));
			StringBuilder loSb = new StringBuilder();
			for (byte b : laDigest) {
				// & 0xff widens a byte such as -1 to 255, which prints as ff, so every byte gives
				// two digits.
				loSb.append(String.format("%02x", b & 0xff));
			}
			return loSb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static int dp2px(Context poContext, float pfDp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// which becomes 5.
		return (int) (pfDp * poContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int[] getScreenWH(Context poContext) {
		DisplayMetrics loDm = poContext.getResources().getDisplayMetrics();
		// Index 0 is the width and index 1 the height, both in pixels.
		return new int[] { loDm.widthPixels, loDm.heightPixels };
	}

	public static boolean isNetAvailable(Context poContext) {
		ConnectivityManager loCm = (ConnectivityManager) poContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo loInfo = loCm == null ? null : loCm.getActiveNetworkInfo();
		return loInfo != null && loInfo.isConnected();
	}

	public static void playSound(Context poContext, int piRawRes) {
		if (moSoundPlayer != null) {
			moSoundPlayer.release();
		}
		// MediaPlayer.create returns null when the resource cannot be prepared; then nothing plays
		// and the field stays null.
		moSoundPlayer = MediaPlayer.create(poContext, piRawRes);
		if (moSoundPlayer != null) {
			moSoundPlayer.start();
		}
	}

	/**
	 * 发送验证码按钮倒计时, 期间不可点击
	 */
	public static void startSendSmsBtnLoop(Activity poActivity, final Button poBtn, long plMillis) {
		// Cancelling any running countdown first means a repeated call starts from the full time
		// instead of running two timers against one button.
		killSendSmsBtnLoop();
		// The current label is saved so onFinish can restore it once the countdown text has
		// replaced it.
		final CharSequence lsText = poBtn.getText();
		poBtn.setEnabled(false);
		moSmsTimer = new CountDownTimer(plMillis, 1000) {
			@Override
			public void onTick(long plLeft) {
				// Remaining time is rounded up to whole seconds: 59001 ms shows 60 and 58999 ms
				// shows 59.
				poBtn.setText((plLeft + 999) / 1000 + "秒后重发");
			}

			@Override
			public void onFinish() {
				poBtn.setText(lsText);
				poBtn.setEnabled(true);
				moSmsTimer = null;
			}
		}.start();
	}

	/**
	 * cancel() stops the ticks without calling onFinish, so the button keeps its current text and
	 * disabled state.
	 */
	public static void killSendSmsBtnLoop() {
		if (moSmsTimer != null) {
			moSmsTimer.cancel();
			moSmsTimer = null;
		}
	}
}
