/*
 * Shows a read-only, settings-style screen with the card's SSID, firmware version and capacity.
 * onCreate places FlashAirInfoFragment, whose preferences come from an XML resource, in the
 * content area. Each onResume starts a background task that queries FlashAirInfoManager.INSTANCE
 * and fills the three string fields, then writes them into the preference summaries on the main
 * thread. onPause cancels that task if it is still running, and the next resume starts a new one.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;

/**
 * FlashAir information screen
 */
public class FlashAirInfoActivity extends AppCompatActivity {

    // FlashAir information
    private String mSSID = "";
    private String mFirmwareVersion = "";
    /**
     * Stays "-" when GET_SIZE is unsupported or getSize does not return exactly two values.
     */
    private String mSize = "-";

    private AsyncTask<String, Void, Void> mTask; // Task to execute
    private FlashAirInfoFragment flashAirInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When DiskUtility reports cleared data, the activity closes before any fragment is
        // attached, so flashAirInfoFragment is never set.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        // Remove title bar
        getSupportActionBar().hide();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,flashAirInfoFragment = new FlashAirInfoFragment()).commit();
    }

    public static class FlashAirInfoFragment extends PreferenceFragmentCompat{
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.activity_flashair_info);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseUtils.subscribeTopicByDefaultLanguage(this);

        // Execute a task to getting FlashAir information
        mTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                // Get information of SSID
                mSSID = FlashAirInfoManager.INSTANCE.getSSID();

                // Get information of FW version
                mFirmwareVersion = FlashAirInfoManager.INSTANCE.getFirmwareVersion();

                // A reply that is an HTML page rather than a value is shown as "-". An HTML
                // firmware reply also resets the SSID to "-".
                if (mSSID != null && mSSID.startsWith("<!DOCTYPE html>"))
                    mSSID = "-";
                if (mFirmwareVersion != null && mFirmwareVersion.indexOf("<!DOCTYPE html") != -1)
                    mSSID = mFirmwareVersion = "-";

                // Get information of capacity
                if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_SIZE)) {
                    long[] size = FlashAirInfoManager.INSTANCE.getSize();
                    if (size != null && size.length == 2) {
                        // Formatter turns each byte count into human-readable units, and the two
                        // are joined as "first / second".
                        mSize = Formatter.formatFileSize(FlashAirInfoActivity.this, size[0])
                                + " / " + Formatter.formatFileSize(FlashAirInfoActivity.this, size[1]);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                flashAirInfoFragment.findPreference("info_ssid").setSummary(mSSID);
                flashAirInfoFragment.findPreference("info_freespace").setSummary(mSize);
                if (mFirmwareVersion != null) {
                    // This is a reference comparison. It matches the "-" literal assigned in
                    // doInBackground.
                    if(mFirmwareVersion == "-")
                        flashAirInfoFragment.findPreference("info_firmware").setSummary(mFirmwareVersion);
                    else
                        flashAirInfoFragment.findPreference("info_firmware").setSummary(String.format("%s (%s)", mFirmwareVersion.substring(Math.max(0, mFirmwareVersion.length() - 7)), mFirmwareVersion));
                }
            }
        };
        // The fields are written on the worker thread and read only in onPostExecute, which runs
        // after doInBackground returns.
        mTask.execute();

    }

    @Override
    protected void onPause() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a paused screen gets
        // no summary updates from this run.
        super.onPause();

        // Cancel task
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
            mTask.cancel(true);
    }

}
