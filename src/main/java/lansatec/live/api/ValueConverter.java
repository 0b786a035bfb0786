/*
 * Parses native map values from their toString text. It returns the given default for null or
 * unparsable input after printing the stack trace, so toInt("1.5", -1) returns -1.
 */
package lansatec.live.api;

class ValueConverter {
	
	public static int toInt(Object obj, int i) {
		if (obj != null) {
			try {
				i = Integer.valueOf(obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public static long toLong(Object obj, long l) {
		if (obj != null) {
			try {
				l = Long.valueOf(obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return l;
	}

	public static float toFloat(Object obj, float f) {
		if (obj != null) {
			try {
				f = Float.valueOf(obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return f;
	}
	
}
