/*
 * Exposes one Cordova action, "magnumMethod", that takes a name and a JSON array text of
 * parameters and hands them to a background task. Tasks run on one worker thread, so calls finish
 * in the order they arrive. Each task parses the parameters with Gson into an Object array and
 * wraps them with the name in a Call object. It serializes that object back to JSON and passes it
 * to DirectModuleCaller.call. The returned string goes to success; any Throwable's message goes to
 * error.
 */
package com.nordaren.lhmpure.cordova.plugins;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zenronix.DirectModuleCaller;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MagnumPlugin extends CordovaPlugin {
    /**
     * One worker thread means tasks queue and run one after another; execute returns before the
     * task runs, so results reach JS only through the callback.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;

        // Any other action returns false, which Cordova treats as an unhandled action.
        if (action.equals("magnumMethod")) {
            // getString throws JSONException when fewer than two arguments are given, before any
            // task is queued.
            String name = args.getString(0);
            String parameters = args.getString(1);
            magnumMethod(name, parameters, callbackContext);
        }
        else result = false;

        return result;
    }

    private void magnumMethod(String name, String parameters, CallbackContext cordovaCallback) {
        MagnumTask task = new MagnumTask(name, parameters, cordovaCallback);
        executorService.execute(task);
    }

    class MagnumTask implements Runnable {
        private final String name;
        private final String parameters;
        private final CallbackContext callbackContext;

        MagnumTask(String name, String parameters, CallbackContext callbackContext) {
            this.name = name;
            this.parameters = parameters;
            this.callbackContext = callbackContext;
        }

        @Override
        public void run() {
            DirectModuleCaller caller = null;
            try {
                caller = new DirectModuleCaller();
                // The parameters must be JSON array text; with Object as the element type, Gson
                // turns "[1,\"a\"]" into {1.0, "a"}, since numbers become Double.
                Object[] parms = new Gson().fromJson(parameters, Object[].class);
                // The JSON keys come from Call's field names, e.g. {"name":"x","args":[1.0,"a"]}.
                String call = new Gson().toJson(new Call(name, parms));
                String output = caller.call(name, call);
                callbackContext.success(output);
            } catch (Throwable t) {
                callbackContext.error(t.getMessage());
            } finally {
                // The caller is null only when its constructor threw, so cleanup runs only for a
                // created caller.
                if (caller != null)
                    caller.monodroidClearReferences();
            }
        }

        private class Call {

            public final String name;
            public final Object[] args;

            Call(String name, Object[] args) {
                this.name = name;
                this.args = args;
            }
        }
    }
}
