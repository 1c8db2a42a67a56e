package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView (the engine is not rebuilt): a GLSurfaceView with
 * no renderer, so no GL thread to pause or resume, that keeps the text field the game types into.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private EditText mTextField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText textField) {
		mTextField = textField;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
