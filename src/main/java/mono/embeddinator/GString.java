package mono.embeddinator;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.nio.charset.Charset;

public final class GString extends Runtime.RuntimeLibrary.GString {

    public GString() {
    }

    /**
     * A null value leaves str unset, so getValue returns null.
     */
    public GString(String value) {
        if (value == null)
            return;

        // Counts the UTF-8 bytes and the terminator. For "abc", size is 4, len is 3 and
        // allocated_len is 4.
        int size = value.getBytes(Charset.forName(Native.getDefaultStringEncoding())).length + 1;

        str = new Memory(size);
        str.setString(0, value);
        len = new NativeLong((size - 1), true);
        allocated_len = new NativeLong(size, true);
    }

    public String getValue() {
        return (str == null) ? null : str.getString(0);
    }
}
