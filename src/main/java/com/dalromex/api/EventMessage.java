package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage extends CustomMessage {
    public static final String TAG = "EventMessage";

    public String dataStr;

    @Override
    public void parseData(JSONObject recMessage) throws JSONException {
        super.parseData(recMessage);
        JSONObject responseData = getJsonData();
        // dataStr is left unchanged, so possibly null, when the message carries no JSON data.
        if (responseData != null) {
            this.dataStr = responseData.toString();
        }
    }

}
