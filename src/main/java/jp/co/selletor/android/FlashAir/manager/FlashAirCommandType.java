/*
 * Each constant ties a card request to a command group, a minimum supported card version (10000
 * for every constant), and a command template with a {0} argument slot. Callers check or cancel
 * requests by group, so constants sharing a group are handled together.
 */
package jp.co.selletor.android.FlashAir.manager;

public enum FlashAirCommandType {
    /**
     * Only the file list has a fixed query around the slot; every other template is just the slot,
     * so the caller provides the whole request string.
     */
    GET_FILE_LIST(CommandGroup.GET_FILE_LIST, 10000, "op=100&DIR={0}"),
    GET_THUMBNAIL(CommandGroup.GET_THUMBNAIL, 10000, "{0}"),
    GET_SAVE_FILE(CommandGroup.GET_SAVE_FILE, 10000, "{0}"),
    GET_PREVIEW_FILE(CommandGroup.GET_PREVIEW_FILE, 10000, "{0}"),
    GET_SHARE_FILE(CommandGroup.GET_SHARE_FILE, 10000, "{0}"),
    GET_OPEN_IN_FILE(CommandGroup.GET_OPEN_IN_FILE, 10000, "{0}"),
    GET_AUTO_SAVE_FILE(CommandGroup.GET_AUTO_SAVE_FILE, 10000, "{0}"),
    /**
     * Shares GET_PREVIEW_FILE's group, so a group check or cancelType on preview covers 5MB
     * previews too.
     */
    GET_PREVIEW_5MB_FILE(CommandGroup.GET_PREVIEW_FILE, 10000, "{0}"),
    GET_EDIT_FILE(CommandGroup.GET_EDIT_FILE, 10000, "{0}");

    private final CommandGroup mGroup;
    private final String mCommand;
    private final int mSupportCardVersion;

    FlashAirCommandType(CommandGroup group, int supportCardVersion, String commandSend) {

        mSupportCardVersion = supportCardVersion;
        mGroup = group;
        mCommand = commandSend;
    }

    public String getCommand() {
        return mCommand;
    }

    public CommandGroup getGroup() {
        return mGroup;
    }

    public int getSupportedVersion() {
        return mSupportCardVersion;
    }

    /**
     * Eight groups for nine commands; there is no separate group for the 5MB preview.
     */
    public enum CommandGroup {
        GET_FILE_LIST,
        GET_THUMBNAIL,
        GET_SAVE_FILE,
        GET_PREVIEW_FILE,
        GET_SHARE_FILE,
        GET_EDIT_FILE,
        GET_OPEN_IN_FILE,
        GET_AUTO_SAVE_FILE
    }

}
