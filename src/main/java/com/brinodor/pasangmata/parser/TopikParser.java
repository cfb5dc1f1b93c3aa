/*
 * Turns one downloaded topic response into cached rows. The constructor keeps the body as a
 * string; getTotalPage and getTotalData re-parse it to read the "info" counts, and parseNSave
 * walks "result", turning each element into a TopikItem through parseItem and writing it with
 * saveItem. Each row is tagged with the request id and page from the ThreadPoolObject, so readers
 * can find a page again by function and page. With the no-arg constructor the body stays "", the
 * counts come out 0 and parseNSave throws, so only parseItem is of use.
 */
package com.brinodor.pasangmata.parser;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.brinodor.pasangmata.http.ThreadPoolObject;
import com.brinodor.pasangmata.items.TopikItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON topic list ("info" plus a "result" array) into TopikItem rows and inserts them
 * into the table named by the caller id. parseItem also reads a single bare topic object.
 */
public class TopikParser {

    private final String info = "info";

    private final String allPage = "allPage";
    private final String allData = "allData";

    private final String topicId = "topicId";
    private final String title = "title";
    private final String description = "description";
    private final String url = "url";
    private final String status = "status";
    private final String label = "label";
    private final String cover = "cover";

    private final String files = "files";
    private final String imagePreloader = "imagePreloader";

    private final String user = "user";
    private final String creator = "creator";
    private final String name = "name";
    private final String avatar = "avatar";

    private final String date = "date";
    private final String publish = "publish";
    private final String pretty = "pretty";

    private final String contributions = "contributions";
    private final String total = "total";

    // joined
    private final String creator_name = "creator_name";
    private final String creator_avatar = "creator_avatar";
    private final String publish_pd = "publish_pd";
    private final String contributions_total = "contributions_total";
    private final String topicLabel = "topicLabel";

    /**
     * Bookkeeping columns: function and page say which request a row answers, and totalPage and
     * totalData repeat the info counts on every row.
     */
    private final String function = "function";
    private final String page = "page";
    private final String totalPage = "totalPage";
    private final String totalData = "totalData";

    private String data = "";

    public TopikParser() {
    }

    public TopikParser(byte[] data) {
        // Decoded with the platform default charset.
        this.data = new String(data);
    }

    /**
     * Parses the whole body again on each call; a missing info block, a missing or null allPage,
     * or a body that is not JSON all give 0. For {"info":{"allPage":3}} it returns 3.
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
     * Reads allData the same way, with the same fallback to 0.
     */
    public int getTotalData() {
        int total = 0;
        try {
            JSONObject info = new JSONObject(data).getJSONObject(this.info);
            if (!info.isNull(this.allData)) {
                total = info.getInt(this.allData);
            }
        } catch (JSONException e) {
        }
        return total;
    }

    /**
     * Throws when the data is not JSON or has no "result" array. An empty array inserts nothing;
     * items without a topicId are skipped.
     */
    public void parseNSave(SQLiteDatabase dDB, ThreadPoolObject to) throws Exception {
        parseNSave(dDB, to, false);
    }

    /**
     * Same as parseNSave for the menu topics (topics/menu), which also stores each "label" as
     * topicLabel.
     */
    public void parseNSaveWP(SQLiteDatabase dDB, ThreadPoolObject to) throws Exception {
        parseNSave(dDB, to, true);
    }

    private void parseNSave(SQLiteDatabase dDB, ThreadPoolObject to, boolean withLabel) throws Exception {
        TopikItem temp;
        JSONObject response = new JSONObject(data);
        JSONArray menuitemArray = response.getJSONArray("result");
        // The counts are read once before the loop, so every row of this page carries the same
        // totalPage and totalData.
        int _totalPage = getTotalPage();
        int _totalData = getTotalData();
        for (int i = 0; i < menuitemArray.length(); i++) {
            // optJSONObject gives null for an element that is not an object, and parseItem returns
            // null for that, so the element is skipped.
            temp = parseItem(menuitemArray.optJSONObject(i));
            if (temp != null) {
                saveItem(temp, dDB, to, _totalPage, _totalData, withLabel);
            }
        }
    }

