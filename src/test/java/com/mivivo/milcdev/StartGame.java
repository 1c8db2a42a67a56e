/*
 * Runs one full lifecycle of MilcActivity and prints a report rather than asserting anything. The
 * launch Intent is filled from the "extras" property before the activity is built. The main looper
 * is drained so work queued during startup has run before anything is read. The view tree and the
 * values from Pati, PatiFriends and MilcActivity are printed while the activity is live. The
 * shadowed native bridges' records are printed only after teardown, so they also hold whatever was
 * sent while closing.
 */
package com.mivivo.milcdev;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixberel.api.Pati;
import com.mivivo.platform.PatiFriends;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.cocos2dx.lib.shadow.ShadowPati;
import org.cocos2dx.lib.shadow.ShadowPatiFriendsNative;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: runs MilcActivity on Robolectric through create, start and resume,
 * prints what started, then pauses, stops and destroys it. Launch extras come from the system
 * property "extras" as key=value pairs separated by commas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartGame.InitResult.class)
public class StartGame {

	/** Keeps what initSDK answered, so that it can be printed. */
	@Implements(Pati.class)
	public static class InitResult extends ShadowPati {
		/**
		 * Static because Robolectric creates the shadow instance itself and the test never holds
		 * it; stays false until initSDK is called.
		 */
		static boolean result;

		@Override
		@Implementation
		protected boolean initSDK() {
			// Assigns and returns in one step, so the real shadowed behaviour is kept while its
			// answer is recorded.
			return result = super.initSDK();
		}
	}

	@Test
	public void start() {
		Intent intent = new Intent();
		// A missing property gives one empty piece, which the length check drops; "a=1, b=x=y"
		// gives a to "1" and b to "x=y", because the limit of 2 splits only at the first '='.
		for (String pair : System.getProperty("extras", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				intent.putExtra(kv[0].trim(), kv[1].trim());
			}
		}
		ActivityController<MilcActivity> game = Robolectric.buildActivity(MilcActivity.class, intent).create().start().resume().visible();
		// Runs tasks queued on the main looper during startup, so the printed state includes their
		// effects.
		ShadowLooper.idleMainLooper();

		System.out.println("== view tree ==");
		print(game.get().getWindow().getDecorView(), "");
		System.out.println("== initSDK succeeded: " + InitResult.result);
		System.out.println("== market: " + Pati.getInstance().getMarket());
		System.out.println("== launch info: " + PatiFriends.getInstance().getLaunchInfo());
		System.out.println("== device UUID: " + MilcActivity.getDeviceUuid());

		// The last two reports come after destroy, so they also include anything sent during
		// pause, stop and destroy.
		game.pause().stop().destroy();
		System.out.println("== the game side received (CallNative id json): " + ShadowNativeSupport.calls);
		System.out.println("== PatiFriends callbacks the game received: " + ShadowPatiFriendsNative.received);
	}

	private static void print(View view, String indent) {
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				// getResourceEntryName throws Resources.NotFoundException for an id with no
				// resource entry, so the numeric id is printed instead.
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = " #" + view.getId();
			}
		}
		System.out.println(indent + view.getClass().getName() + id);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				// Each level of depth adds two spaces, so the printout shows nesting.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
