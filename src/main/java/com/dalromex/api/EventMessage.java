/*
 * Turns a custom message's JSON data payload into a string in dataStr, after the parent class has
 * parsed the message.
 */
package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage extends CustomMessage {
    public static final String TAG = "EventMessage";

    public String dataStr;

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        // Without data, dataStr keeps its previous value, which is null on a new object.
        if (data != null) {
            this.dataStr = data.toString();
        }
    }

}
