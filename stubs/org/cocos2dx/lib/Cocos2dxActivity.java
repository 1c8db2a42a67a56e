package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not rebuilt): the activity base whose
 * game activity supplies the GL view. The paths it would hand to the engine have no engine to go to.
 */
public abstract class Cocos2dxActivity extends Activity {

	public abstract GLSurfaceView getGLSurfaceView();

	protected void setPackageName(String packageName) {
	}

	protected void setCachesPath() {
	}

	/** The engine's sound effects (cocosdenshion) are not rebuilt: none play, so none to stop. */
	public static void stopAllEffects() {
	}
}
