/*
 * Shows a grid of the card's photo and movie files for one chosen date and type, grouped by
 * folder, so the user can pick a folder to make the Photoshare target. The sorter, filter and
 * fragment are rebuilt and swapped into the container on every resume. Picking a folder opens
 * FSPhotoShareSettingActivity with request code 3, and a RESULT_OK answer closes this screen too.
 * A DISCONNECTED connection state also closes it.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.selletor.android.FlashAir.app.FSBaseViewerFragment;
import jp.co.selletor.android.FlashAir.app.FSPhotoShareGridViewerFragment;
import jp.co.selletor.android.FlashAir.utility.FSArrayUtility;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.comparator.FSCompositeComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSItemKeyComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSPathAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyCompositeFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyControlImageFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyDateFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyExtensionFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFileFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyTypeFilter;

/**
 * Photoshareのディレクトリ選択を表示するためのActivity。
 *
 */
public class FSPhotoShareViewActivity extends FSBaseResourceActivity
        implements FSFlashAirInfoUiListener,
                   FSBaseViewerFragment.Listener {

    /**
     * The date and type chosen before this screen opened, read from the "itemKey" extra; its date
     * drives both the heading and the date filter.
     */
    private FSItemKey mItemKey = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトを作成する。
        setContentView(R.layout.activity_photoshare_view);

        // PhotoShare選択キーを取得する。
        mItemKey = (FSItemKey) getIntent().getSerializableExtra("itemKey");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // callbackを受け取るようにする。
        FSFlashAirInfoManager.INSTANCE.setActivity(this);
        // Both managers get this activity on resume; onPause resets only FSFlashAirInfoManager,
        // while FSResourceManager is reset in onActivityResult.
        FSResourceManager.getInstance().setActivity(this);

        getSupportActionBar().setTitle(R.string.photoshare);

        // photoshareのディレクトリ選択と表示する。
        TextView msg = (TextView)findViewById(R.id.msg_photoshare_select_dir);
        // The heading embeds the chosen date, formatted by FSUiCommon.
        String selectMsg = getString(R.string.photoshare_select_dir, FSUiCommon.getLocalFormattedDate(this, mItemKey.getDateTime()));
        msg.setText(selectMsg);

        // itemが表示されるようにソート順を設定しておく。
        FSItemKeyComparator sorter = new FSCompositeComparator(
                new FSPathAscendingComparator(),
                FSArrayUtility.getComparator(FSArrayUtility.SortOrder.DATE_DESCEND));

        FSItemKeyCompositeFilter filter;
        // Read once per resume and handed to FSItemKeyControlImageFilter below.
        String ciPath = FSFlashAirInfoManager.INSTANCE.getCiPath();

        // フィルターをかける。
        // 画像/ムービーカテゴリ以外は表示させない。
        // 今回選択した日付以外は表示させない。
        // 今回選択したタイプ以外は表示させない。
        // 通常ファイルのみが表示できるようにする。
        // CIフォルダは表示させない。
        filter = new FSItemKeyCompositeFilter(
                new FSItemKeyExtensionFilter(FSUserConfigManager.getCategory(FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal()).getExtensionsList()),
                new FSItemKeyDateFilter(mItemKey.getDateTime()),
                new FSItemKeyTypeFilter(mItemKey.getType()),
                new FSItemKeyFileFilter(),
                new FSItemKeyControlImageFilter(ciPath));

        // フラグメントを作成する。
        FSBaseViewerFragment fragment = FSPhotoShareGridViewerFragment.newInstance();
        Bundle bundle = new Bundle();
        // The sorter chains path-ascending and date-descending comparators, and the same path
        // comparator is passed separately as the grouper.
        bundle.putSerializable("grouper", new FSPathAscendingComparator());
        bundle.putSerializable("sorter", sorter);
        bundle.putSerializable("filter", filter);
        // Sent as an enum ordinal, so the fragment has to map it back through the same ordinal.
        bundle.putInt("photoshare", FSViewDefine.PhotoShareMode.AVAILABLE.ordinal());
        // Thumbnail shape follows the user's stored square-thumbnail setting.
        bundle.putBoolean("square", FSUserConfigManager.getSquareThumbnail(this));
        fragment.setArguments(bundle);

        // フラグメントを組み込む。
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every back-stack entry first, so only the freshly built fragment remains after the
        // replace.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                       .replace(R.id.container, fragment)
                       .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                       .commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // callbackを受け取るのをやめる。
        FSFlashAirInfoManager.INSTANCE.resetActivity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        FSLog.d("onActivityResult" + requestCode + "/" + resultCode);
        // Android delivers this before onResume on the way back from the settings screen, and
        // onResume then registers this activity with FSResourceManager again.
        FSResourceManager.getInstance().resetActivity();

        switch (requestCode) {
        // 3 is the request code used by onPhotoShareClicked.
        case 3: // Photoshare設定画面
            if (resultCode == RESULT_OK) {
                // Settings succeeded, so the folder picker closes as well.
                finish();
            }
            break;

        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSelectionModeChanged(boolean isSelectionMode) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemSelectionChanged(ArrayList<FSItemKey> selectedItems) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCurrentDirectoryChanged(FSItemKey item) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPhotoShareClicked(FSItemKey item) {

        // 設定画面に遷移する。
        Intent intent = new Intent(this, FSPhotoShareSettingActivity.class);
        intent.putExtra("itemKey", item);
        // The settings screen receives the tapped item, not mItemKey, under the same "itemKey"
        // extra it reads in onCreate.
        startActivityForResult(intent, 3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
        // The base class handles the change first; after that only DISCONNECTED closes the screen,
        // and other states are ignored here.
        super.onFlashAirConnectionChanged(state);

        switch (state) {
        case DISCONNECTED:
            finish();
            break;

        default:
            break;
        }
    }

}
