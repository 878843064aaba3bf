/*
 * Base activity that adds toasts callable from any thread, static logging shortcuts and a dialog
 * hook. Every toast request is posted as a message to a Handler built with the activity, so the
 * Toast calls run on the thread whose looper that Handler bound to. The single toast object is
 * created in onCreate and reused, so repeated calls replace its text instead of stacking new
 * toasts. Subclasses override onCreateDialog, and openDialog or openDialogWithTag show whatever it
 * returns through the support fragment manager.
 */
package com.tj.app.diallauncher.base.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.tj.app.diallauncher.base.Base;
import com.tj.app.diallauncher.base.log.Logger;

/**
 * 一个包装Activity功能的类，增加了一些辅助功能，如打印日志，打开对话框等
 *
 */
public class ActivityWrapper extends ActionBarActivity {

	private static final int UID_TOAST = 0;
	private static final int UID_SHOW_SINGLE_TOAST = 1;
	private static final int UID_CANCLE_SINGLE_TOAST = 2;

	private static Logger logger = Base.logger;
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread constructing the
	 * activity, normally the main thread; arg1 carries the duration and obj the text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
			case UID_TOAST:
				Toast.makeText(ActivityWrapper.this, (CharSequence)msg.obj, msg.arg1).show();
				break;

			case UID_SHOW_SINGLE_TOAST:
				CharSequence message = (CharSequence)msg.obj;
				int duration = msg.arg1;

				// Because one Toast is reused, a second showSingleToast before the first one hides
				// just swaps its text and duration.
				singleToast.setText(message);
				singleToast.setDuration(duration);
				singleToast.show();
				break;
			case UID_CANCLE_SINGLE_TOAST:
				singleToast.cancel();
				break;
			}
		}
	};

	/**
	 * Assigned only in onCreate, so show and cancel messages for the single toast must not be
	 * handled before onCreate has run.
	 */
	private Toast singleToast;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 提供线程安全的toast功能
	 * @param message
	 * @param duration
	 */
	public void toast(CharSequence message, int duration) {
		handler.sendMessage(handler.obtainMessage(UID_TOAST, duration, 0, message));
	}
	
	/**
	 * 显示一个单一toast,多次调用总只显示一个
	 * @param message
	 * @param duration
	 */
	public void showSingleToast(CharSequence message, int duration) {
		handler.sendMessage(handler.obtainMessage(UID_SHOW_SINGLE_TOAST, duration, 0, message));
	}
	
	/**
	 * 取消toast
	 */
	public void cancleToast() {
		handler.sendEmptyMessage(UID_CANCLE_SINGLE_TOAST);
	}

	public static void logd(String tag, String format, Object... args) {
		logger.d(tag, format, args);
	}

	public static void logi(String tag, String format, Object... args) {
		logger.i(tag, format, args);
	}

	public static void logw(String tag, String format, Object... args) {
		logger.w(tag, format, args);
	}

	public static void logv(String tag, String format, Object... args) {
		logger.v(tag, format, args);
	}

	public static void loge(String tag, String format, Object... args) {
		logger.e(tag, format, args);
	}

	public static void loge(String tag, String text, Throwable e) {
		logger.e(tag, text, e);
	}

	/**
	 * A null fragment, which the default onCreateDialog returns, shows nothing.
	 */
	public void showDialog(DialogFragment f, String tag) {
		if(f != null)
			f.show(getSupportFragmentManager(), tag);
	}

	public void openDialog(int id, Object... args) {
		openDialogWithTag(id, "dlg", args);
	}

	public  void openDialogWithTag(int id, String tag, Object... args) {
		DialogFragment f = onCreateDialog(id, args);
		showDialog(f, tag);
	}

	/**
	 * Hook for subclasses that maps an id and its arguments to a dialog; returning null makes
	 * openDialog do nothing.
	 */
	public DialogFragment onCreateDialog(int id, Object... args) {
		return null;
	}

	public Context me() {
		return this;
	}
}
