package mono.embeddinator;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Loads the embedded .NET library and declares the native structures that the bindings exchange
 * with it.
 */
public final class Runtime {

    public static <T extends Library> T loadLibrary(String name, Class<T> type) {
        return Native.load(name, type);
    }

    public interface RuntimeLibrary extends Library {

        /**
         * GLib's GString: the UTF-8 bytes, their count and the allocated size.
         */
        @Structure.FieldOrder({"str", "len", "allocated_len"})
        class GString extends Structure {
            public Pointer str;
            public NativeLong len;
            public NativeLong allocated_len;
        }

        /**
         * .NET's decimal: flags (scale in bits 16-23, sign in bit 31) and a 96-bit magnitude.
         */
        @Structure.FieldOrder({"flags", "hi32", "lo32", "mid32"})
        class MonoDecimal extends Structure {
            public int flags;
            public int hi32;
            public int lo32;
            public int mid32;
        }
    }
}
