/*
 * Lists stored notifications in a RecyclerView and opens NotificationViewActivity for the tapped
 * one. The list is refilled from HistoryManager on every onResume into the same list instance the
 * adapter holds. onCreate, onStart and onResume share two flags so that onBackgroundToForeground
 * runs only when the screen returns to view, not on its first start. That check closes the screen
 * when Utils.isUserInJapan returns false.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.NotificationListAdapter;
import jp.co.selletor.android.FlashAir.manager.HistoryManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.Notification;

public class NotificationListActivity extends BaseActivity implements NotificationListAdapter
        .NotificationListActionListener {
    /**
     * Bundle key that carries mIsOnCreateCalled across recreation; it is written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String IS_ACTIVITY_CREATED_BEFORE = "isActivityCreatedBefore";

    // Items shown in the RecyclerView
    private List<Notification> mNotificationList;

    // RecyclerView Adapter
    private NotificationListAdapter mAdapter;

    // False when Activity is coming from the background to foreground
    // with default false value
    private boolean mIsOnCreateCalled = false;
    /**
     * Set in onStart and cleared in onResume. If onResume finds it false, onStart did not run,
     * meaning the activity resumed without having been stopped.
     */
    private boolean mIsOnStartCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_list);

        // On recreation the saved flag is restored rather than forced to true, so a recreated
        // screen is not automatically treated as a fresh start.
        if (savedInstanceState != null) // When activity is being recreated
        {
            mIsOnCreateCalled = savedInstanceState.getBoolean(IS_ACTIVITY_CREATED_BEFORE, false);
        } else { // Fresh start
            mIsOnCreateCalled = true;
        }

        RecyclerView messageRecyclerView = findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(NotificationListActivity.this);

        messageRecyclerView.setHasFixedSize(true);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageRecyclerView.addItemDecoration(new DividerItemDecoration(NotificationListActivity
                .this, DividerItemDecoration.VERTICAL));

        // The adapter keeps this exact list instance, so updateDataForNotificationList must change
        // it in place rather than assign a new list.
        mNotificationList = new ArrayList<>();
        mAdapter = new NotificationListAdapter(NotificationListActivity.this, mNotificationList,
                NotificationListActivity.this);
        messageRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Trace for a fresh start: onCreate sets created, onStart clears it and sets started,
        // onResume clears started, so no check runs. A return from stopped runs the check here. A
        // resume without a stop runs it in onResume.
        mIsOnStartCalled = true;

        // - To prevent onBackgroundToForeground method being called before onResume on start Activity
        if (mIsOnCreateCalled) {
            mIsOnCreateCalled = false;
        } else {
            onBackgroundToForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // - To prevent onBackgroundToForeground method being called before onResume if activity has
        // been already showing, but still in background
        if (mIsOnStartCalled) {
            mIsOnStartCalled = false;
        } else {
            onBackgroundToForeground();
        }

        updateDataForNotificationList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(IS_ACTIVITY_CREATED_BEFORE, mIsOnCreateCalled);
    }

    private void updateDataForNotificationList() {
        // Clearing and refilling keeps the adapter's reference valid; notifyDataSetChanged then
        // rebinds every row.
        mNotificationList.clear();
        mNotificationList.addAll(HistoryManager.getNotificationList());
        mAdapter.notifyDataSetChanged();
    }

    private void onBackgroundToForeground() {
        if (!Utils.isUserInJapan()) {
            finish();
        }
    }

    @Override
    public void onNotificationItemClicked(Notification notification) {
        Intent intent = new Intent(NotificationListActivity.this,
                NotificationViewActivity.class);

        Bundle intentBundle = new Bundle();
        intentBundle.putString(NotificationViewActivity.MESSAGE_EXTRA, notification
                .getMessageContent());
        intentBundle.putString(NotificationViewActivity.MESSAGE_TITLE, notification
                .getMessageTitle());
        // Marks the launch as coming from the list, so the viewer shows the stored text without
        // adding it to history a second time.
        intentBundle.putBoolean(NotificationViewActivity.FROM_NOTIFICATION_LIST, true);

        intent.putExtras(intentBundle);
        startActivity(intent);
    }
}
