/*
 * Drives the update dialog from messages posted to this Handler. Each message's what is an ordinal
 * of UpdateMsgWhat, and handleMessage records it in nowWhat before acting on it. Show messages
 * rebuild the dialog through showDownloadUI and rebind the view fields, which Progress and
 * CompleteDownload messages then update. Button presses call back into the UpdateHelper to
 * download, install, check for a delta update or restart. Views are created and changed here, so
 * the looper passed in must belong to the UI thread.
 */
package com.lannoria.platform.ttgame.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.plugin.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateHandler extends Handler {
	public enum UpdateMsgWhat {
		Progress,
		ShowMustUpdate,
		ShowRecommendUpdate,
		CompleteDownload,
		ShowInstallDelta,
		EndInstallDelta,
	}

	/**
	 * Bundle keys: KEY_String carries the message or progress text, KEY_Long the progress value
	 * and KEY_Bool whether the package is already ready.
	 */
	public static final String KEY_String = "KEY_String";
	public static final String KEY_Long = "KEY_Long";
	public static final String KEY_Int = "KEY_Int";
	public static final String KEY_Bool = "KEY_Bool";

	/**
	 * These view fields are rebound on every showDownloadUI call and stay null until the first
	 * one, hence the null checks in refreshProgress.
	 */
	Dialog dialog;
	CircleProgressBar cProgressBar;
	ProgressBar progressBar;
	TextView mTextView;
	Button updateButton;
	TextView mMessage;
	UpdateHelper helper;
	/**
	 * Last message kind; the cancel listener and showDownloadUI read it to tell whether a download
	 * is running.
	 */
	private UpdateMsgWhat nowWhat; // 当前消息类型

	/**
	 * Leaves helper unset, but showDownloadUI, switchToInstall and EndInstallDelta all call
	 * helper, so only the two-argument constructor supports them.
	 */
	@Deprecated
	public UpdateHandler() {
	}

	@Deprecated
	public UpdateHandler(Looper looper) {
		super(looper);
	}

	public UpdateHandler(Looper looper, UpdateHelper _helper) {
		super(looper);
		helper = _helper;
	}

	/**
	 * 下载界面
	 */
	public void showDownloadUI(final boolean isReady, final boolean mustUpdate, final String updateMsg) {

		// The old dialog is dismissed before the fields are pointed at the new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(helper.getContext());
		builder.setLayoutResID(R.layout.dialog_update);
		// isReady means the package is already present: the cancel button is shown and the message
		// becomes update_apk_exist; otherwise the caller's updateMsg is shown.
		if (isReady) {
			builder.setCancelButtonVisibility(true);
			builder.setMessage(helper.getContext().getText(R.string.update_apk_exist));
		} else {
			builder.setMessage(updateMsg);
		}
		// A ready package installs at once; otherwise the download service starts and the button
		// gives way to the progress bar.
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isReady) {
					helper.excuteUpdate();
				} else {
					helper.startDownloadService();
					updateButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		builder.setNeutralButton("", null);
		builder.setDismissable(false);
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancel during Progress leaves the download running and only shows a toast. Any
				// other cancel shows the cancel toast and, for an APK update, goes on to check for
				// a delta update with false.
				if (nowWhat == UpdateMsgWhat.Progress) {// 更新状态下
					BaseHelper.showToast(R.string.update_background);
				} else {// 非更新状态下
					BaseHelper.showToast(R.string.update_cancel);
					if (helper.getType() == UpdateHelper.UpdateType.ApkUpdate) {
						helper.checkUpdateDelta(false);
					}
				}
			}
		});
		// For mandatory updates the cancel button asks for confirmation, and confirming exits the
		// game.
		if (mustUpdate) {
			builder.setCancelButtonListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCancelTips(helper.getContext());
				}
			});
		}

		dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		mTextView = (TextView) window.findViewById(R.id.progress_text);
		progressBar = (ProgressBar) window.findViewById(R.id.progress_update);
		updateButton = (Button) window.findViewById(R.id.button1);
		if (!isReady) {
			// 下面的代码是为了对升级内容的更好排版处理的
			mMessage = (TextView) window.findViewById(R.id.message);
			// Applies only to messages with exactly one comma that is not at the start. For
			// example, "New v2 ready,Bug fixes" has the comma at 12 and the digit "2" at 5. That
			// gives 0-5 and 6-12 at 1.8x, "2" at 2.1x in bold red, and 13-end at 1.2x.
			// Only a number before the comma is styled.
			if (updateMsg.indexOf(",") > 0 && updateMsg.split(",").length == 2) {
				// replace swaps each comma for a newline of the same length, so commaIndex stays
				// valid in upStr and the match region covers only the first line.
				int commaIndex = updateMsg.indexOf(",");
				String upStr = updateMsg.replace(",", "\n");

				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(upStr).region(0, commaIndex);
				if (m.find()) {

					String number = m.group(0);
					int start = upStr.indexOf(number);
					SpannableString spanString = new SpannableString(upStr);
					// 放大数字前面的文字
					spanString.setSpan(new RelativeSizeSpan(1.8f), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 放大数字之后到第一行末尾的文字
					spanString.setSpan(new RelativeSizeSpan(1.8f), number.length() + start, commaIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 放大数字
					spanString.setSpan(new RelativeSizeSpan(2.1f), start, number.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 第二行的大小
					spanString.setSpan(new RelativeSizeSpan(1.2f), commaIndex + 1, updateMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 字体颜色
					spanString.setSpan(new ForegroundColorSpan(Color.RED), start, number.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 字体加粗
					spanString.setSpan(new StyleSpan(Typeface.BOLD), start, number.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mMessage.setText(spanString);
				}
			}
		}
		if (isReady) {
			updateButton.setBackgroundResource(R.drawable.btn_go_install_normal);
		}
		// When reached through handleMessage, nowWhat has just been set to a Show value, so this
		// Progress branch applies only to direct calls made after a Progress message.
		if (nowWhat == UpdateMsgWhat.Progress) {// 更新界面时
			updateButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 强制更新时取消的确认提示
	 */
	private void showCancelTips(Context context) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LannoRiaPlatformJNI.exitGame("1");
			}
		};
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setMessage(context.getString(R.string.update_cancel_tips));
		// The positive button shows the cancel label and has no listener, so it only closes; the
		// negative OK button exits the game with "1".
		builder.setPositiveButton(R.string.cancel, null);
		builder.setNegativeButton(R.string.ok, listener);
		LannoRiaDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Resets the bar and text to an empty, zero state before excuteUpdate, so the install progress
	 * starts from a clean display.
	 */
	private void switchToInstall() {
		updateButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText("");
		progressBar.setProgress(0);
		helper.excuteUpdate();
	}

	/**
	 * type is a View visibility constant applied to every bound view; each view is null-checked
	 * because a Progress message may arrive before any dialog exists.
	 */
	private void refreshProgress(int progress, String content, int type) {
		if (progressBar != null) {
			progressBar.setVisibility(type);
			progressBar.setProgress(progress);
		}
		if (cProgressBar != null) {
			cProgressBar.setVisibility(type);
			cProgressBar.setProgress(progress);
		}
		if (mTextView != null) {
			mTextView.setVisibility(type);
			mTextView.setText(content);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// what must be a valid ordinal, e.g. 0 for Progress or 5 for EndInstallDelta; a larger
		// value throws ArrayIndexOutOfBoundsException. ShowInstallDelta has no case, so it only
		// updates nowWhat.
		nowWhat = UpdateMsgWhat.values()[msg.what];
		switch (nowWhat) {
		case Progress:
			// The progress is read as a long, defaulting to 0 when absent, and cast to int.
			refreshProgress((int) msg.getData().getLong(KEY_Long, 0), msg.getData().getString(KEY_String), View.VISIBLE);
			break;
		case ShowMustUpdate:
			showDownloadUI(msg.getData().getBoolean(KEY_Bool), true, msg.getData().getString(KEY_String));
			break;
		case ShowRecommendUpdate:
			showDownloadUI(msg.getData().getBoolean(KEY_Bool), false, msg.getData().getString(KEY_String));
			break;
		case CompleteDownload:
			// Fills the bar to 100 and hides it and the text, then turns the main button into an
			// install button that calls switchToInstall.
			refreshProgress(100, "", View.GONE);
			if (updateButton != null) {
				updateButton.setBackgroundResource(R.drawable.btn_go_install_normal);
				updateButton.setVisibility(View.VISIBLE);
				updateButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchToInstall();
					}
				});
			}
			break;
		case EndInstallDelta:
			// arg1 is an ordinal of UpdateHelper.UpdateStatus; the game restarts only for
			// NECESSARY or NOTIFY.
			if (UpdateHelper.UpdateStatus.values()[msg.arg1] == UpdateHelper.UpdateStatus.NECESSARY
					|| UpdateHelper.UpdateStatus.values()[msg.arg1] == UpdateHelper.UpdateStatus.NOTIFY) {
				helper.reStartGame();
			}
			break;

		}
	}
}