    private void saveItem(TopikItem item, SQLiteDatabase dDBmain, ThreadPoolObject to, int _totalPage,
                          int _totalData, boolean withLabel) {
        ContentValues value = new ContentValues();
        value.put(title, item.getTitle());
        value.put(description, item.getDescription());
        value.put(publish_pd, item.getPublish_pd());
        value.put(creator_name, item.getCreator_name());
        value.put(creator_avatar, item.getCreator_avatar());
        value.put(cover, item.getCover());
        value.put(contributions_total, item.getContributions_total());
        value.put(topicId, item.getTopicId());
        value.put(imagePreloader, item.getImagePreloader());
        value.put(url, item.getUrl());
        value.put(status, item.getStatus());
        // Without the label the topicLabel column of the new row stays NULL.
        if (withLabel) {
            value.put(topicLabel, item.getTopicLabel());
        }
        // The table comes from getCallerId, so the same parser can fill any table that has these
        // columns.
        value.put(function, to.getID());
        value.put(page, to.getPage());
        value.put(totalPage, _totalPage);
        value.put(totalData, _totalData);

        // Rows are only added here; nothing replaces an earlier row with the same topicId, and a
        // failed insert is not reported.
        dDBmain.insert(to.getCallerId(), null, value);
    }

    /**
     * Accepts a JSONObject or a JSON string holding one topic object. Returns null when it does
     * not parse or has no topicId. title, status, cover and topicId are never null ("" when
     * absent).
     */
    public TopikItem parseItem(Object obj) {
        try {
            JSONObject json;
            if (obj instanceof JSONObject) {
                json = (JSONObject) obj;
            } else {
                // Any other type, including null, fails here and the catch returns null.
                json = new JSONObject((String) obj);
            }

            // optString gives "" for a missing key, so a missing and an empty topicId are both
            // rejected.
            String _topicId = json.optString(topicId);
            if (_topicId.equals("")) {
                return null;
            }

            TopikItem temp = new TopikItem();
            temp.setTopicId(_topicId);
            temp.setTitle(json.optString(title));
            temp.setDescription(json.optString(description));
            temp.setUrl(json.optString(url));
            temp.setStatus(json.optString(status));
            temp.setTopicLabel(json.optString(label));
            temp.setCover(json.optString(cover));

            // optJSONObject returns null when the key is absent or not an object, so a missing
            // nested block only leaves its fields unset.
            JSONObject _files = json.optJSONObject(files);
            if (_files != null) {
                String _imagePreloader = _files.optString(imagePreloader);
                if (!_imagePreloader.equals("")) {
                    // Malformed base64 only leaves the topic without a preloader image.
                    try {
                        temp.setImagePreloader(Base64.decode(_imagePreloader, Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }

            JSONObject _user = json.optJSONObject(user);
            // The creator sits two levels down (user, then creator); when either level is missing
            // the creator fields stay unset.
            JSONObject _creator = _user != null ? _user.optJSONObject(creator) : null;
            if (_creator != null) {
                temp.setCreator_name(_creator.optString(name));
                temp.setCreator_avatar(_creator.optString(avatar));
            }

            JSONObject _date = json.optJSONObject(date);
            // The pretty text sits under date, then publish; a missing level leaves publish_pd
            // unset.
            JSONObject _publish = _date != null ? _date.optJSONObject(publish) : null;
            if (_publish != null) {
                temp.setPublish_pd(_publish.optString(pretty));
            }

            // Stored as a string, so a JSON number 15 becomes "15".
            JSONObject _contributions = json.optJSONObject(contributions);
            if (_contributions != null) {
                temp.setContributions_total(_contributions.optString(total));
            }

            return temp;
        } catch (Exception e) {
            return null;
        }
    }
}
