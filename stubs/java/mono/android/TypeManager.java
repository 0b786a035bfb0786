package mono.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Xamarin.Android type manager and the managed side of the app. Activate pairs a
 * Java peer with its managed type; the native methods bound by {@link Runtime} arrive in invoke,
 * which answers as the managed type would. Only LHMPure's DirectModuleCaller is known: its Call
 * takes a module name and the call as JSON ({"name":..., "args":[...]}) and answers with the
 * module's name and the arguments it received.
 */
public final class TypeManager {
    private static final String DIRECT_MODULE_CALLER = "LHMPure.Api.Android.DirectModuleCaller,";
    private static final Map<Object, String> PEERS = Collections.synchronizedMap(new WeakHashMap<>());

    private TypeManager() {
    }

    public static void Activate(String managedTypeName, String signature, Object instance, Object[] args) {
        PEERS.put(instance, managedTypeName);
    }

    /** Called from libmonodroid for each bound native method. */
    static Object invoke(Object self, String method, Object[] args) throws JSONException {
        String type = PEERS.get(self);
        if (type == null) {
            throw new IllegalStateException("No managed peer for " + self.getClass().getName());
        }
        if (type.startsWith(DIRECT_MODULE_CALLER) && method.equals("n_Call")) {
            JSONObject call = new JSONObject((String) args[1]);
            if (!call.getString("name").equals(args[0])) {
                throw new IllegalArgumentException("Call names " + call.getString("name") + ", not " + args[0]);
            }
            return new JSONObject().put("module", args[0]).put("received", call.getJSONArray("args")).toString();
        }
        throw new UnsupportedOperationException(type + " has no method " + method);
    }
}
