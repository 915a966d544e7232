package com.lannoria.platform.ttgame.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.NetworkConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Asks the update server about a newer APK and about resource deltas, downloads them and tells
 * UpdateHandler. The server answers {"status", "message", "url", "version"} for the APK and
 * {"status", "url", "gameVersion"} for a delta; status is an UpdateStatus name.
 */
public class UpdateHelper {

	public enum UpdateType {
		ApkUpdate, ResUpdate,
	}

	/**
	 * For the APK, NECESSARY is a required update and any other but NONE a recommended one; a
	 * delta restarts the game for NECESSARY and NOTIFY.
	 */
	public enum UpdateStatus {
		NONE, SILENT, NECESSARY, NOTIFY,
	}

	private final Context context;
	private final UpdateHandler handler;
	private UpdateType type;
	private String apkUrl;
	private File apkFile;

	public UpdateHelper(Context context) {
		this.context = context;
		handler = new UpdateHandler(context.getMainLooper(), this);
	}

	public Context getContext() {
		return context;
	}

	public UpdateType getType() {
		return type;
	}

	private NetworkParameters buildParams() {
		LannoRiaApp app = LannoRiaPlatform.getInstance().getApp();
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", app.getGameId());
		params.add("channel", app.getChannel());
		params.add("apkVersion", app.getAppVersion());
		params.add("gameVersion", app.getGameVersion());
		return params;
	}

	private static UpdateStatus readStatus(JSONObject reply) {
		try {
			return UpdateStatus.valueOf(reply.optString("status"));
		} catch (IllegalArgumentException e) {
			return UpdateStatus.NONE;
		}
	}

	/**
	 * @param manual not read: every check is answered the same way
	 */
	public void checkUpdateApk(boolean manual) {
		type = UpdateType.ApkUpdate;
		AsyncZenRunner.request(NetworkConfig.UPDATE_SERVER + "apk", buildParams(), "GET", new RequestListener() {
			@Override
			public void onComplete(String result) {
				JSONObject reply = BaseHelper.string2JSON(result);
				UpdateStatus status = readStatus(reply);
				if (status == UpdateStatus.NONE) {
					checkUpdateDelta(false);
					return;
				}
				apkUrl = reply.optString("url");
				apkFile = new File(context.getCacheDir(), "update_" + reply.optString("version") + ".apk");
				UpdateHandler.UpdateMsgWhat what = status == UpdateStatus.NECESSARY
						? UpdateHandler.UpdateMsgWhat.ShowMustUpdate : UpdateHandler.UpdateMsgWhat.ShowRecommendUpdate;
				Message msg = handler.obtainMessage(what.ordinal());
				msg.getData().putString(UpdateHandler.KEY_String, reply.optString("message"));
				msg.getData().putBoolean(UpdateHandler.KEY_Bool, apkFile.exists());
				handler.sendMessage(msg);
			}

			@Override
			public void onError(ZenException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Downloads the APK in the background with Progress messages, then CompleteDownload.
	 */
	public void startDownloadService() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File part = new File(apkFile.getPath() + ".part");
				try {
					download(apkUrl, part, true);
					part.renameTo(apkFile);
					handler.sendEmptyMessage(UpdateHandler.UpdateMsgWhat.CompleteDownload.ordinal());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Hands the downloaded APK to the system installer.
	 */
	public void excuteUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @param manual not read: every check is answered the same way
	 */
	public void checkUpdateDelta(boolean manual) {
		type = UpdateType.ResUpdate;
		AsyncZenRunner.request(NetworkConfig.UPDATE_SERVER + "res", buildParams(), "GET", new RequestListener() {
			@Override
			public void onComplete(String result) {
				final JSONObject reply = BaseHelper.string2JSON(result);
				final UpdateStatus status = readStatus(reply);
				if (status == UpdateStatus.NONE) {
					return;
				}
				handler.sendEmptyMessage(UpdateHandler.UpdateMsgWhat.ShowInstallDelta.ordinal());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							installDelta(reply.optString("url"), reply.optString("gameVersion"));
							handler.sendMessage(handler.obtainMessage(UpdateHandler.UpdateMsgWhat.EndInstallDelta.ordinal(),
									status.ordinal(), 0));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			@Override
			public void onError(ZenException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Unpacks the delta's zip into the game's writable folder and keeps the game version it brings.
	 */
	private void installDelta(String url, String gameVersion) throws IOException {
		File zip = new File(context.getCacheDir(), "delta.zip");
		download(url, zip, false);
		File dir = PathManager.getInstance().getWritablePath();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file), 0, false);
			}
		}
		in.close();
		zip.delete();
		PathManager.getInstance().getRecord().edit().putString(PathManager.GAME_VERSION, gameVersion).commit();
	}

	private void download(String url, File file, boolean progress) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
		}
		InputStream in = conn.getInputStream();
		copy(in, new FileOutputStream(file), conn.getContentLength(), progress);
		in.close();
	}

	/**
	 * Copies into out and closes it; with progress, each new percent of total is a Progress message.
	 */
	private void copy(InputStream in, OutputStream out, long total, boolean progress) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		long sent = -1;
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			done += n;
			long percent = total > 0 ? done * 100 / total : 0;
			if (progress && percent != sent) {
				sent = percent;
				Message msg = handler.obtainMessage(UpdateHandler.UpdateMsgWhat.Progress.ordinal());
				Bundle data = msg.getData();
				data.putLong(UpdateHandler.KEY_Long, percent);
				data.putString(UpdateHandler.KEY_String, percent + "%");
				handler.sendMessage(msg);
			}
		}
		out.close();
	}

	/**
	 * Starts the game's launch Activity anew and ends this process.
	 */
	public void reStartGame() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
