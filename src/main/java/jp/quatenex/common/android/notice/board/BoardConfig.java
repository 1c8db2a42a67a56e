package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * The activity that hosts the board, and the orientation it is shown in (unspecified keeps the
 * activity's own).
 */
public class BoardConfig {

	public static Class<? extends Activity> getBoardActivity() {
		return NoticeBoardActivity.class;
	}

	public static int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
}
