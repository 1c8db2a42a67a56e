package org.cocos2dx.lib.shadow;

import com.ixberel.api.Pati;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libpatisdk's native Pati.initSDK(): the engine is not rebuilt, so this runs the Java
 * half that only the native side reaches (loading the SDK's preferences, as
 * NativeSharedPreferences.load does, getMarket, then initSDKAndroid) and returns its result.
 * Pati's other native methods stay plain no-ops.
 */
@Implements(Pati.class)
public class ShadowPati {

	@RealObject
	private Pati pati;

	@Implementation
	protected boolean initSDK() {
		pati.loadSharedPreferences();
		pati.getMarket();
		return ReflectionHelpers.<Boolean>callInstanceMethod(pati, "initSDKAndroid");
	}
}
