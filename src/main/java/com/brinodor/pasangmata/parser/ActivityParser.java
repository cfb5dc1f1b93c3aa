/*
 * Turns a JSON response body into activity rows in a SQLite table. The raw body is kept as one
 * string that getTotalPage, isError and parseNSave each parse again. parseNSave walks the "result"
 * array and sends each element through parseItem and then saveItem. Rows go into the table named
 * by the request's caller id, tagged with the request id, the page and the response's page count.
 * errorMessage is filled only by isError, so call isError before getErrorMessage.
 */
package com.brinodor.pasangmata.parser;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brinodor.pasangmata.http.ThreadPoolObject;
import com.brinodor.pasangmata.items.ActivityItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser {

    private final String info = "info";

    private final String allPage = "allPage";


    private final String message = "message";
    private final String topicId = "topicId";
    private final String topicTitle = "topicTitle";

    private final String contributionId = "contributionId";
    private final String contributionName = "contributionName";
    private final String contributionTitle = "contributionTitle";

    private final String topicName = "topicName";

    // others...
    private final String function = "function";
    private final String page = "page";
    private final String totalPage = "totalPage";

    private String data = "";

    private String errorMessage = "";

    public ActivityParser() {
    }

    public ActivityParser(byte[] data) {
        this.data = new String(data);
    }

    /**
     * Reads info.allPage and yields 0 when that value is missing or JSON null, when there is no
     * info object, or when the body cannot be parsed.
     */
    public int getTotalPage() {
        int total = 0;
        try {
            JSONObject info = new JSONObject(data).getJSONObject(this.info);
            if (!info.isNull(this.allPage)) {
                total = info.getInt(this.allPage);
            }
        } catch (JSONException e) {
        }
        return total;
    }

    /**
     * True only when the top-level "message" is non-null, and that text is kept for
     * getErrorMessage. An unparseable body sets the message to "Parsing error" but the returned
     * flag stays false.
     */
    public boolean isError() {
        boolean error = false;
        try {
            JSONObject jObject = new JSONObject(data);
            if (!jObject.isNull(this.message)) {
                errorMessage = jObject.getString(this.message);
                error = true;
            }
        } catch (Exception e) {
            errorMessage = "Parsing error";
        }
        return error;
    }
    
    public String getErrorMessage(){
        return errorMessage;
    }
    
    /**
     * A missing "result" array throws to the caller. Otherwise rows are inserted one at a time in
     * array order, and an empty array writes nothing.
     */
    public void parseNSave(SQLiteDatabase dDB, ThreadPoolObject to) throws Exception {
        ActivityItem temp;
        JSONObject response = new JSONObject(data);
        JSONArray menuitemArray = response.getJSONArray("result");
        if (menuitemArray.length() > 0) {

            for (int i = 0; i < menuitemArray.length(); i++) {
                JSONObject json = menuitemArray.optJSONObject(i);
                temp = parseItem(json);
                saveItem(temp, dDB, to);
            }

        }
    }

    /**
     * Column names reuse the JSON key strings. Any exception is swallowed, so one bad row does not
     * stop the loop in parseNSave.
     */
    private void saveItem(ActivityItem item, SQLiteDatabase dDBmain, ThreadPoolObject to) {
        try {
            ContentValues value = new ContentValues();
            value.put(message, item.getMessage());
            value.put(topicId, item.getTopicId());
            value.put(contributionId, item.getContributionId());
            value.put(contributionName, item.getContributionName());
            value.put(topicName, item.getTopicName());
            value.put(function, to.getID());
            value.put(page, to.getPage());
            // Re-parses the whole body for every row, so all rows from one response carry the same
            // page count.
            value.put(totalPage, getTotalPage());

            dDBmain.insert(to.getCallerId(), null, value);
        } catch (Exception e) {
        }
    }

    /**
     * Accepts a parsed JSONObject or a JSON string. It returns null only when a JSONException is
     * thrown, for example for a string that is not valid JSON.
     */
    public ActivityItem parseItem(Object obj) {
        ActivityItem temp = null;
        try {
            
            JSONObject json;
            if(obj instanceof JSONObject){
                json = (JSONObject)obj;
            }else{
                json = new JSONObject((String) obj);
            }
            
            temp = new ActivityItem();
            temp.setMessage(json.optString(message));
            temp.setTopicId(json.optJSONObject("info").optString(topicId));
            temp.setContributionId(json.optJSONObject("info").optString(contributionId));
            String _topicName = json.optJSONObject("info").optString(topicTitle);
            // optString gives an empty string for a missing key, so a blank or missing title falls
            // back to the id. For example, info {"topicId":"7","topicTitle":""} gives the topic
            // name "7".
            if (_topicName == null || _topicName.equals("")) {
                _topicName = temp.getTopicId();
            }
            temp.setTopicName(_topicName);
            
            String _contributionName = json.optJSONObject("info").optString(contributionTitle);
            if (_contributionName == null || _contributionName.equals("")) {
                _contributionName = temp.getContributionId();
            }
            temp.setContributionName(_contributionName);

        } catch (JSONException e) {
        }

        return temp;
    }
}
