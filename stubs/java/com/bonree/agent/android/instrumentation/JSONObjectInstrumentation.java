package com.bonree.agent.android.instrumentation;

import org.json.JSONObject;

/**
 * Stand-in for the APM agent's JSONObject wrapper: hands on to JSONObject.
 */
public class JSONObjectInstrumentation {
    public static String toString(JSONObject object) {
        return object.toString();
    }
}
