package jp.co.selletor.android.FlashAir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone system's part of being on the card's Wi-Fi, under Robolectric: the Wi-Fi connection
 * info, the active Wi-Fi network, the app's network callback and the connected broadcast.
 */
public class CardWifi {

    /**
     * Joins the phone to the Wi-Fi network ssid/bssid, as the system reports a completed join.
     * Call it after the app has asked for a Wi-Fi network (NetworkManager.bindToApplicationContext).
     */
    public static Network join(String ssid, String bssid) throws UnknownHostException {
        Context context = RuntimeEnvironment.getApplication();

        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID(bssid);
        shadowInfo.setMacAddress("02:00:00:00:00:00"); // what Android 6+ reports as the phone's MAC
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowInfo.setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 2}));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        Network network = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }

        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    /** The phone leaves the Wi-Fi network, as the system reports a lost connection. */
    public static void leave() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Host names looked up on a Wi-Fi network resolve through the host's resolver (and so through
     * -Djdk.net.hosts.file), as the phone resolves them through the network's DNS.
     */
    @Implements(Network.class)
    public static class ShadowWifiNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }
}
