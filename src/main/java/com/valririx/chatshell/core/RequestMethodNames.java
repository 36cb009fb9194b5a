/*
 * Method names that ChatkitCore passes to requestOnUI, which forwards each one with its payload to
 * nativeRequest. Each of the seventeen request methods in ChatkitCore uses exactly one of these
 * constants, and each constant is used by exactly one method, so changing a value changes the name
 * sent for that request alone.
 */
package com.valririx.chatshell.core;

public class RequestMethodNames {
    public static final String appSyncEnvMethod = "app_sync_env";
    public static final String appGetSessionListMethod = "app_get_session_list";
    public static final String appSendMessageMethod = "app_send_message";
    public static final String appGetMessageListMethod = "app_get_message_list";
    public static final String appMarkAllMessageAsReadMethod = "app_mark_all_message_as_read";
    public static final String appSaveMessageMethod = "app_save_message";
    public static final String appCreateSessionMethod = "app_create_session";
    public static final String openSessionMethod = "open_session";
    public static final String closeSessionMethod = "close_session";
    public static final String loginMethod = "login";
    public static final String appLogoutMethod = "app_logout";
    public static final String appDeleteSessionMethod = "app_delete_session";
    public static final String appNetworkChangedMethod = "app_network_changed";
    public static final String appUpdateServerAddrMethod = "app_update_server_addr";
    public static final String downloadPaymentTemplateMethod = "download_payment_template";
    public static final String appDownloadTaskResultMethod = "app_download_task_result";
    public static final String getPaymentBigCardMethod = "get_payment_big_card";
}
