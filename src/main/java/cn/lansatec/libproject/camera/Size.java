/*
 * Immutable width and height pair for camera sizes: ordered by area, equal only when both
 * dimensions match, parsed from and printed as "w:h", and sent through a Parcel as width then
 * height.
 */
package cn.lansatec.libproject.camera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Size implements Comparable<Size>, Parcelable {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Example: "1280:720" gives 1280x720; a missing colon or a non-numeric part throws
     * IllegalArgumentException.
     */
    public static Size parse(String s) {
        int position = s.indexOf(':');
        if (position == -1) {
            throw new IllegalArgumentException("Malformed preview size: " + s);
        }
        try {
            int width = Integer.parseInt(s.substring(0, position));
            int height = Integer.parseInt(s.substring(position + 1));
            return new Size(width, height);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed preview size: " + s, e);
        }
    }

    @Override
    public int compareTo(Size another) {
        // Orders by pixel count, so 640x480 against 1280x720 is negative; 640x480 and 480x640
        // compare as 0 though equals is false.
        return this.width * this.height - another.width * another.height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Size) {
            Size another = (Size) obj;
            return this.width == another.width && this.height == another.height;
        }
        return false;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Width is rotated by 16 bits before the xor with height, so 640x480 and 480x640 hash
        // differently.
        return height ^ ((width << 16) | (width >>> 16));
    }

    public Size inverse() {
        return new Size(height, width);
    }

    /**
     * Width over height, e.g. 4x3 gives 1.333.
     */
    public float toFloat() {
        return (float) width / (float) height;
    }

    @Override
    public String toString() {
        return String.format(Locale.CHINA, "%d:%d", width, height);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, which reads width then height.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public static final Parcelable.Creator<Size> CREATOR = new
            Parcelable.Creator<Size>() {
                @Override
                public Size createFromParcel(Parcel source) {
                    int width = source.readInt();
                    int height = source.readInt();
                    return new Size(width, height);
                }

                @Override
                public Size[] newArray(int size) {
                    return new Size[size];
                }
            };
}
