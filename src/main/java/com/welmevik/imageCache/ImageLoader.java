/*
 * Loads a contact photo by opening its URI string through the content resolver and decoding the
 * stream into a bitmap. It then shows the bitmap in an ImageView, either as it is or cut into a
 * circle. Whenever loadBitmap yields null, both display methods fall back to the stub drawable.
 */
package com.welmevik.imageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import com.dralalin.dialer.R;

import java.io.InputStream;

/**
 * Shows contact photos from their URIs, with the default contact picture when a contact has none.
 */
public class ImageLoader {

	private final Context context;
	/**
	 * Drawable shown in place of a photo whenever loadBitmap returns null.
	 */
	final int stub_id = R.drawable.ic_contact_picture_180_holo_light;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayContactImage(String photoUri, ImageView imageView) {
		Bitmap bitmap = loadBitmap(photoUri);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(stub_id);
		}
	}

	public void DisplayRoundedContactImage(String photoUri, ImageView imageView) {
		Bitmap bitmap = loadBitmap(photoUri);
		if (bitmap == null) {
			imageView.setImageResource(stub_id);
			return;
		}
		// The circle's diameter is the shorter side. A 200x300 photo gives a 200x200 bitmap with
		// radius 100 centred at (100,100). The unmatrixed shader anchors the photo at the
		// top-left, so the top 200 rows show and the circle never leaves the photo's area.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(rounded).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		imageView.setImageBitmap(rounded);
	}

	/**
	 * Returns null for a null or empty URI and for one that cannot be read.
	 */
	private Bitmap loadBitmap(String photoUri) {
		if (photoUri == null || photoUri.length() == 0) {
			return null;
		}
		try {
			// Any exception, such as a URI the resolver cannot open, falls to the catch and yields
			// null. So does data decodeStream cannot decode, since it returns null too.
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed whether decoding returns or throws.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
