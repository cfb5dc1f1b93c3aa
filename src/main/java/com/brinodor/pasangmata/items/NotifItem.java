package com.brinodor.pasangmata.items;

/**
 * One notification from the server: its message and its insert time in seconds ("sec").
 */
public class NotifItem {
    private String message;
    private String sec;

    public NotifItem() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSec() {
        return sec;
    }

    public void setSec(String sec) {
        this.sec = sec;
    }
}
