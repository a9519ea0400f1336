/*
 * Provides the shared list screen for media items, with subclasses supplying the adapter through
 * getAdapterInitialization. onCreate registers mOnListener with the ResourceManager singleton and
 * onDestroy removes it; that listener's start, update and end callbacks drive onFileListStart,
 * updateAdapterData and onFileListComplete, which report progress to MainActivity and feed the
 * adapter. getFileList either reuses ResourceManager's cached list for the current mode or asks
 * for a fresh device or FlashAir fetch. When an automatic refresh changes the data, the list's
 * scroll position is saved, and it is restored once the fetch ends, with the sort setting choosing
 * which saved slot is used. Separate routines copy one image found in MediaStore, either back into
 * MediaStore or into a Storage Access Framework tree; they share the chosen source URI through a
 * field.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.adapter.BaseListAdapter;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManagerInterface;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Registered as its own ListView's scroll listener so that thumbnail handling in the adapter
 * follows the scroll state.
 */
public abstract class BaseCategoryFragment extends Fragment implements OnScrollListener{
    private static final String TAG = BaseCategoryFragment.class.getSimpleName();
    /**
     * Matches the directory picker started in getDeviceFileBySaf to its result in
     * onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 42;

    protected MainActivity mMainAct;
    protected ListView mListView;
    protected BaseListAdapter mListAdapter;

    /**
     * -1 means no position is saved. onDataChanged fills a slot only while it holds -1, and
     * onFileListComplete restores a slot only when it is 0 or more, then resets it to -1, so each
     * save is used at most once.
     */
    protected int mScrollBackToPositionMainScreen = -1;
    protected int mScrollBackToPositionDetailScreen = -1;
    /**
     * Set by onRefreshFileList and cleared by onDataChanged, so scroll capture happens at most
     * once per requested refresh.
     */
    private boolean mIsAutoReloadFileList = false;

    /**
     * Pixel offset of the first visible row from the list's top padding, passed with the matching
     * position to setSelectionFromTop. In this class an offset is only read after onDataChanged
     * has written it together with its position, so the starting values here are not used.
     */
    protected int mScrollBackTopMainScreen = -1;
    protected int mScrollBackTopDetailScreen = 1;

    /**
     * Content URI string of the image matched in getDeviceListByMediaStore; stays null until a
     * match is found. copyFileTest and onActivityResult query this URI, so that method must run
     * first.
     */
    private String sFileUriToWrite = null;
    /**
     * Display name read from the row at sFileUriToWrite; copyFileTest uses it as the new
     * document's name and takes the MIME subtype from its extension.
     */
    private String sFileNameToWriteFile = null;

