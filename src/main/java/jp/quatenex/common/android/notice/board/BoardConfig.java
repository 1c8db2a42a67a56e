package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * The activity that hosts the board, and the orientation it is shown in, which the board's caller
 * sets (unspecified, until it does, keeps the activity's own).
 */
public class BoardConfig {

	private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static Class<? extends Activity> getBoardActivity() {
		return NoticeBoardActivity.class;
	}

	public static void setOrientation(int orientation) {
		BoardConfig.orientation = orientation;
	}

	public static int getOrientation() {
		return orientation;
	}
}
