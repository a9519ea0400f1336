/*
 * Immutable snapshot of a Wi-Fi network's enabled flag, network id, SSID and BSSID that can be
 * written to and read back from a string. toString writes "enabled,networkId,ssid,bssid" with null
 * fields left empty, and fromString parses that form back.
 */
package jp.co.selletor.android.FlashAir.manager;

public class WifiSetting {
    private final boolean mEnabled;
    private final int mNetworkId;
    private final String mSsid;
    private final String mBssid;

    public WifiSetting(final boolean enabled, final int networkId, final String ssid, final String bssid) {
        this.mEnabled = enabled;
        this.mNetworkId = networkId;
        this.mSsid = ssid;
        this.mBssid = bssid;
    }

    public static WifiSetting fromString(final String string) {
        // An empty string means nothing was stored and gives null; at least the flag and the
        // network id must be present.
        if (string.isEmpty()) {
            return null;
        }

        final String[] params = string.split(",");

        final boolean enabled = Boolean.parseBoolean(params[0]);
        final int networkId = Integer.parseInt(params[1]);
        // String.split drops trailing empty fields, so "true,5,," yields two elements; the length
        // checks let missing and empty fields both become null again.
        final String ssid = params.length < 3 || params[2].isEmpty() ? null : params[2];
        final String bssid = params.length < 4 || params[3].isEmpty() ? null : params[3];

        return new WifiSetting(enabled, networkId, ssid, bssid);
    }

    public String getBssid() {
        return mBssid;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public String toString() {
        // Nulls are written as empty fields so fromString reads them back as null.
        final String enabled = mEnabled ? "true" : "false";
        final String ssid = mSsid == null ? "" : mSsid;
        final String bssid = mBssid == null ? "" : mBssid;
        return String.format("%s,%d,%s,%s", enabled, mNetworkId, ssid, bssid);
    }
}
