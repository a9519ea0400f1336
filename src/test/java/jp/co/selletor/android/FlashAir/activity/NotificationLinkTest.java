/*
 * Checks that tapping the web link at the start of a notice's message is handled by the notice
 * screen. It starts the screen directly with a title and message, sends a down and up touch on the
 * first characters of the text, and counts the screen's log lines.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationLinkTest {
    // A phone set up in Japan, where notices are shown.
    @Rule
    public final TestRule mJapan = AppHost.inJapan();

    @Test
    public void tapOnLinkInNoticeReachesOnLinkClicked() {
        // The message begins with the link and goes on with plain words, so the tap point below
        // falls inside the link.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationViewActivity.class)
                .putExtra(NotificationViewActivity.MESSAGE_TITLE, "News")
                .putExtra(NotificationViewActivity.MESSAGE_EXTRA, "https://example.com/news is out");
        Activity activity = new AppHost().start(intent);
        TextView message = activity.findViewById(R.id.tv_message);
        // Two pixels inside the total padding puts the touch on the first glyph of the first line.
        float x = message.getTotalPaddingLeft() + 2;
        float y = message.getTotalPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after a down at the same point is read as a tap, not a long press or a drag.
        message.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Exactly one entry must hold the link text followed by a newline, which shows the tap
        // fired once and the link stopped before the words after it.
        assertEquals(1, ShadowLog.getLogsForTag("NotificationViewActivity").stream()
                .filter(log -> log.msg.startsWith("Link text: https://example.com/news\n")).count());
    }
}
