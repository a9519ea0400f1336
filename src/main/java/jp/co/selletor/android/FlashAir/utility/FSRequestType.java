/*
 * Names the kinds of request as plain constants with no fields or behavior. Each constant is known
 * only by its name and its place in the declaration. Inserting or reordering constants changes the
 * values that ordinal() returns, and so changes any ordering or stored index that depends on them.
 */
package jp.co.selletor.android.FlashAir.utility;

/**
 * Definitions of request types.
 */
public enum FSRequestType {
    CONTROL_FA_INTERFACE_AS_IO,
    DISABLE_PHOTO_SHARE_MODE,
    ENABLE_PHOTO_SHARE_MODE,
    GET_APP_INFO,
    GET_AUTO_TIMEOUT,
    GET_BRIDGE_CONFIG,
    GET_BRIDGE_SSID,
    GET_BRIDGE_PASSWORD,
    GET_BRIDGE_SSID_AND_PASSWORD,
    GET_BROWNSER_LENGUAGE,
    GET_MAC_ADDRESS,
    GET_PHOTO_SHARE_MODE_SSID,
    GET_SHARED_MEMORY_DATA,
    GET_SPACE,
    GET_TIME_STAMP,
    GET_UPDATE_STATUS,
    GET_UPLOAD_PARAM,
    GET_WEB_DAV_MODE,
    GET_TIME_ZONE,
    SET_DATA_TO_SHARED_MEMORY,
    STOP_WIFI,
    SET_APP_INFO,
    SET_APP_MODE,
    SET_AUTO_TIMEOUT,
    SET_BRIDGE_PASSWORD,
    SET_BRIDGE_SSID,
    SET_BRIDGE_SSID_AND_PASSWORD,
    SET_CIPATH,
    SET_FORMAT_SET_MODE,
    SET_MASTER_CODE,
    SET_MULTI_INFO,
    SET_NO_MODIFY,
    SET_SSID,
    SET_SSID_AND_PASSWORD,
    SET_TIME_ZONE,
    SET_WEB_DAV_MODE,
    SET_WEB_DAV_MODE_AND_TIMEZONE,
    CLEAR_MASTERCODE,
    SET_WIFI_PASSWORD,
    GET_FILE_LIST,
    GET_PREVIEW_FILE,
    GET_THUMBNAIL,
    GET_SAVE_FILE,
    GET_SHARE_FILE,
    CLEAR_CACHE,
}
