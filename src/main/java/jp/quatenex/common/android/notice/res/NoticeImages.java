package jp.quatenex.common.android.notice.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images bundled in the assets.
 */
public class NoticeImages {

	/**
	 * The drawable of the asset at path, or null when it cannot be read.
	 */
	public static Drawable getDrawable(Context context, String path) {
		try (InputStream in = context.getAssets().open(path)) {
			return Drawable.createFromStream(in, path);
		} catch (IOException e) {
			return null;
		}
	}
}
