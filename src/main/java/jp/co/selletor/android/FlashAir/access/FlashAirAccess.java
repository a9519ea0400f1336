package jp.co.selletor.android.FlashAir.access;

import android.net.Network;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

/**
 * HTTP access to the FlashAir card. Connections go over the Wi-Fi network the card is joined on,
 * when one has been obtained, so that they do not leave through another network.
 */
public class FlashAirAccess {

    private static final String TAG = FlashAirAccess.class.getSimpleName();

    private static final int CONNECTION_TIME_OUT = 60 * 1000; // 60s

    private static final int READ_TIME_OUT = 60 * 1000; // 60s

    /**
     * Send a GET request to the card and return the response body, decoded with the card's
     * character set.
     *
     * @param url request url
     * @return response body, or null if the request failed
     */
    public static String accessToFlashAir(String url) {
        HttpURLConnection connection = null;
        try {
            connection = getURLConnection(new URL(url));
            connection.setConnectTimeout(CONNECTION_TIME_OUT);
            connection.setReadTimeout(READ_TIME_OUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "accessToFlashAir() status " + status + ": " + url);
                return null;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, readBytes);
            }
            inputStream.close();
            return output.toString(FlashAirInfoManager.INSTANCE.getSupportCharacter());
        } catch (IOException e) {
            Logger.e(TAG, "accessToFlashAir() failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Send a GET request to the card in the background. The listener, if any, gets the response
     * body (null on failure) on the main thread.
     */
    public static void accessToFlashAirInThread(final String url, final FlashAirUtils.RequestListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return accessToFlashAir(url);
            }

            @Override
            protected void onPostExecute(String result) {
                if (listener != null) {
                    listener.onComplete(result);
                }
            }
        }.execute();
    }

    /**
     * Open a connection to the card over the Wi-Fi network when one has been obtained, otherwise
     * over the default route.
     */
    public static HttpURLConnection getURLConnection(URL url) throws IOException {
        Network network = NetworkManager.INSTANCE.getCurrentWiFiNetwork();
        if (network != null && NetworkManager.INSTANCE.isSupportTransferOnlyWiFi()) {
            try {
                return (HttpURLConnection) network.openConnection(url);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
        return (HttpURLConnection) url.openConnection();
    }
}
