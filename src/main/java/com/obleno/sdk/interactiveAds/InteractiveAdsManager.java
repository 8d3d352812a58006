package com.obleno.sdk.interactiveAds;

/**
 * Settings of the feedback given when an interaction is detected.
 */
public interface InteractiveAdsManager {
    NotificationType getNotificationType();

    void setNotificationType(NotificationType type);

    /**
     * @param smallIcon drawable id of the notification shown when an action ends in the background
     */
    void setNotificationSmallIcon(int smallIcon);
}