    @Override
    public void onCreate(final Bundle safedInstanceState) {
        super.onCreate(safedInstanceState);
        // mOnListener is a field initializer, so it exists before onCreate runs. It must be
        // removed in onDestroy, or the singleton keeps a reference to this fragment.
        ResourceManager.INSTANCE.addGettingFileListListener(mOnListener);
        Activity activity = getActivity();
        if (activity != null) {
            // When hosted by any other activity, mMainAct stays null and the activity is closed;
            // most methods below check mMainAct for null for this reason.
            if (activity instanceof MainActivity) {
                mMainAct = (MainActivity) activity;
            } else {
                activity.finish();
            }
        }
        // The adapter is made once, empty, before any view exists; onCreateView attaches this same
        // instance, so it outlives view recreation.
        mListAdapter = getAdapterInitialization(new ArrayList<MediaItem>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_layout, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        // Clearing the divider drawable and setting its height to 0 together remove the gaps
        // between rows.
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mListAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In FlashAir mode with no card connected there is nothing to resume.
        if ((mMainAct.getCurrentSwitchMode() == EnumDefinition.SwitchMode.FLASHAIR)
                && (!FlashAirInfoManager.INSTANCE.isFlashAirConnected())) {
            return;
        }
        // If ResourceManager is still fetching when the fragment returns, the activity is told
        // again so its loading state matches the running fetch.
        if (ResourceManager.INSTANCE.isListUpdating() && mMainAct != null) {
            mMainAct.onGetFileListStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResourceManager.INSTANCE.removeGettingFileListListener(mOnListener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging mark the adapter as scrolling; idle and any other state
        // call cancelThumbnails on ResourceManager and then mark scrolling as finished.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                ResourceManager.INSTANCE.cancelThumbnails();
                if (mListAdapter != null) {
                    mListAdapter.setListViewScrolling(false, true);
                }
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (mListAdapter != null) {
                    mListAdapter.setListViewScrolling(true, false);
                }
                break;
            default:
                ResourceManager.INSTANCE.cancelThumbnails();
                if (mListAdapter != null) {
                    mListAdapter.setListViewScrolling(false, true);
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Only the isRefresh flag is kept here; the other arguments are not used in this class. The
     * flag is read at the next onDataChanged.
     */
    public void onRefreshFileList(boolean isForce, EnumDefinition.SwitchMode mode, boolean isResume, boolean isRefresh) {
        mIsAutoReloadFileList = isRefresh;
    }

    /**
     * These delegating methods do nothing when no adapter exists.
     */
    public void setClickDiaLogTime(long time) {
        if (mListAdapter != null) {
            mListAdapter.setClickDiaLogTime(time);
        }
    }

    public void onChangeAppearanceMode(boolean appearanceMode) {
        if (mListAdapter != null) {
            mListAdapter.onChangeAppearanceMode(appearanceMode);
        }
    }

    /**
     * Returns a new empty list without an adapter, so callers can iterate the result without a
     * null check.
     */
    public List<MediaItem> getSelectedItems() {
        if (mListAdapter != null) {
            return mListAdapter.getSelectedItems();
        } else {
            return new ArrayList<>();
        }
    }

    public List<MediaItem> getExistSelectedItems() {
        if (mListAdapter != null) {
            return mListAdapter.getExistSelectedItems();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns 0 without an adapter, as does getSelectedItemCount.
     */
    public int getSelectableItemCount() {
        if (mListAdapter != null) {
            return mListAdapter.getSelectableItemCount();
        } else {
            return 0;
        }
    }

    public int getSelectedItemCount() {
        if (mListAdapter != null) {
            return mListAdapter.getSelectedItemCount();
        } else {
            return 0;
        }
    }

    public void onSelectAction(boolean havePermission) {
        if (mListAdapter != null) {
            mListAdapter.changeItemSelectionState(havePermission);
        }
    }

    public void setSortOrder(EnumDefinition.SortOrder sortOrderType, boolean sortOrderDecending) {
        if (mListAdapter != null) {
            mListAdapter.setSortOrder(sortOrderType, sortOrderDecending);
        }
    }

    /**
     * Cancels any running device fetch and clears the device list before starting, so old and new
     * results do not mix; results arrive later through mOnListener.
     */
    public void getDeviceFileList() {

        if (mMainAct != null) {
            ResourceManager.INSTANCE.cancelGettingFileList(EnumDefinition.SwitchMode.DEVICE);
            ResourceManager.INSTANCE.clearList(EnumDefinition.SwitchMode.DEVICE);
            // When mUseMaediaStore is set, the location type is forced to 0, so the saved path
            // setting is ignored.
            boolean isAPI = mMainAct.mUseMaediaStore;
            int locationType = ApplicationSettingManager.getSavedLocationType(mMainAct);
            if (isAPI) {
                locationType = 0;
            }

            // Type 0 requests the image, video and audio collections one after another. Any other
            // saved type, for example 1 with mUseMaediaStore false, uses the saved location path
            // as the single root.
            if (locationType == 0) {
                String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
                MediaItem mediaItem = ResourceManager.INSTANCE.getMediaItemFromPath(EnumDefinition.SwitchMode.DEVICE, uri);
                ResourceManager.INSTANCE.getFileListForOneMediaItem(mediaItem);

                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
                mediaItem = ResourceManager.INSTANCE.getMediaItemFromPath(EnumDefinition.SwitchMode.DEVICE, uri);
                ResourceManager.INSTANCE.getFileListForOneMediaItem(mediaItem);

                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
                mediaItem = ResourceManager.INSTANCE.getMediaItemFromPath(EnumDefinition.SwitchMode.DEVICE, uri);
                ResourceManager.INSTANCE.getFileListForOneMediaItem(mediaItem);
            } else if (!isAPI) {
                String path = ApplicationSettingManager.getSavedLocationPath(getActivity());
                MediaItem mediaItem = ResourceManager.INSTANCE.getMediaItemFromPath(EnumDefinition.SwitchMode.DEVICE, path);
                ResourceManager.INSTANCE.getFileListForOneMediaItem(mediaItem);
            }
        }
    }

    // Looks up a fixed image in MediaStore and copies it, followed by its thumbnail, into a new image entry.
    public void getDeviceListByMediaStore() {

        // Uses the application context's resolver, so the query does not depend on the fragment
        // still being attached.
        ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();

        ArrayList<String> listFilespath = new ArrayList<>();


        Cursor cursor = null;
        Cursor cursor2 = null;

        try {
            String[] selectionArgsPdf = new String[]{"image/*"};
            // First pass: queries every image row with no projection or selection and walks all
            // rows, collecting DATA paths. It keeps the content URI of the first row whose display
            // name matches, ignoring case; done stops later matches from replacing it.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,null,null,null);
            try{
                boolean done = false;
                if (cursor != null && cursor.moveToFirst()) {
                    final int count = cursor.getCount();
                    while (!cursor.isAfterLast()) {
                        String uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        listFilespath.add(uri);

                        Long _id = Long.parseLong(cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns._ID ) ) );
                        // Builds the item URI by appending the row id, so id 15 gives the images
                        // collection URI followed by "/15".
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
                        String title = cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns.TITLE ) );
                        String filename = cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME ) );
                        // DATE_MODIFIED is stored in seconds and Date expects milliseconds, so
                        // 1,600,000,000 becomes 1,600,000,000,000.
                        long dateModified = Long.parseLong(cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATE_MODIFIED ) ) ) * 1000L;
                        Date date = new Date(dateModified);
                        String path = cursor.getString( cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATE_ADDED ) );
                        if (!done) {
                            if (filename.equalsIgnoreCase("img_0826.jpg")) {
                                sFileUriToWrite = contentUri.toString();
                                done = true;
                            }
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Second pass: queries the single matched item, so this cursor normally holds at most
            // one row. If no row matched, the field is still null; any exception from here on is
            // caught by the outer catch and printed, and the method returns without copying.
            cursor2 = resolver.query(Uri.parse(sFileUriToWrite), null, null, null, null);
            try{
                if (cursor2 != null && cursor2.moveToFirst()) {

                    final int count = cursor2.getCount();
                    while (!cursor2.isAfterLast()) {

                        String filename = cursor2.getString( cursor2.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME ) );
                        sFileNameToWriteFile = filename;
                        Long _id = Long.parseLong(cursor2.getString( cursor2.getColumnIndex( MediaStore.Images.ImageColumns._ID ) ) );

                        {
                            Bitmap thumbnail = null;
                            // API 28 and lower use the legacy Thumbnails lookup by row id at
                            // MICRO_KIND; newer versions use ContentResolver.loadThumbnail, added
                            // in API 29, with a 96 by 96 size hint.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, _id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            } else {
                                Uri uri = Uri.parse(sFileUriToWrite);
                                Size size = new Size(96, 96);
                                thumbnail = resolver.loadThumbnail(uri, size, null);
                            }

                            // Reads the whole source into memory 1 KB at a time; the array's
                            // length is the file's byte count.
                            InputStream in = resolver.openInputStream(Uri.parse(sFileUriToWrite));
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            int nRead;
                            byte[] data = new byte[1024];

                            while ((nRead = in.read(data)) != -1) {
                                buffer.write(data, 0, nRead);
                                buffer.flush();
                            }

                            byte[] byteArray = buffer.toByteArray();
                            buffer.size();

                            int length = byteArray.length;

                            byteArray.clone();
                            in.close();

                            // Opens a fresh stream because the first one has been read to the end
                            // and closed; ExifInterface needs to read from the start to find
                            // DateTimeOriginal.
                            InputStream inputData = resolver.openInputStream(Uri.parse(sFileUriToWrite));
                            if (inputData != null) {
                                ExifInterface mExifInfo = new ExifInterface(inputData);
                                String mExifCreatedDate = mExifInfo.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                                if (mExifCreatedDate != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                    // EXIF DateTimeOriginal uses colons in the date part. A value
                                    // in any other layout, such as a blank date, is skipped.
                                    try {
                                        Date d = sdf.parse(mExifCreatedDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                inputData.close();
                            }

                            InputStream uin = null ;
                            OutputStream sout = null;

                            ContentValues values = new ContentValues();

                            String extension = null;

                            Uri uri = null;
                            // File.pathSeparator is the path list separator, ":" on Android, not
                            // "/", so the name is joined to the collection URI with a colon.
                            String thumbFileName = MediaStore.Files.getContentUri("external") + File.pathSeparator + filename;
                            // Only names that FileUtils.isImage accepts are copied; for other
                            // names uri and extension stay null.
                            if (FileUtils.isImage(filename)) {
                                uin = resolver.openInputStream(Uri.parse(sFileUriToWrite));

                                // The extension is the text after the last dot, so "IMG.JPG" gives
                                // "JPG". A name with no dot gives -1 + 1 = 0 and so the whole
                                // name.
                                extension = filename.substring(filename.lastIndexOf(".") + 1);
                                String dataPath = cursor2.getString( cursor2.getColumnIndex( MediaStore.Images.ImageColumns.DATA ) );
                                // Keeps DATA up to and including "Pictures/": for
                                // "/storage/emulated/0/Pictures/a/x.jpg" the match starts at 20,
                                // so index 29 keeps "/storage/emulated/0/Pictures/". Without
                                // "Pictures/" the index is -1 + 9 = 8, keeping "/storage".
                                int index = dataPath.lastIndexOf("Pictures/") + 9;
                                String realPath = dataPath.substring(0, index);
                                String title = cursor2.getString( cursor2.getColumnIndex( MediaStore.Images.ImageColumns.DATE_MODIFIED ) );
                                long created_date = Long.parseLong(title);
                                java.util.Date d = new java.util.Date(created_date * 1000);
                                String s1 = cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                                long added_date = Long.parseLong(s1);
                                java.util.Date d2 = new java.util.Date(added_date);
                                String sizestr = cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));

                                // The new row is named "copiedfile." plus the source extension,
                                // placed under that directory prefix with MIME type "image/" plus
                                // the extension, so "jpg" gives "image/jpg". Its modification time
                                // and size are copied from the source row.
                                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "copiedfile." + extension);
                                values.put(MediaStore.Images.ImageColumns.TITLE, "copiedfile." + extension);
                                values.put(MediaStore.Images.ImageColumns.DATA, realPath + "copiedfile." + extension);
                                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + extension);
                                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, title);
                                values.put(MediaStore.Images.ImageColumns.SIZE, sizestr);



                                long now = System.currentTimeMillis();
                                MediaStore.Files.getContentUri("external");
                                Uri insertresult = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                Uri actualuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                // insert returns the new row's URI, and the source bytes are then
                                // streamed into it 1 KB at a time. A failed copy is printed and
                                // execution continues to the thumbnail step.
                                uri = resolver.insert(actualuri, values);

                                try {
                                    sout = resolver.openOutputStream(uri);
                                    byte[] datas = new byte[1024];
                                    int len;
                                    while ((len = uin.read(datas)) != -1) {
                                        sout.write(datas, 0, len);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (uin != null) {
                                    uin.close();
                                }
                                if (sout != null) {
                                    sout.flush();
                                    sout.close();
                                }
                            }

                            // Fetches the source's thumbnail again, in the same way as above.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, _id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            } else {
                                thumbnail = resolver.loadThumbnail(Uri.parse(sFileUriToWrite), new Size(96, 96), null);
                            }

                            // The format is JPEG only when the extension equals "jpg" ignoring
                            // case; "jpeg" or "png" give PNG. Quality 100 is the highest
                            // compression quality.
                            if (thumbnail != null) {
                                Bitmap.CompressFormat format;
                                if(extension.equalsIgnoreCase("jpg")) {
                                    format = Bitmap.CompressFormat.JPEG;
                                }
                                else {
                                    format = Bitmap.CompressFormat.PNG;
                                }

                                OutputStream out = null;
                                try {
                                    out = resolver.openOutputStream(uri);
                                    thumbnail.compress(format, 100, out);
                                    // getByteCount is the bitmap's in-memory pixel size, not the
                                    // compressed length; a 96 by 96 ARGB_8888 bitmap gives 96 × 96
                                    // × 4 = 36,864. That value is written to the new row's SIZE
                                    // column.
                                    int ret = thumbnail.getByteCount();
                                    values.clear();
                                    values.put(MediaStore.Files.FileColumns.SIZE, String.valueOf(ret));
                                    resolver.update(uri, values, null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (out != null) {
                                        out.close();
                                    }
                                }
                            }
                        }
                        cursor2.moveToNext();

                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For the row at sFileUriToWrite, makes sure a "FlashAir2" folder exists under the primary
     * external storage tree, creating it from the root tree if it is missing. It then streams the
     * source bytes into a new document named sFileNameToWriteFile. Both fields must already be set
     * by getDeviceListByMediaStore, and writing needs access to that tree, such as the grant
     * persisted in onActivityResult.
     */
    private void copyFileTest() {
        ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
        Cursor cursor = null;

        try {
            cursor = resolver.query(Uri.parse(sFileUriToWrite), null, null, null, null);
            try{
                if (cursor != null && cursor.moveToFirst()) {
                    final int count = cursor.getCount();
                    while (!cursor.isAfterLast()) {

                        final String AUTHORITY = "com.android.externalstorage.documents";
                        // "%3A" is the URL encoding of ":", so this tree URI points to document id
                        // "primary:", the root of the primary volume.
                        Uri external = Uri.parse("content://" + AUTHORITY + "/tree/primary%3A");
                        String path = "primary:FlashAir2";
                        // Builds the tree URI for document id "primary:FlashAir2" under the same
                        // authority.
                        Uri target = DocumentsContract.buildTreeDocumentUri(external.getAuthority(), path);

                        DocumentFile parentDocumentFile = DocumentFile.fromTreeUri(FlashAirApplication.getAppContext(), target);
                        if (!(parentDocumentFile.exists())) {
                            parentDocumentFile = DocumentFile.fromTreeUri(FlashAirApplication.getAppContext(), external);
                            parentDocumentFile = parentDocumentFile.createDirectory("FlashAir2");
                        }

                        if (FileUtils.isImage(sFileNameToWriteFile)) {

                            String mimeType = "image/";
                            // MIME type is "image/" plus the text after the last dot, so
                            // "photo.png" gives "image/png".
                            String extension = sFileNameToWriteFile.substring(sFileNameToWriteFile.lastIndexOf(".") + 1);
                            mimeType += extension;
                            try {
                                Uri newFile = parentDocumentFile.createFile(mimeType, sFileNameToWriteFile).getUri();

                                OutputStream sout = resolver.openOutputStream(newFile);
                                InputStream uin = resolver.openInputStream(Uri.parse(sFileUriToWrite));
                                byte[] data = new byte[1024];
                                int len;
                                while ((len = uin.read(data)) != -1) {
                                    sout.write(data, 0, len);
                                }

                                uin.close();
                                sout.flush();
                                sout.close();
                            }
                            catch ( FileNotFoundException e ) {
                                e.getLocalizedMessage();
                            }
                            catch (IOException e) {
                                e.getLocalizedMessage();
                            }
                            catch (Exception e) {
                                e.getLocalizedMessage();
                            }
                        }
                        cursor.moveToNext();

                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system directory picker; the EXTRA_INITIAL_URI hint asks it to start at the
     * primary storage root. The chosen tree comes back in onActivityResult under
     * READ_REQUEST_CODE.
     */
    public void getDeviceFileBySaf() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        final String AUTHORITY = "com.android.externalstorage.documents";
        Uri external = Uri.parse("content://" + AUTHORITY + "/tree/primary%3A");
        DocumentFile parentDocumentFile = DocumentFile.fromTreeUri(FlashAirApplication.getAppContext(), external);
        String rootpath = parentDocumentFile.getUri().toString();
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, parentDocumentFile.getUri());
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Acts only on this fragment's picker request when the user confirmed a choice; cancels
        // and other request codes fall through to the superclass call alone.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String scheme = "";

            if (resultData.getData() != null) {

                Uri uri = resultData.getData();
                if (uri != null) {
                    scheme = uri.toString();
                }
                ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
                // takePersistableUriPermission accepts only the read and write grant bits, so the
                // result flags are masked to those two. Persisting the grant keeps the tree usable
                // after the app restarts.
                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                resolver.takePersistableUriPermission(uri, takeFlags);

                // The picked tree becomes the parent for the copy; each image row at
                // sFileUriToWrite is then written there under its original display name.
                DocumentFile parentDocumentFile = DocumentFile.fromTreeUri(FlashAirApplication.getAppContext(), uri);
                String authority = uri.getAuthority();
                String docid = DocumentsContract.getTreeDocumentId(uri);
                uri=DocumentsContract.buildTreeDocumentUri(authority, docid);

                Cursor cursor = null;

                try {
                    cursor = resolver.query(Uri.parse(sFileUriToWrite), null, null, null, null);
                    try{
                        if (cursor != null && cursor.moveToFirst()) {
                            final int count = cursor.getCount();
                            while (!cursor.isAfterLast()) {

                                cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                                String filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                                if (FileUtils.isImage(filename)) {
                                    String sId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                    String sId2 = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                    Long _id = Long.parseLong(sId);
                                    String mimeType = "image/";
                                    // MIME type comes from the extension after the last dot, for
                                    // example "a.jpg" gives "image/jpg".
                                    String extension = filename.substring(filename.lastIndexOf(".") + 1);
                                    mimeType += extension;
                                    DocumentFile newFile = parentDocumentFile.createFile(mimeType, filename);
                                    try {
                                        OutputStream sout = resolver.openOutputStream(newFile.getUri());
                                        InputStream uin = resolver.openInputStream(Uri.parse(sFileUriToWrite));
                                        byte[] data = new byte[1024];
                                        int len;
                                        while ((len = uin.read(data)) != -1) {
                                            sout.write(data, 0, len);
                                        }

                                        uin.close();
                                        sout.flush();
                                        sout.close();
                                    } catch (FileNotFoundException e) {
                                        e.getLocalizedMessage();
                                    } catch (IOException e) {
                                        e.getLocalizedMessage();
                                    } catch (Exception e) {
                                        e.getLocalizedMessage();
                                    }
                                }
                                cursor.moveToNext();

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Progress is signalled first through onFileListStart. isUpdate forces a fresh fetch.
     * Otherwise the adapter gets a filter for the mode and the cached ResourceManager list is run
     * through the adapter's filter. Any remaining items are shown at once. With no cached items
     * for the mode, a fresh fetch is requested through getUpdateFileList.
     */
    protected void getFileList(boolean isUpdate, SwitchMode mode, boolean isRetry) {
        if (mListAdapter != null) {
            onFileListStart(mode);
            if (isUpdate) {
                getUpdateFileList(mode);
            } else {
                mListAdapter.addFilter(new MediaItemModeFilter(mode), false);
                List<MediaItem> items = ResourceManager.INSTANCE.getOldMediaItemList();
                items = Utils.filterArray(items, mListAdapter.getFilter());
                if (items.size() > 0) {
                    updateOldList(items);
                } else {
                    if (mode != EnumDefinition.SwitchMode.FLASHAIR) {
                        List<MediaItem> listItems = Utils.filterArray(items, new MediaItemModeFilter(SwitchMode.DEVICE));
                        if (listItems.size() == 0) {
                            getUpdateFileList(mode);
                        } else {
                            onFileListComplete();
                        }
                    } else {
                        getUpdateFileList(mode);
                    }
                }
            }
        }
    }

    /**
     * Saves the scroll position only during an automatic refresh, and clears the flag so later
     * changes in the same refresh do not overwrite it. Sort setting 102 with no main position
     * saved uses the main slot; otherwise the detail slot is filled if it is empty. If sort is 102
     * but a main position is already saved, the else branch can fill the detail slot instead.
     */
    protected void onDataChanged() {
        if (mListView != null && mIsAutoReloadFileList) {
            mIsAutoReloadFileList = false;
            if (ApplicationSettingManager.getSettingSort() == 102 && mScrollBackToPositionMainScreen == -1) {
                mScrollBackToPositionMainScreen = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                // The offset is the first child's top minus the list's top padding, or 0 when no
                // rows are laid out. For a top of 40 and a padding of 16, it is 24, which
                // setSelectionFromTop later reproduces.
                mScrollBackTopMainScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            } else if (mScrollBackToPositionDetailScreen == -1) {
                mScrollBackToPositionDetailScreen = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                mScrollBackTopDetailScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            }
        }
    }

    /**
     * New data is applied only when the incoming list is non-empty and its size differs from the
     * adapter's current list. An empty list never clears the adapter, and a same-size list, for
     * example 10 different items replacing 10, is treated as unchanged.
     */
    protected void updateAdapterData(List<MediaItem> mediaItems) {
        if (mMainAct != null && mListAdapter != null) {
            List<MediaItem> itemList = mListAdapter.getMediaItems();
            boolean listUpdate = mediaItems.size() > 0 && (mediaItems.size() != itemList.size());
            if (listUpdate) {
                mListAdapter.setMediaItems(mediaItems);
                onDataChanged();
                // In FlashAir mode, cancelThumbnails is called after the list has been replaced.
                if (mMainAct.getCurrentSwitchMode() == EnumDefinition.SwitchMode.FLASHAIR) {
                    ResourceManager.INSTANCE.cancelThumbnails();
                }
            }
        }
    }

    /**
     * Needs the activity, the adapter and the view to exist. Both activity and adapter are told
     * the fetch finished, then a saved scroll position is restored: sort 102 uses the main slot
     * and sort 103 the detail slot. Each slot is reset to -1 after use, so a later completion does
     * not jump back again.
     */
    protected void onFileListComplete() {
        if (this.mMainAct != null && this.mListAdapter != null && this.mListView != null) {
            this.mMainAct.onFileListComplete();
            this.mListAdapter.onFileListComplete();
            if (mScrollBackToPositionMainScreen >= 0 &&
                    ApplicationSettingManager.getSettingSort() == 102) {
                this.mListView.setSelectionFromTop(mScrollBackToPositionMainScreen, mScrollBackTopMainScreen);
                mScrollBackToPositionMainScreen = -1;
            } else if (mScrollBackToPositionDetailScreen >= 0 &&
                    ApplicationSettingManager.getSettingSort() == 103) {
                this.mListView.setSelectionFromTop(mScrollBackToPositionDetailScreen, mScrollBackTopDetailScreen);
                mScrollBackToPositionDetailScreen = -1;
            }
        }
    }

    /**
     * The activity is always told a fetch started. The adapter is told only when the fetch's mode
     * is the one on screen, and onDataChanged may then capture the current scroll position before
     * the list changes.
     */
    protected void onFileListStart(SwitchMode mode) {
        if (this.mMainAct != null && this.mListAdapter != null) {
            this.mMainAct.onGetFileListStart();
            if (mode.isEqual(this.mMainAct.getCurrentSwitchMode())) {
                this.mListAdapter.onFileListStart();
                onDataChanged();
            }
        }
    }

    /**
     * Shows cached items and finishes at once unless ResourceManager is still updating; in that
     * case completion comes later from onListEnd.
     */
    private void updateOldList(List<MediaItem> mediaItems) {
        updateAdapterData(mediaItems);
        if (!ResourceManager.INSTANCE.isListUpdating()) {
            onFileListComplete();
        }
    }

    /**
     * DEVICE goes through getDeviceFileList; any other mode cancels, clears and refetches the
     * whole FlashAir list.
     */
    private void getUpdateFileList(SwitchMode mode) {
        if (mode == SwitchMode.DEVICE) {
            getDeviceFileList();
        } else {
            ResourceManager.INSTANCE.cancelGettingFileList(SwitchMode.FLASHAIR);
            ResourceManager.INSTANCE.clearList(SwitchMode.FLASHAIR);
            ResourceManager.INSTANCE.getFileListAll(SwitchMode.FLASHAIR);
        }
    }

    /**
     * Called once from onCreate with an empty list, before any view exists.
     */
    protected abstract BaseListAdapter getAdapterInitialization(List<MediaItem> List);

    private final ResourceManagerInterface.OnListListener mOnListener = new ResourceManagerInterface.OnListListener() {
        // Size of the last applied newItems, reset at each list start. Updates repeating that size
        // are skipped, so sizes 5, 5, 8 apply the first and the third.
        private int mLastListSize = 0;

        @Override
        public void onListStart(SwitchMode mode) {
            mLastListSize = 0;
            onFileListStart(mode);
        }

        @Override
        public void onListUpdate(List<MediaItem> newItems, List<MediaItem> items) {
            if (mMainAct != null && mListAdapter != null) {

                // Skips updates whose full list starts with an item of another mode than the one
                // on screen; an empty full list is not checked.
                if (items.size() > 0 && !items.get(0).getItemMode().isEqual(mMainAct.getCurrentSwitchMode())) {
                   return;
                }

                List<MediaItem> list = newItems;
                int size = list.size();
                if (mMainAct != null) {
                    // Only the fragment that MainActivity reports as current applies updates;
                    // other instances ignore them.
                    if (mMainAct.getCurrentFragment() != null && mMainAct.getCurrentFragment() == BaseCategoryFragment.this) {
                        if (size > 0) {
                            if (mLastListSize == size) {
                                return;
                            }
                            mLastListSize = size;
                            // The current mode's filter is re-added before the new items are
                            // applied, keeping the shown list to that mode.
                            mListAdapter.addFilter(new MediaItemModeFilter(mMainAct.getCurrentSwitchMode()), false);
                            updateAdapterData(newItems);
                        }
                    }
                }
            }
        }

        @Override
        public void onListEnd(MediaItem mediaItem) {
            // The item passed to onListEnd is not used; completion always runs the same steps.
            onFileListComplete();
        }

        @Override
        public void onListError() {
        }
    };
}
