/*
 * Groups the app's shared enum constants: sort orders, the card-or-device source mode, task
 * results, auto-save states, settings screen types, card commands, download and request kinds,
 * retry and alert levels, and two on/off user states. A few enums add small helpers that compare
 * constants by ordinal.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.Serializable;

public class EnumDefinition {

	public enum SortOrder implements Serializable {
		NONE,
		NAME_ASCEND,
		NAME_DESCEND,
		DATE_ASCEND,
		DATE_DESCEND,
		TYPE_ASCEND,
		TYPE_DESCEND,
		SIZE_ASCEND,
		SIZE_DESCEND,
		/**
		 * PATH_ASCEND is the only path ordering; there is no descending counterpart.
		 */
		PATH_ASCEND;

		/**
		 * Comparing ordinals of the same enum gives the same result as ==; a null argument throws
		 * NullPointerException.
		 */
		public boolean isEqual(SortOrder sortOrder) {
			return this.ordinal() == sortOrder.ordinal();
		}
	}

	/**
	 * FileManager.getInstance uses this value to choose between the card and device
	 * implementations.
	 */
	public enum SwitchMode {
		FLASHAIR,
		DEVICE;

		public boolean isEqual(SwitchMode switchMode) {
			return this.ordinal() == switchMode.ordinal();
		}
	}

	/**
	 * Serializable is already implied for enums; the explicit interface changes nothing at
	 * runtime.
	 */
	public enum Result implements Serializable {
		TASK_CANCEL,
		SUCCESS,
		NOT_ENOUGH_FREE_SPACE,
		ERROR
	}

	public enum AutoSaveState {
		SAVING,
		STOP,
		STORAGE_SHORTAGE,
		DISCONNECT,
		NOT_AVAILABLE
	}

	public enum ScanningType {
		INTERNET,
		FLASHAIR
	}

	public enum FlashAirSettingType {
		SETTING_TYPE_DEFAULT,
		SETTING_TYPE_FLASH_AIR,
		SETTING_TYPE_SSID,
		SETTING_TYPE_BRIDGE_SSID,
		SETTING_TYPE_FLASH_AIR_ADVANCED,
		SETTING_TYPE_FLASH_AIR_WEBDAV,
		SETTING_TYPE_TIMEOUT,
		SETTING_TYPE_MASTER_CODE,
		SETTING_TYPE_LOCATION,
		SETTING_TYPE_EYEFI,
		SETTING_TYPE_PHOTO_VIDEO,
		SETTING_TYPE_AUTO_SAVE_SETUP,
		SETTING_TYPE_DISPLAY_PHOTO_SETUP,
		SETTING_TYPE_AUTO_SAVE;
	}

	public enum CommandType {
		GET_APP_INFO,
		GET_AUTO_TIME_OUT,
		GET_WEB_DAV_MODE,
		GET_BRIDGE_SSID_PASSWORD,
		GET_CIPATH,
		GET_APPMODE,
		GET_CID,
		GET_SIZE,
		GET_PHOTO_SHARE_STATUS,
		GET_SSID_PHOTO_SHARE,
		GET_THE_CONTROL_IMAGE,
		ENABLE_DISABLE_PHOTO_SHARE,
		CLEAR_MASTERCODE,
		GET_TIME_STAMP,
		CHANGE_EYEFI_MODE;
	}

	public enum DownloadType {
		DOWNLOAD_FILE,
		OPEN_IN,
		EDIT,
		SHARE,
		PREVIEW_FILE,
		PREVIEW_5MB_FILE,
		AUTO_SAVE;
	}

	public enum RequestType {
		GET_FILE_LIST,
		GET_THUMBNAIL,
		GET_SAVE_FILE,
		GET_PREVIEW_FILE,
		GET_PREVIEW_5MB_FILE,
		GET_OPEN_IN_FILE,
		GET_SHARE_FILE,
		GET_AUTO_SAVE_FILE,
		GET_EDIT_FILE;
	}

	public enum RetryDownloadStatus{
		IN_PROGRESS,
		DONE,
		WAITING
	}

	public enum AlertLevel {
		ERROR,
		FATAL,
		WARNING
	}

	public enum PushNotificationLogState {
		ENABLE,
		DISABLE;

		/**
		 * Static helper rather than an instance method, so it is called with the value to test; a
		 * null argument throws NullPointerException.
		 */
		public static boolean isEnable(PushNotificationLogState pushNotificationLogState) {
			return pushNotificationLogState.ordinal() == ENABLE.ordinal();
		}
	}

	public enum AgreementUserState {
		AGREE,
		DISAGREE;

		public static boolean isAgree(AgreementUserState agreementUserState) {
			return agreementUserState.ordinal() == AGREE.ordinal();
		}

		/**
		 * With only two constants this is always the inverse of isAgree for non-null input.
		 */
		public static boolean isDisagree(AgreementUserState agreementUserState) {
			return agreementUserState.ordinal() == DISAGREE.ordinal();
		}
	}
}
