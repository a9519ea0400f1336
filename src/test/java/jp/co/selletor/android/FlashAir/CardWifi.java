/*
 * Plays the phone system's side of Wi-Fi for Robolectric tests by setting shadow state and then
 * telling the app. join fills the Wi-Fi connection info and active network, calls every registered
 * network callback and sends the connected broadcast. leave undoes this. inRange and
 * answerRequests share static scan and passphrase state, which samePhone resets whenever
 * Robolectric hands out a new application. The usual order is: the app requests a network, inRange
 * puts networks in range, and answerRequests either joins the phone or refuses each request. Every
 * call idles the main looper before returning, so tests can assert straight after it.
 */
package jp.co.selletor.android.FlashAir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // Connection info is set before any callback or broadcast below, so code they run that
        // reads WifiManager already sees ssid, bssid and a completed supplicant state.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        // The network passed to the callbacks is whatever the shadow now reports as active, and
        // onAvailable goes to every registered callback whatever request it came with.
        Network network = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }

        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        // Idling runs the broadcast receivers and anything the callbacks posted, before join
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    /** The phone leaves the Wi-Fi network, as the system reports a lost connection. */
    public static void leave() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh WifiInfo carries no SSID, so code reading the connection info finds the phone on
        // no network.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Networks in range, and the system's answer to the app's request for one of them by name
    // (Android 10+: WifiNetworkSpecifier). Used by the first start and the card setup.

    private static final List<ScanResult> sInRange = new ArrayList<>();
    /**
     * Keyed by SSID, not BSSID: two networks in range with the same SSID share the last passphrase
     * given.
     */
    private static final Map<String, String> sPassphrases = new HashMap<>();
    /**
     * Callbacks already answered, so a later answerRequests leaves them alone even while they stay
     * registered.
     */
    private static final Set<ConnectivityManager.NetworkCallback> sAnswered = new HashSet<>();
    /**
     * The application the collections above belong to, compared by identity.
     */
    private static Context sPhone;

    /** Each test runs on a new phone: what was in range for the last one is gone. */
    private static void samePhone() {
        // Statics outlive a test while Robolectric builds a new application for each one, so a
        // different application clears all three collections.
        if (sPhone != RuntimeEnvironment.getApplication()) {
            sPhone = RuntimeEnvironment.getApplication();
            sInRange.clear();
            sPassphrases.clear();
            sAnswered.clear();
        }
    }

    /**
     * Puts a WPA2 network in range (or changes the one with that BSSID, as a card does when given a
     * new SSID): the phone's scans find it, and a request for it with this passphrase joins it.
     */
    public static void inRange(String ssid, String bssid, String passphrase) {
        samePhone();
        // When a card is renamed, the old SSID's passphrase stays behind, but that SSID is no
        // longer in range, so a request for it is refused.
        sInRange.removeIf(result -> result.BSSID.equals(bssid));
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -50;
        result.frequency = 2437;
        sInRange.add(result);
        sPassphrases.put(ssid, passphrase);
        // The shadow gets a copy, so a change to sInRange reaches scans only through another
        // inRange call.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
                .setScanResults(new ArrayList<>(sInRange));
    }

    /**
     * Answers each request the app has made for a network by name, as the system does once it has
     * tried to join: with the right passphrase the phone joins the network; otherwise the request
     * is reported unavailable and released.
     */
    public static void answerRequests() {
        samePhone();
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // The registrations are copied out of Robolectric's static field because
        // unregisterNetworkCallback below removes entries during the loop. Each value holds the
        // NetworkRequest the callback was registered with.
        Map<ConnectivityManager.NetworkCallback, Object> registrations = new HashMap<>(
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks"));
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : registrations.entrySet()) {
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            // Only requests that name a network through a WifiNetworkSpecifier are answered here;
            // other callbacks hear of a network only through join.
            if (request == null || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)
                    || sAnswered.contains(entry.getKey())) {
                continue;
            }
            sAnswered.add(entry.getKey());
            WifiConfiguration asked = ReflectionHelpers.getField(request.getNetworkSpecifier(), "wifiConfiguration");
            // The specifier's configuration keeps the SSID in double quotes; stripping them turns
            // "my card" back into my card.
            String ssid = asked.SSID.replaceAll("^\"|\"$", "");
            ScanResult found = null;
            // The loop keeps overwriting found, so when several networks in range share the SSID
            // the last one added wins.
            for (ScanResult result : sInRange) {
                if (result.SSID.equals(ssid)) {
                    found = result;
                }
            }
            // preSharedKey is quoted as well, so the stored passphrase is quoted before comparing:
            // secret123 matches only "secret123".
            if (found != null && ("\"" + sPassphrases.get(ssid) + "\"").equals(asked.preSharedKey)) {
                try {
                    // join reports the network to every registered callback, this request's
                    // included.
                    join(ssid, found.BSSID);
                } catch (UnknownHostException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // Unregistering first removes the callback from the registrations a later call
                // reads; onUnavailable then tells the app the request failed.
                connectivityManager.unregisterNetworkCallback(entry.getKey());
                entry.getKey().onUnavailable();
            }
        }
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
