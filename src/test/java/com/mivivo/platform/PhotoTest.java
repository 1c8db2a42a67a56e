/*
 * Tests photo picking and cropping by playing the system's part: each started intent is read from
 * the activity's shadow and answered with receiveResult. Each test launches a fresh MilcActivity
 * and resets ShadowNativeSupport afterwards, whose calls show the SDK's callbacks as a request id
 * followed by JSON. The profile path goes from pick to crop and then to profile.jpg, and reports
 * onSelectPhotoResult to the game. The SDK path goes from the gallery or camera to the CropImage
 * activity, which is built here from the crop intent itself. The camera path first requests
 * storage permission and reports failure whenever the permission or the capture does not succeed.
 */
package com.mivivo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixberel.api.NativeSupport;
import com.mivivo.milcdev.MilcActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.shadow.ShadowNativeSupport;
import org.cocos2dx.lib.shadow.ShadowPatiFriendsNative;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** PatiFriends' profile photo, and the SDK's crop through Photo and CropImage. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * The platform's permission request intent carries the asked names under this extra; the
	 * answer reuses it next to a separate results extra.
	 */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	private MilcActivity game;
	private ShadowActivity screen;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(MilcActivity.class).create().start().resume().get();
		ShadowLooper.idleMainLooper();
		screen = shadowOf(game);
		ShadowNativeSupport.reset();
	}

	@Test
	public void selectPhotoCropsToProfile() {
		PatiFriends.getInstance().selectPhoto(64, 64);
		Intent pick = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The pick is answered with a content uri, which the crop request must pass on unchanged
		// as its data.
		screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = screen.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		assertEquals(64, crop.getIntExtra("outputX", 0));
		// The crop result carries a Bitmap in "data", which is written to profile.jpg in the files
		// directory.
		screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		assertTrue(new File(game.getFilesDir(), "profile.jpg").length() > 0);

		PatiFriends.getInstance().selectPhoto(64, 64);
		// Cancelling the pick adds onSelectPhotoResult[false] after the earlier true.
		screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("[onSelectPhotoResult[true], onSelectPhotoResult[false]]", ShadowPatiFriendsNative.received.toString());
	}

	@Test
	public void sdkCropsGalleryPictureForTheGame() throws Exception {
		File picture = new File(game.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", picture);
		File out = new File(game.getFilesDir(), "crop.jpg");

		// 41 is the callback id that comes back at the start of the recorded call.
		NativeSupport.cropImageInGallery(out.getPath(), 32, 32, 41);
		screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = screen.getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// CropImage does its work during create and sets its result there, so no further lifecycle
		// steps are needed before the result is read.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
		Intent cropped = shadowOf(cropper).getResultIntent();
		Bitmap square = cropped.getParcelableExtra("data");
		// The 120x80 picture comes back cropped to the requested 32x32.
		assertEquals(Arrays.asList(32, 32), Arrays.asList(square.getWidth(), square.getHeight()));
		// The cropper's own result code and intent are handed back to the game, as the system
		// would.
		screen.receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);

		assertTrue(out.length() > 0);
		assertEquals("[41 {\"success\":true}]", ShadowNativeSupport.calls.toString());
	}

	@Test
	public void sdkTakeshotAsksForStorage() {
		String out = new File(game.getFilesDir(), "shot.jpg").getPath();

		NativeSupport.cropImageByTakeshot(out, 32, 32, 51);
		// Denying the first request ends request 51 with success false.
		answerStorageRequest(PackageManager.PERMISSION_DENIED);

		NativeSupport.cropImageByTakeshot(out, 32, 32, 52);
		// Granted in the application as well, so the permission check agrees with the granted
		// answer below.
		shadowOf(game.getApplication()).grantPermissions(STORAGE);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		Intent shot = screen.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// Even with permission granted, a cancelled capture reports request 52 as failed.
		screen.receiveResult(shot, Activity.RESULT_CANCELED, null);

		shadowOf(game.getApplication()).denyPermissions(STORAGE);
		// With permission denied and the rationale flag set, request 53 fails and names the denied
		// permission in its JSON.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		NativeSupport.cropImageByTakeshot(out, 32, 32, 53);

		assertEquals("[51 {\"success\":false}, 52 {\"success\":false}, "
				+ "53 {\"success\":false,\"denied_permission\":\"android.permission.READ_EXTERNAL_STORAGE\"}]",
				ShadowNativeSupport.calls.toString());
	}

	/** The system's permission screen answers the storage request. */
	private void answerStorageRequest(int result) {
		// The permission request shows up as a started activity listing the asked names; answering
		// it with names and results passes the outcome to the activity.
		Intent ask = screen.getNextStartedActivity();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(ask.getStringArrayExtra(PERMISSION_NAMES)));
		screen.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, new String[] {STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
	}
}
