/*
 * Starts a Cocos2d-x game inside an Android activity. onCreate hands the context to the platform
 * singleton and JNI bridge, sets up the application object and path manager, then waits for a
 * resource check before initApp loads the native library and starts the engine. Once the engine is
 * up, it may check for an APK update and then records a login. A full wake lock is held only
 * between onResume and onPause.
 */
package com.lannoria.basic;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.umeng.analytics.MobclickAgent;
import com.lannoria.framework.control.GameLauncher;
import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ttgame.update.UpdateHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity {

	protected LannoRiaPlatform platform;

	private LannoRiaApp app;

	protected int mPid;

	protected static final int PROCESS_BASIC = 0;
	protected static final int PROCESS_ANOTHER = 1;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPid = PROCESS_BASIC;

		context = this;
		
		// Get Singleton
		// 平台初始化
		platform = LannoRiaPlatform.getInstance();
		platform.setContext(context);

		MobclickAgent.setDebugMode(false);
		
		LannoRiaPlatformJNI.setContext(context);
		
		// 应用初始化
		app = (LannoRiaApp) getApplication();
		app.init();
		// The game id is set on the app right after init, before the app is passed to the platform
		// below.
		app.setGameId(31048);

		platform.setApp(app);

		// 初始化PathManager
		pm = PathManager.getInstance();
		pm.init(context);
		
		// WakeLock
		PowerManager aPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; it is first taken in onResume.
		wakeLock = aPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");

		// 资源检查完成后再初始化游戏
		GameLauncher.getInstance().checkGameRes(new GameLauncher.CheckResCallback() {
			@Override
			public void onFinish() {
				// Engine start waits for this callback, so no native code loads before the
				// resource check finishes.
				initApp();
			}
		});
	}

	PowerManager.WakeLock wakeLock;

	private void initApp() {
		app.addGameHttpParams();
		initCocos2dx();
		// The update check is skipped when there is no connection.
		if (app.isConnected()) {
			BaseHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					UpdateHelper helper = new UpdateHelper(context);
					helper.checkUpdateApk(false);
				}
			});
		}

		// 登陆统计
		System.out.println("LannoRiaPlatformJNI.loginStatistics");
		LannoRiaPlatformJNI.loginStatistics();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();

		MobclickAgent.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the lock taken in onResume, so each resume and pause pair stays balanced.
		wakeLock.release();

		MobclickAgent.onPause(context);
	}

	private PathManager pm;

	private void initCocos2dx() {
		// Loads the native library from the path that PathManager reports, so pm.init in onCreate
		// must run first.
		System.load(pm.getLibSoPath());
		init();
		Cocos2dxHelper.init(this, this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new LuaGLSurfaceView(this);
	}

	
}
