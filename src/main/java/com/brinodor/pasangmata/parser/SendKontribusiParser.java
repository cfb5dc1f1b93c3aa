package com.brinodor.pasangmata.parser;

import com.brinodor.pasangmata.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendKontribusiParser {

    private final static String TAG = "SendKontribusiParser";
    private String data = "";
    private String errorMessage = "";
    private boolean status = false;
    private Exception e;

    /**
     * Sets status from the "success" flag, which optBoolean reads as false when it is missing.
     * Unparseable data keeps the previous status and sets the error.
     */
    public void parse(byte[] byteData) {
        data = new String(byteData);
        Utils.writeLog(TAG, data);
        try {
            final String success = "success";
            JSONObject json = new JSONObject(data);
            setStatus(json.optBoolean(success));
        } catch (JSONException | NullPointerException e) {
            setE(e);
        }
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Exception getE() {
        return e;
    }

    public void setE(Exception e) {
        this.e = e;
    }
}
