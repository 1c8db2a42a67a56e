package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not rebuilt): the activity base that
 * keeps the app's package, apk and caches paths for the engine. The game's activity supplies the
 * GL view.
 */
public abstract class Cocos2dxActivity extends Activity {

	private static String sPackageName;
	private static String sApkPath;
	private static String sCachesPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public abstract GLSurfaceView getGLSurfaceView();

	protected void setPackageName(String packageName) {
		sPackageName = packageName;
		sApkPath = getApplicationInfo().sourceDir;
	}

	protected void setCachesPath() {
		sCachesPath = getCacheDir().getAbsolutePath();
	}

	/** The engine's sound effects (cocosdenshion) are not rebuilt: none play, so none to stop. */
	public static void stopAllEffects() {
	}
}
