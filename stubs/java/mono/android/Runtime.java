package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's registration of Java peers. As the real runtime does,
 * it binds each native method that a peer lists in __md_methods ("name:signature:connector" lines)
 * through JNI; the small C library libmonodroid (stubs/native/monodroid.c) forwards each bound
 * call to the managed stand-in through {@link TypeManager}.
 */
public final class Runtime {
    static {
        System.loadLibrary("monodroid");
    }

    private Runtime() {
    }

    public static void register(String managedTypeName, Class<?> javaClass, String methods) {
        for (String line : methods.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(":");
            bind(javaClass, parts[0], parts[1]);
        }
    }

    private static native void bind(Class<?> javaClass, String name, String signature);
}
