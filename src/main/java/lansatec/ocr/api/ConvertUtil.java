/*
 * Parses loosely typed values from native result maps through their text form, keeping the
 * caller's default for null or unparsable input, and builds an opaque bitmap from packed 3-byte
 * pixels.
 */
package lansatec.ocr.api;

import android.graphics.Bitmap;

class ConvertUtil {

	public static float toFloat(Object o, float defaultValue) {
		if (o != null) {
			try {
				defaultValue = Float.valueOf(o.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	/**
	 * "12" gives 12, while "1.5" fails to parse and returns the default.
	 */
	public static int toInt(Object o, int defaultValue) {
		if (o != null) {
			try {
				defaultValue = Integer.valueOf(o.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	public static long toLong(Object o, long defaultValue) {
		if (o != null) {
			try {
				defaultValue = Long.valueOf(o.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	public static Bitmap toBitmap(byte[] data, int width, int height) {
		Bitmap bmp = null;
		try {
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				// Byte 0 of each pixel lands in the lowest 8 bits, so bytes 10, 20, 30 give
				// 0xFF1E140A; data shorter than width*height*3 makes the method return null.
				pixels[i] = (data[i * 3 + 0] & 0xFF) | ((data[i * 3 + 1] & 0xFF) << 8) | ((data[i * 3 + 2] & 0xFF) << 16) | 0xFF000000;
			}
			bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}
}
