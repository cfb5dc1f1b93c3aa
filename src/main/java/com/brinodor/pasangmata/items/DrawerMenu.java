/*
 * Describes one drawer entry and can be written to a Parcel, so it can travel in an Intent or
 * Bundle and be rebuilt through CREATOR. Only show can change after construction.
 */
package com.brinodor.pasangmata.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the left drawer. The icon is a drawable id, or -1 for no icon.
 */
public class DrawerMenu implements Parcelable {
    public static final String KEY = "DrawerMenu";

    private int icon;
    private String name;
    private String id;
    private String view;
    private boolean show;
    /**
     * Only the Parcel constructor assigns this; objects made by the public constructor keep false.
     */
    private boolean footer;

    public DrawerMenu(int icon, String name, String id, String view, boolean show) {
        this.icon = icon;
        this.name = name;
        this.id = id;
        this.view = view;
        this.show = show;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isFooter() {
        return footer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields back in this order.
        dest.writeInt(this.icon);
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeString(this.view);
        // Booleans are written as one byte, 1 or 0, and the reader takes any nonzero byte as true.
        dest.writeByte(this.show ? (byte) 1 : (byte) 0);
        dest.writeByte(this.footer ? (byte) 1 : (byte) 0);
    }

    /**
     * Used by CREATOR. A new field must be written and read at the same position here and in
     * writeToParcel, or every later field is read from the wrong bytes.
     */
    protected DrawerMenu(Parcel in) {
        this.icon = in.readInt();
        this.name = in.readString();
        this.id = in.readString();
        this.view = in.readString();
        this.show = in.readByte() != 0;
        this.footer = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DrawerMenu> CREATOR = new Parcelable.Creator<DrawerMenu>() {
        public DrawerMenu createFromParcel(Parcel source) {
            return new DrawerMenu(source);
        }

        // Lets the Parcel code build typed arrays of this class; every slot starts null.
        public DrawerMenu[] newArray(int size) {
            return new DrawerMenu[size];
        }
    };
}
