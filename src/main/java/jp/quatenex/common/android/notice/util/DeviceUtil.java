package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * The device and app versions sent to the notice server.
 */
public class DeviceUtil {

	public static String getPlatformVer() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The app's versionName, or null when it has none.
	 */
	public static String getAppVer() {
		Context context = LineNoticeConfig.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getDevice() {
		return Build.MODEL;
	}
}
