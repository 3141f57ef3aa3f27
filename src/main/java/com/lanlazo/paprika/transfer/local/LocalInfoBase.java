/*
 * Base for device details that write themselves into a JSON object; osType defaults to "android".
 */
package com.lanlazo.paprika.transfer.local;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalInfoBase {
    public String osType = "android";
    public abstract void fillJson(JSONObject json) throws JSONException;
}
