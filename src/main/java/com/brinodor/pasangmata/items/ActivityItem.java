/*
 * Holds one activity entry: a message plus the id and name of its topic and of its contribution.
 * Fields start null and are set one by one; nothing is parsed or checked here. Database's
 * tbl_activity has a column for each field.
 */
package com.brinodor.pasangmata.items;

public class ActivityItem {
    private String message;
    private String topicId;
    private String contributionId;
    private String topicName;
    private String contributionName;

    public ActivityItem() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getContributionId() {
        return contributionId;
    }

    public void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getContributionName() {
        return contributionName;
    }

    public void setContributionName(String contributionName) {
        this.contributionName = contributionName;
    }
}
