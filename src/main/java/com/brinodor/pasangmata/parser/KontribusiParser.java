/*
 * Parses a JSON response listing contributions and inserts each one into a SQLite table. Nested
 * objects such as user.creator, files, topic, stats and location are flattened into single
 * columns. The body is stored as one string that the page and data counters, isError and
 * parseNSave each parse again. parseNSave sends every element of "result" through parseItem and
 * then saveItem. parseItem reads the nested blocks in a fixed order, so a JSON error in one block
 * leaves the later ones unread. saveItem picks the stored list name and can skip the popular
 * contribution.
 */
package com.brinodor.pasangmata.parser;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.http.ThreadPoolObject;
import com.brinodor.pasangmata.items.KontribusiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KontribusiParser {

    private final static String TAG = "KontribusiParser";
    private final String info = "info";

    private final String allPage = "allPage";

    private final String message = "message";
    private final String contributionId = "contributionId";
    private final String url = "url";
    private final String type = "type";
    private final String content = "content";
    private final String title = "title";

    private final String topicId = "topicId";
    private final String id = "id";

    private final String topic = "topic";

    private final String files = "files";
    private final String user = "user";
    private final String creator = "creator";
    private final String name = "name";
    private final String avatar = "avatar";

    private final String imagePreloader = "imagePreloader";

    private final String photo = "photo";

    private final String date = "date";
    private final String publish = "publish";
    private final String pretty = "pretty";

    private final String stats = "stats";
    private final String comment = "comment";
    private final String view = "view";

    private final String usedByDetikcom = "usedByDetikcom";

    // joined
    private final String creator_name = "creator_name";
    private final String creator_avatar = "creator_avatar";

    private final String files_photo = "files_photo";

    private final String topic_title = "topic_title";

    private final String publish_pd = "publish_pd";

    private final String stats_comment = "stats_comment";
    private final String stats_view = "stats_view";

    private final String video_hls = "video_hls";

    private final String function = "function";
    private final String page = "page";
    private final String totalPage = "totalPage";
    private final String status = "status";

    private final String location = "location";

    private final String chosen = "chosen";

    private final String allData = "allData";

    private final String geospatial = "geospatial";
    private final String latitude = "latitude";
    private final String longitude = "longitude";

    private final String totalData = "totalData";

    private String data = "";

    private String errorMessage = "";

    public KontribusiParser() {
    }

    public KontribusiParser(byte[] data) {
        // Decoded with the platform default charset, since no charset is passed.
        this.data = new String(data);
    }

    /**
     * Returns info.allPage, or 0 when it is missing, JSON null, or the body cannot be parsed.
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
     * Same lookup as getTotalPage but defaults to -1, so a caller can tell a missing page count
     * from a real count of 0.
     */
    public int getNewTotalPage() {
        int total = -1;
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
     * Returns info.allData under the same rules as getTotalPage, defaulting to 0.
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
     * True only when the top-level "message" is non-null. An unparseable body sets the message to
     * "Parsing error" while the flag stays false.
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

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * A missing "result" array throws to the caller. Otherwise rows are inserted in array order,
     * and an empty array writes nothing.
     */
    public void parseNSave(SQLiteDatabase dDB, ThreadPoolObject to) throws Exception {
        KontribusiItem temp;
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
     * Returns null for an absent or JSON-null key instead of throwing. Other values go through
     * getString, which turns a number into text, so {"view":12} gives "12". A null jo throws
     * NullPointerException, which the creator block in parseItem catches.
     */
    private String getStr(JSONObject jo, String key) throws JSONException {
        return jo.isNull(key) ? null : jo.getString(key);
    }

    /**
     * Builds one row whose column names are the key constants above, for the table named by
     * to.getCallerId(). Any exception is swallowed, so parseNSave continues with the next item.
     */
    private void saveItem(KontribusiItem item, SQLiteDatabase dDBmain, ThreadPoolObject to) {
        try {
            ContentValues value = new ContentValues();
            value.put(KontribusiParser.this.title, item.getTitle());
            value.put(contributionId, item.getContributionId());
            value.put(url, item.getUrl());
            value.put(type, item.getType());
            value.put(creator_name, item.getCreator_name());
            value.put(creator_avatar, item.getCreator_avatar());
            value.put(content, item.getContent());
            value.put(files_photo, item.getFiles_photo());
            value.put(topic_title, item.getTopic_title());
            value.put(topicId, item.getTopicId());
            value.put(publish_pd, item.getPublish_pd());
            value.put(imagePreloader, item.getImagePreloader());
            value.put(stats_comment, item.getStats_comment());
            value.put(stats_view, item.getStats_view());
            value.put(video_hls, item.getVideo_hls());
            value.put(usedByDetikcom, item.getUsedByDetikcom());
            value.put(status, item.getStatus());

            // Requests with id "special" are stored under function "latest", in the same list as
            // latest rows. The popular-item check below tests the request id, not the stored
            // function, so a "special" request still inserts the popular contribution.
            if (to.getID().equals("special")) {
                value.put(function, "latest");
            } else {
                value.put(function, to.getID());
            }
            value.put(page, to.getPage());
            // getTotalPage and getTotalData re-parse the whole body for every row, so all rows of
            // one response share the same counters.
            value.put(totalPage, getTotalPage());
            value.put(location, item.getLocation());
            value.put(latitude, item.getLatitude());
            value.put(longitude, item.getLongitude());
            value.put(chosen, item.getChosen());
            value.put(totalData, getTotalData());

            // the popular contribution is not inserted into the latest list
            if (!(to.getID().equals("latest") && Splash.getPopularKontribusiId().equals(item.getContributionId()))) {
                dDBmain.insert(to.getCallerId(), null, value);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Accepts a JSONObject or a JSON string. It returns null only if building the JSONObject
     * fails. A JSONException thrown later is printed, and the partly filled item is returned with
     * every field after the failing block left unset.
     */
    public KontribusiItem parseItem(Object obj) {
        KontribusiItem temp = null;
        try {
            JSONObject json;
            if (obj instanceof JSONObject) {
                json = (JSONObject) obj;
            } else {
                json = new JSONObject((String) obj);
            }

            temp = new KontribusiItem();
            // optString stores an empty string, not null, for these keys when they are absent.
            temp.setContributionId(json.optString(contributionId));
            temp.setUrl(json.optString(url));
            temp.setType(json.optString(type));
            temp.setContent(json.optString(content));
            temp.setTitle(json.optString(title));
            temp.setStatus(json.optString(status));

            try {

                // If user or creator is missing, optJSONObject yields null and getStr throws
                // NullPointerException. That exception is caught below, leaving the creator fields
                // unset.
                JSONObject _creator = json.optJSONObject(user).optJSONObject(creator);
                String cID = getStr(_creator, id);
                String cName = getStr(_creator, name);
                String cAvatar = getStr(_creator, avatar);

                temp.setCreator_name(cName);
                temp.setCreator_avatar(cAvatar);
                temp.setCreator_id(cID);
            } catch (NullPointerException e) {
            }
            // Catches every exception, so an invalid Base64 preloader, which makes Base64.decode
            // throw, also skips the video lookup. The photo is already set by then.
            try {
                if (!json.isNull(files)) {
                    JSONObject _files = json.getJSONObject(files);
                    String _photo = getStr(_files, photo);
                    temp.setFiles_photo(_photo);
                    String _imagePreloader = getStr(_files, imagePreloader);
                    if ((_imagePreloader != null) && (!_imagePreloader.equals(""))) {
                        // The preloader is stored as decoded bytes, not as the Base64 text.
                        temp.setImagePreloader(Base64.decode(_imagePreloader, Base64.DEFAULT));
                    }

                    final String TAG_VIDEOS = "videos";
                    final String TAG_VIDEOSTREAM = "videostreams";
                    final String TAG_SD = "sd";
                    final String TAG_LOW = "low";
                    final String TAG_HLS = "hls";
                    if (!_files.isNull(TAG_VIDEOS)
                            && !_files.getJSONObject(TAG_VIDEOS).isNull(TAG_VIDEOSTREAM)) {
                        JSONObject vidStream = _files.getJSONObject(TAG_VIDEOS).getJSONObject(TAG_VIDEOSTREAM);
                        String videoURL = null;
                        // The sd stream's hls URL is preferred over the low one. For example,
                        // {"sd":{"hls":"a"},"low":{"hls":"b"}} gives "a". When neither stream
                        // exists, video_hls is set to null.
                        if (!vidStream.isNull(TAG_SD)) {
                            JSONObject sd = vidStream.getJSONObject(TAG_SD);
                            videoURL = getStr(sd, TAG_HLS);
                        } else if (!vidStream.isNull(TAG_LOW)) {
                            JSONObject low = vidStream.getJSONObject(TAG_LOW);
                            videoURL = getStr(low, TAG_HLS);
                        }
                        temp.setVideo_hls(videoURL);
                    }

                }
            } catch (Exception e) {
            }

            if (!json.isNull(date)) {
                if (!json.optJSONObject(date).isNull(publish)) {
                    JSONObject dates = json.optJSONObject(date).optJSONObject(publish);
                    String _pretty = getStr(dates, pretty);
                    temp.setPublish_pd(_pretty);
                }
            }

            if (!json.isNull(topic)) {
                // A topic value that is not an object is ignored here instead of ending the parse.
                try {
                    JSONObject _topics = json.getJSONObject(topic);
                    String _topicId = getStr(_topics, topicId);
                    String _topic_title = getStr(_topics, title);
                    temp.setTopicId(_topicId);
                    temp.setTopic_title(_topic_title);
                } catch (JSONException e) {
                }
            }
            // Unlike topic, a stats value that is not an object throws to the outer catch, so
            // usedByDetikcom, location and chosen stay unset.
            if (!json.isNull(stats)) {
                JSONObject _stats = json.getJSONObject(stats);
                String _comment = getStr(_stats, comment);
                String _view = getStr(_stats, view);

                temp.setStats_comment(_comment);
                temp.setStats_view(_view);
            }
            if (!json.isNull(usedByDetikcom)) {
                // Booleans are stored as 1 for true and 0 for false. When the key is absent, the
                // setter is not called at all.
                boolean isUsed = json.getBoolean(usedByDetikcom);
                int value = isUsed ? 1 : 0;
                temp.setUsedByDetikcom(value);
            }

            if (!json.isNull(location)) {
                JSONObject _location = json.getJSONObject(location);

                String _locationName = getStr(_location, name);
                temp.setLocation(_locationName);

                // Once geospatial exists, both latitude and longitude must be present. A missing
                // one throws to the outer catch and skips chosen, though the location name is
                // already set.
                if (!_location.isNull(geospatial)) {
                    JSONObject _geospatial = _location.getJSONObject(geospatial);
                    double _latitude = _geospatial.getDouble(latitude);
                    double _longitude = _geospatial.getDouble(longitude);
                    Log.d(TAG, "_long" + String.valueOf(_longitude));
                    temp.setLatitude(_latitude);
                    temp.setLongitude(_longitude);
                }

            }

            if (!json.isNull(chosen)) {
                boolean isUsed = json.getBoolean(chosen);
                int value = isUsed ? 1 : 0;
                temp.setChosen(value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return temp;
    }

}
