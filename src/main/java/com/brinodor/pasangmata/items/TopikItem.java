/*
 * Carries one topic between the parser, the local table and the screens. TopikParser.parseItem
 * fills it from a JSON object, and saveItem copies it into tbl_topik. SendKontribusi rebuilds
 * items for its spinner from only the title and topicId columns. Every field is a plain value with
 * no checks, and the class can be written to a Parcel and rebuilt through CREATOR.
 */
package com.brinodor.pasangmata.items;

import android.os.Parcel;
import android.os.Parcelable;

public class TopikItem implements Parcelable {
    private String title;
    private String description;
    /**
     * Holds the "pretty" text of date.publish in the JSON; it stays null when that object is
     * missing.
     */
    private String publish_pd;
    private String creator_name;
    private String creator_avatar;
    private String cover;
    /**
     * Kept as text; TopikParser turns the JSON total into a string.
     */
    private String contributions_total;
    private String topicId;
    private String url;
    /**
     * Saved in the status column; SendKontribusi lists only cached topics whose status is 200.
     */
    private String status;
    /**
     * Filled from the JSON "label"; of the two TopikParser save paths, only parseNSaveWP writes it
     * to the table.
     */
    private String topicLabel;
    /**
     * A string, not a boolean; TopikParser.parseItem never sets it, so parsed items leave it null.
     */
    private String isLastItem;
    /**
     * Raw bytes decoded from files.imagePreloader and stored as a BLOB; null when that value is
     * absent or is not valid base64.
     */
    private byte[] imagePreloader;

    public TopikItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublish_pd() {
        return publish_pd;
    }

    public void setPublish_pd(String publish_pd) {
        this.publish_pd = publish_pd;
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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getContributions_total() {
        return contributions_total;
    }

    public void setContributions_total(String contributions_total) {
        this.contributions_total = contributions_total;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public byte[] getImagePreloader() {
        return imagePreloader;
    }

    public void setImagePreloader(byte[] imagePreloader) {
        // Stores the given array, not a copy.
        this.imagePreloader = imagePreloader;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTopicLabel() {
        return topicLabel;
    }

    public void setTopicLabel(String topicLabel) {
        this.topicLabel = topicLabel;
    }

    public String getIsLastItem() {
        return isLastItem;
    }

    public void setIsLastItem(String isLastItem) {
        this.isLastItem = isLastItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields back in this order.
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.publish_pd);
        dest.writeString(this.creator_name);
        dest.writeString(this.creator_avatar);
        dest.writeString(this.cover);
        dest.writeString(this.contributions_total);
        dest.writeString(this.topicId);
        dest.writeString(this.url);
        dest.writeString(this.status);
        dest.writeString(this.topicLabel);
        dest.writeString(this.isLastItem);
        // A null array is written as a length marker that createByteArray turns back into null, so
        // items without a preloader survive the round trip.
        dest.writeByteArray(this.imagePreloader);
    }

    /**
     * Used by CREATOR; a new field must be read here at the same position it is written in
     * writeToParcel.
     */
    protected TopikItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.publish_pd = in.readString();
        this.creator_name = in.readString();
        this.creator_avatar = in.readString();
        this.cover = in.readString();
        this.contributions_total = in.readString();
        this.topicId = in.readString();
        this.url = in.readString();
        this.status = in.readString();
        this.topicLabel = in.readString();
        this.isLastItem = in.readString();
        this.imagePreloader = in.createByteArray();
    }

    public static final Parcelable.Creator<TopikItem> CREATOR = new Parcelable.Creator<TopikItem>() {
        public TopikItem createFromParcel(Parcel source) {
            return new TopikItem(source);
        }

        public TopikItem[] newArray(int size) {
            return new TopikItem[size];
        }
    };
}
