/*
 * Carries one contribution's data, mostly as strings, plus page, counters, coordinates and raw
 * preview image bytes, and moves it between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor walk the fields in one fixed order, and that order is the whole parcel
 * format; CREATOR hands each Parcel to that constructor. itemTypeUI is set only through its setter
 * and is not written to the parcel, so a copy read back always has it at 0.
 */
package com.brinodor.pasangmata.items;

import android.os.Parcel;
import android.os.Parcelable;

public class KontribusiItem implements Parcelable {
    /**
     * The type codes are kept as strings, matching the String type field.
     */
    public static final String TYPE_FOTO = "1";
    public static final String TYPE_VIDEO = "2";
    public static final String TYPE_TEXT = "3";

    private String contributionId;
    private String topicId;
    private String type;
    private String title;
    private String content;
    private String publish_sec;
    private String publish_pd;
    private String creator_id;
    private String creator_name;
    private String creator_avatar;
    private String url;
    private String stats_view;
    private String stats_comment;
    private String files_photo;
    private String files_video;
    private String video_hls;
    private String topic_title;
    private String status;
    private int page;
    private int usedByDetikcom;
    private String location;
    private int chosen;
    private double latitude;
    private double longitude;
    /**
     * Optional raw bytes of a preview image; they travel last in the parcel.
     */
    private byte[] imagePreloader;
    private int itemTypeUI;

    public int getChosen() {
        return chosen;
    }

    public void setChosen(int aChosen) {
        this.chosen = aChosen;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String aLocation) {
        this.location = aLocation;
    }

    public double getLatitude() {return latitude;}

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getItemTypeUI() {
        return itemTypeUI;
    }

    public void setItemTypeUI(int aItemTypeUI) {
        this.itemTypeUI = aItemTypeUI;
    }

    public int getUsedByDetikcom() {
        return usedByDetikcom;
    }

    public void setUsedByDetikcom(int usedByDetikcom) {
        this.usedByDetikcom = usedByDetikcom;
    }

    public String getVideo_hls() {
        return video_hls;
    }

    public void setVideo_hls(String video_hls) {
        this.video_hls = video_hls;
    }

    public String getContributionId() {
        return contributionId;
    }

    /**
     * Returns the stored array itself, and the setter keeps the caller's array, so a change made
     * through either reference shows in this item.
     */
    public byte[] getImagePreloader() {
        return imagePreloader;
    }

    public void setImagePreloader(byte[] imagePreloader) {
        this.imagePreloader = imagePreloader;
    }

    public void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublish_sec() {
        return publish_sec;
    }

    public void setPublish_sec(String publish_sec) {
        this.publish_sec = publish_sec;
    }

    public String getPublish_pd() {
        return publish_pd;
    }

    public void setPublish_pd(String publish_pd) {
        this.publish_pd = publish_pd;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public String getCreator_name() {
        return creator_name;
    }

    public void setCreator_name(String creator_name) {
        this.creator_name = creator_name;
    }

    public String getCreator_avatar() {
        return creator_avatar;
    }

    public void setCreator_avatar(String creator_avatar) {
        this.creator_avatar = creator_avatar;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStats_view() {
        return stats_view;
    }

    public void setStats_view(String stats_view) {
        this.stats_view = stats_view;
    }

    public String getStats_comment() {
        return stats_comment;
    }

    public void setStats_comment(String stats_comment) {
        this.stats_comment = stats_comment;
    }

    public String getFiles_photo() {
        return files_photo;
    }

    public void setFiles_photo(String files_photo) {
        this.files_photo = files_photo;
    }

    public String getFiles_video() {
        return files_video;
    }

    public void setFiles_video(String files_video) {
        this.files_video = files_video;
    }

    public String getTopic_title() {
        return topic_title;
    }

    public void setTopic_title(String topic_title) {
        this.topic_title = topic_title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * An empty item to be filled through the setters; every String field starts null and every
     * number starts at 0.
     */
    public KontribusiItem() {

    }

    /**
     * 0 means the flattened form holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format: the Parcel constructor reads the same 24 values in the same
        // sequence. Any field added, removed or moved must change both places, or every later
        // value is read into the wrong field.
        dest.writeString(this.contributionId);
        dest.writeString(this.topicId);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.publish_sec);
        dest.writeString(this.publish_pd);
        dest.writeString(this.creator_id);
        dest.writeString(this.creator_name);
        dest.writeString(this.creator_avatar);
        dest.writeString(this.url);
        dest.writeString(this.stats_view);
        dest.writeString(this.stats_comment);
        dest.writeString(this.files_photo);
        dest.writeString(this.files_video);
        dest.writeString(this.topic_title);
        dest.writeString(this.status);
        dest.writeString(this.video_hls);
        // The ints and doubles sit among the strings, so reading one with the wrong reader type
        // shifts everything after it.
        dest.writeInt(this.page);
        dest.writeInt(this.usedByDetikcom);
        dest.writeString(this.location);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.chosen);

        // A length goes ahead of writeByteArray, which writes its own length and then the bytes,
        // so for 3 bytes the tail is 3, 3 and then the data. For null no extra length is written
        // and writeByteArray stores -1.
        if (imagePreloader != null) {
            dest.writeInt(imagePreloader.length);
        }

        dest.writeByteArray(this.imagePreloader);
    }

    /**
     * Rebuilds an item from a parcel made by writeToParcel; CREATOR calls it.
     */
    protected KontribusiItem(Parcel in) {
        this.contributionId = in.readString();
        this.topicId = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.content = in.readString();
        this.publish_sec = in.readString();
        this.publish_pd = in.readString();
        this.creator_id = in.readString();
        this.creator_name = in.readString();
        this.creator_avatar = in.readString();
        this.url = in.readString();
        this.stats_view = in.readString();
        this.stats_comment = in.readString();
        this.files_photo = in.readString();
        this.files_video = in.readString();
        this.topic_title = in.readString();
        this.status = in.readString();
        this.video_hls = in.readString();
        this.page = in.readInt();
        this.usedByDetikcom = in.readInt();
        this.location = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // chosen is the last scalar value; the preloader section always follows it.
        this.chosen = in.readInt();

        // The first int read sizes the array, and readByteArray then fills it after checking its
        // own stored length. With a null preloader the first int is -1, so new byte[-1] throws,
        // the catch swallows it and imagePreloader stays null.
        try {
            this.imagePreloader = new byte[in.readInt()];
            in.readByteArray(this.imagePreloader);
        } catch (Exception e) {

        }

    }

    /**
     * The factory Android needs to unparcel this type: createFromParcel calls the protected
     * constructor, and newArray returns a typed array of nulls of the requested size.
     */
    public static final Parcelable.Creator<KontribusiItem> CREATOR = new Parcelable.Creator<KontribusiItem>() {
        public KontribusiItem createFromParcel(Parcel source) {
            return new KontribusiItem(source);
        }

        public KontribusiItem[] newArray(int size) {
            return new KontribusiItem[size];
        }
    };
}
