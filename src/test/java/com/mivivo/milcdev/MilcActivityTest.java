/*
 * Tests MilcActivity under Robolectric. Startup is checked for the GL surface view, the singleton,
 * launch info from extras, the device id, the notification channel and the foreground flag. Other
 * tests cover new intents, activity results and permission answers routed to Photo. Web and video
 * views are created from a worker thread, then loaded, moved, played and removed on the main
 * thread. Each test starts through start, which resets ShadowNativeSupport and drives the activity
 * to visible.
 */
package com.mivivo.milcdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixberel.api.Photo;
import com.mivivo.platform.PatiFriends;
import com.mivivo.platform.PatiService;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.cocos2dx.lib.shadow.ShadowPatiFriendsNative;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The game's start and its in-game web and video views. */
@RunWith(RobolectricTestRunner.class)
public class MilcActivityTest {

	/**
	 * Kept so a test can send new intents and drive later lifecycle steps.
	 */
	private ActivityController<? extends MilcActivity> controller;

	private MilcActivity start(Class<? extends MilcActivity> type, Intent intent) {
		ShadowNativeSupport.reset();
		controller = Robolectric.buildActivity(type, intent).create().start().resume().visible();
		// Drains work posted during startup before the test inspects any state.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Runs a call that blocks until the main thread's handler answers, as the game's GL thread does. */
	private static <T> T fromGameThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		Thread.sleep(100); // the main thread is busy for a while, as it may be in the game
		// Pumps the main looper every 5 ms until the call returns; if the main thread never
		// answers, this loops forever.
		while (!task.isDone()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		// get rethrows any exception from the call wrapped in an ExecutionException.
		return task.get();
	}

	private static ViewGroup layoutOf(MilcActivity game) {
		// New views are added to the parent of the GL surface view, so this finds the layout they
		// join.
		return (ViewGroup) game.findViewById(R.id.test_demo_gl_surfaceview).getParent();
	}

	@Test
	public void startsWithLaunchInfoAndHandsOnLifecycle() {
		// push_id is a String extra, while count is an int and is left out of launch info.
		Intent intent = new Intent().putExtra("push_id", "42").putExtra("count", 3);
		MilcActivity game = start(MilcActivity.class, intent);

		assertTrue(game.getGLSurfaceView() instanceof Cocos2dxGLSurfaceView);
		assertSame(game, MilcActivity.getInstance());
		// only String extras become launch info
		assertEquals("{\"push_id\":\"42\"}", PatiFriends.getInstance().getLaunchInfo());
		assertNotNull(MilcActivity.getDeviceUuid());
		// A fresh DeviceUuidFactory gives the same id, so the id holds across instances.
		assertEquals(MilcActivity.getDeviceUuid(), new DeviceUuidFactory(game).getDeviceUuid());
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("local_id001"));
		// Resuming marks the main activity as in the foreground.
		assertTrue(PatiService.getIsMainActivityForeground());

		// a tap on a notification brings new extras into the running game
		controller.newIntent(new Intent().putExtra("event", "7"));
		assertEquals("{\"event\":\"7\"}", PatiFriends.getInstance().getLaunchInfo());

		// results PatiFriends takes go to the game through its listener; others reach Pati
		game.onActivityResult(1005, android.app.Activity.RESULT_OK, null);
		// Request code 1005 with RESULT_OK becomes onSendMMSResult with true.
		assertEquals("[onSendMMSResult[true]]", ShadowPatiFriendsNative.received.toString());

		controller.pause().stop();
		// Stopping clears the foreground flag.
		assertFalse(PatiService.getIsMainActivityForeground());
		controller.destroy();
	}

	@Test
	public void videoTestStartsTheSameGame() {
		MilcActivity game = start(VideoTest.class, new Intent());
		assertSame(game, MilcActivity.getInstance());
		// An intent with no extras gives an empty launch info string.
		assertEquals("", PatiFriends.getInstance().getLaunchInfo());
		assertNotNull(layoutOf(game));
	}

	@Test
	public void otherPermissionAnswersReachPhoto() {
		MilcActivity game = start(MilcActivity.class, new Intent());
		// The last argument, 77, is the id that takePhoto's outcome is reported to; the denied
		// answer to request code 101 then reports success false.
		Photo.takePhoto(game.getCacheDir() + "/p.jpg", 10, 10, 77);
		game.onRequestPermissionsResult(101, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(77, ShadowNativeSupport.calls.get(0).id);
		assertEquals("{\"success\":false}", ShadowNativeSupport.calls.get(0).json);
	}

	@Test
	public void webViewIsCreatedLoadedMovedAndRemoved() throws Exception {
		final MilcActivity game = start(MilcActivity.class, new Intent());
		// createWebView blocks until the main thread has added the view, so it runs through
		// fromGameThread.
		WebView web = fromGameThread(game::createWebView);
		assertSame(layoutOf(game), web.getParent());

		game.loadUrl(web, "http://localhost/event.html");
		ShadowLooper.idleMainLooper();
		assertEquals("http://localhost/event.html", shadowOf(web).getLastLoadedUrl());

		// The arguments are left, top, width and height, set as the margins and size of
		// RelativeLayout params.
		game.setPositionView(web, 100, 50, 300, 200);
		ShadowLooper.idleMainLooper();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(100, lp.leftMargin);
		assertEquals(50, lp.topMargin);
		assertEquals(300, lp.width);
		assertEquals(200, lp.height);

		game.removeWebView(web);
		ShadowLooper.idleMainLooper();
		assertNull(web.getParent());
		// The GL view stays visible after a web view is removed.
		assertEquals(View.VISIBLE, game.getGLSurfaceView().getVisibility());

		// the next call waits for its own view, not the one just removed
		WebView next = fromGameThread(game::createWebView);
		assertNotSame(web, next);
		assertSame(layoutOf(game), next.getParent());
	}

	@Test
	public void videoViewsPlayOverTheGame() throws Exception {
		final MilcActivity game = start(MilcActivity.class, new Intent());
		VideoView video = fromGameThread(game::createVideoView);
		assertSame(layoutOf(game), video.getParent());

		game.playVideoView(video, "intro");
		ShadowLooper.idleMainLooper();
		// A bare name plays a resource through an android.resource URI under the package.
		assertEquals("android.resource://" + game.getPackageName() + "/intro", shadowOf(video).getVideoURIString());
		// The GL view is hidden while a video plays and shown again when the view is removed.
		assertEquals(View.INVISIBLE, game.getGLSurfaceView().getVisibility());

		game.removeVideoView(video);
		ShadowLooper.idleMainLooper();
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, game.getGLSurfaceView().getVisibility());
		// the next call waits for its own view, not the one just removed
		assertNotSame(video, fromGameThread(game::createVideoView));

		// playVideo is static and works on the running instance, adding a VideoView as the last
		// child of the layout with the URL as given.
		MilcActivity.playVideo("http://localhost/movie.mp4");
		ShadowLooper.idleMainLooper();
		ViewGroup layout = layoutOf(game);
		View last = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(last instanceof VideoView);
		assertEquals("http://localhost/movie.mp4", shadowOf((VideoView) last).getVideoURIString());
		assertEquals(View.INVISIBLE, game.getGLSurfaceView().getVisibility());
		// at its end the view goes, as removeVideoView does
		shadowOf((VideoView) last).getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();
		assertNull(last.getParent());
	}
}
