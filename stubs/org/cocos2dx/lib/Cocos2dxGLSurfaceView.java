package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView (the engine is not rebuilt): a GLSurfaceView with
 * no renderer, so no GL thread to pause or resume, and no engine to type the text field's input into.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText textField) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
