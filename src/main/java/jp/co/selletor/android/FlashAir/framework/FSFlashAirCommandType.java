/*
 * Lists each command with its group, a supported-version value and a request string template whose
 * numbered placeholders take arguments. The group drives dispatch: FSDeviceFileManager's receiver
 * switches on it, and cancelType cancels a whole group at once. Several constants share one
 * template and differ only in name, group or version.
 */
package jp.co.selletor.android.FlashAir.framework;

public enum FSFlashAirCommandType {

	GET_FILE_LIST(FSCommandGroup.GET_FILE_LIST, 10000, "op=100&DIR={0}"),

	GET_FILE_COUNT(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=101&DIR={0}"),
	GET_UPDATE_STATUS(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=102"),

	GET_SSID(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=104"),
	GET_WIFI_PASSWORD(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=105"),
	GET_MAC_ADDRESS(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=106"),
	GET_BROWNSER_LENGUAGE(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=107"),
	GET_VERSION(FSCommandGroup.GET_FLASHAIR_INFO, 10000, "op=108"),
	GET_CIPATH(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=109"),

	GET_WIFI_MODE(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=110"),
	GET_AUTO_TIMEOUT(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=111"),
	STOP_WIFI(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=112"),

	GET_APP_INFO(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=117"),
	GET_UPLOAD_PARAM(FSCommandGroup.GET_FLASHAIR_INFO , 20002, "op=118"),

	GET_CID(FSCommandGroup.GET_FLASHAIR_INFO, 10003, "op=120"),
	GET_TIME_STAMP(FSCommandGroup.GET_FLASHAIR_INFO, 20002, "op=121"),
	GET_SHARED_MEMORY_DATA(FSCommandGroup.GET_FLASHAIR_INFO, 20000,
			"op=130&ADDR={0}&LEN={1}"),
	GET_SPACE(FSCommandGroup.GET_FLASHAIR_INFO, 10003, "op=140"),
	CONTROL_FA_INTERFACE_AS_IO(FSCommandGroup.GET_FLASHAIR_INFO, 20003,
			"op=190&CTRL={0}&DATA={1}"),
	GET_PHOTO_SHARE_MODE_STATUS(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=202"),
	GET_PHOTO_SHARE_MODE_SSID(FSCommandGroup.GET_FLASHAIR_INFO, 20000, "op=203"),
	/**
	 * These three share the template op=170{0}, so the suffix the caller supplies for {0} alone
	 * decides what is requested.
	 */
	GET_BRIDGE_SSID(FSCommandGroup.GET_FLASHAIR_INFO, 20002, "op=170{0}"),
	GET_BRIDGE_PASSWORD(FSCommandGroup.GET_FLASHAIR_INFO, 20002, "op=170{0}"),
	GET_BRIDGE_SSID_AND_PASSWORD(FSCommandGroup.GET_FLASHAIR_INFO, 20002,
			"op=170{0}"),
	GET_WEB_DAV_MODE(FSCommandGroup.GET_FLASHAIR_INFO, 30000, "op=220"),
	GET_TIME_ZONE(FSCommandGroup.GET_FLASHAIR_INFO, 30000, "op=221"),
	/** ダミーのコマンド。 **/
	FIRST_SETUP(FSCommandGroup.GET_FLASHAIR_INFO, 10000, ""),

	SET_DATA_TO_SHARED_MEMORY(FSCommandGroup.SET_FLASHAIR_INFO, 20000,
			"op=131&ADDR={0}&LEN={1}&DATA={2}"),
	/**
	 * Listed among the setters but grouped as GET_FLASHAIR_INFO, as is DISABLE_PHOTO_SHARE_MODE,
	 * so code that switches or cancels by group treats them like the GET_ commands.
	 */
	ENABLE_PHOTO_SHARE_MODE(FSCommandGroup.GET_FLASHAIR_INFO, 20000,
			"op=200&DIR={0}&DATE={1}"),
	DISABLE_PHOTO_SHARE_MODE(FSCommandGroup.GET_FLASHAIR_INFO, 20000,
			"op=201"),
	/**
	 * In these MASTERCODE templates {0} takes the master code and the remaining placeholders take
	 * the values to set.
	 */
	SET_AUTO_TIMEOUT(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPAUTOTIME={1}{2}"),
	SET_APP_INFO(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPINFO={1}"),
	SET_APP_MODE(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPMODE={1}"),

	SET_WIFI_PASSWORD(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPNETWORKKEY={1}"),
	SET_SSID(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
		"MASTERCODE={0}&APPSSID={1}"),
	SET_SSID_AND_PASSWORD(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPSSID={1}&APPNETWORKKEY={2}"),
	SET_SSID_AND_PASSWORD_NOMODIFY(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&APPSSID={1}&APPNETWORKKEY={2}&NOMODIFY=1"),
	SET_BRIDGE_PASSWORD(FSCommandGroup.SET_FLASHAIR_INFO, 20002,
			"MASTERCODE={0}&BRGNETWORKKEY={1}"),
	SET_BRIDGE_SSID(FSCommandGroup.SET_FLASHAIR_INFO, 20002,
			"MASTERCODE={0}&BRGSSID={1}"),
	SET_BRIDGE_SSID_AND_PASSWORD(FSCommandGroup.SET_FLASHAIR_INFO, 20002,
			"MASTERCODE={0}&BRGSSID={1}&BRGNETWORKKEY={2}"),

	SET_CIPATH(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&CIPATH={1}"),
	SET_MASTER_CODE(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
		"MASTERCODE={0}"),
	SET_TIME_ZONE(FSCommandGroup.SET_FLASHAIR_INFO, 30000,
			"MASTERCODE={0}&TIMEZONE={1}"),

	SET_WEB_DAV_MODE(FSCommandGroup.SET_FLASHAIR_INFO, 30000,
			"MASTERCODE={0}&WEBDAV={1}"),
	SET_WEB_DAV_MODE_AND_TIMEZONE(FSCommandGroup.SET_FLASHAIR_INFO, 30000,
			"MASTERCODE={0}&WEBDAV={1}&TIMEZONE={2}"),

	CLEAR_MASTERCODE(FSCommandGroup.SET_FLASHAIR_INFO, 30000,
			"MASTERCODE={0}&CLEARCODE={1}"),

	/**
	 * Same template as SET_WEB_DAV_MODE, as is SET_NO_MODIFY; only the constant and its version
	 * value tell them apart.
	 */
	SET_FORMAT_SET_MODE(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&WEBDAV={1}"),
	SET_NO_MODIFY(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}&WEBDAV={1}"),
	/**
	 * {1} is appended directly after the master code, so the caller must supply any & separators
	 * and key names itself.
	 */
	SET_MULTI_INFO(FSCommandGroup.SET_FLASHAIR_INFO, 10000,
			"MASTERCODE={0}{1}"),

	/**
	 * File commands carry only {0}, filled with whatever the caller passes; FSDeviceFileManager
	 * handles the groups of the first three.
	 */
	GET_THUMBNAIL(FSCommandGroup.GET_THUMBNAIL, 10000, "{0}"),
	GET_SHARE_FILE(FSCommandGroup.GET_SHARE_FILE, 10000, "{0}"),
	GET_PREVIEW_FILE(FSCommandGroup.GET_PREVIEW_FILE, 10000, "{0}"),
	GET_SAVE_FILE(FSCommandGroup.GET_SAVE_FILE, 10000, "{0}"),
	OTHER_COMMAND(FSCommandGroup.OTHER_COMMAND,
			0, "{0}"), ;

	/**
	 * Supported-version value given per constant and returned by getSupportedVersion;
	 * OTHER_COMMAND is the only constant that passes 0.
	 */
	private int version = 0;

	private FSCommandGroup group = null;

	private String command = null;

	/**
	 * Coarser than the command types: most commands map to GET_FLASHAIR_INFO or SET_FLASHAIR_INFO,
	 * while each file command has its own group.
	 */
	public enum FSCommandGroup {
		GET_FLASHAIR_INFO, SET_FLASHAIR_INFO, GET_FILE_LIST, GET_THUMBNAIL, GET_SHARE_FILE, GET_PREVIEW_FILE, GET_SAVE_FILE, OTHER_COMMAND,
	}

	private FSFlashAirCommandType(FSCommandGroup group, int version,
			String command) {
		this.version = version;
		this.group = group;
		this.command = command;
	}

	public FSCommandGroup getGroup() {
		return this.group;
	}

	public String getCommand() {
		return this.command;
	}

	public int getSupportedVersion() {

		return this.version;
	}
}
