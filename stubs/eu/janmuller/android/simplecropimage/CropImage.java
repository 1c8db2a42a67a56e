package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;

/**
 * Stand-in for the simple-crop-image library's crop screen, without its UI: it takes the centred part
 * of the picture at "image-uri" with the aspect of "outputX" x "outputY", scales it to that size and
 * returns it as the "data" extra. An unreadable picture ends the screen cancelled.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			InputStream in = getContentResolver().openInputStream(Uri.parse(intent.getStringExtra("image-uri")));
			Bitmap image = BitmapFactory.decodeStream(in);
			in.close();
			int w = image.getWidth();
			int h = image.getHeight();
			int outX = intent.getIntExtra("outputX", w);
			int outY = intent.getIntExtra("outputY", h);
			int cropW = Math.min(w, h * outX / outY);
			int cropH = Math.min(h, w * outY / outX);
			Bitmap part = Bitmap.createBitmap(image, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
			setResult(RESULT_OK, new Intent().putExtra("data", Bitmap.createScaledBitmap(part, outX, outY, true)));
		} catch (Exception e) {
			Log.e("CropImage", "cannot crop: " + e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
