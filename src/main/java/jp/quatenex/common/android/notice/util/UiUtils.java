package jp.quatenex.common.android.notice.util;

import android.content.Context;

public class UiUtils {

	/**
	 * Density-independent pixels to whole screen pixels, rounded.
	 */
	public static int dp2Px(Context context, double dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}
}
