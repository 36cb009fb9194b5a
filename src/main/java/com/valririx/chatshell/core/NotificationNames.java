/*
 * Names under which native code delivers notifications; handleResponse looks them up in
 * notificationHandlers by its method argument when seqId is 0.
 */
package com.valririx.chatshell.core;

public class NotificationNames {
    public static final String recvMessageType = "recv_message";
    public static final String sessionUpdateType = "session_update";
    public static final String appStatusNotifyType = "app_status_notify";
    public static final String startDownloadTaskType = "start_download_task";
    public static final String sessionListUpdateType = "session_list_update";
}
