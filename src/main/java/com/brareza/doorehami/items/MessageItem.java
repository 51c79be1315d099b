/*
 * Plain holder for one message's image, text, id, link and title plus an expiry value, set through
 * accessors with no logic.
 */
package com.brareza.doorehami.items;

/**
 * A message of the message center.
 */
public class MessageItem {
    private String image, message, messageId, notificationUrl, title;
    /**
     * Unlike the other fields this is an int. It stays 0 until setExpireDate is called, and its
     * unit is whatever the caller passes.
     */
    private int expireDate;

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getNotificationUrl() { return notificationUrl; }
    public void setNotificationUrl(String notificationUrl) { this.notificationUrl = notificationUrl; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setExpireDate(int expireDate) { this.expireDate = expireDate; }
}
