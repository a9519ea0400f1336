/*
 * Records which files have been downloaded, keeping two separate stores: an SQLite table keyed by
 * the item's MD5, and a SharedPreferences file keyed by path, name and cid. setDownloadedFile
 * writes only to the table. removeFileFromDownloadHistory and clearDownloadHistory change only the
 * preferences. fileHasBeenDownloaded checks the table first and falls back to the preferences. The
 * getSaved* and getFile*Timestamp methods each read one field from the pipe-separated preference
 * value. Every instance shares the static helper.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Date;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * ダウンロード履歴を管理するクラスです。
 * 履歴はSQLiteのDBとSharedPreferencesに保存されます。
 */
public class FSHistoryManager {
    /** ログ出力用TAG */
    private static final String tag = "FSDownloadHistoryManager";

    /**
     * These are passed to the helper. Raising DB_VERSION makes onUpgrade run, which drops the
     * table and every history row in it.
     */
    static final String DB = "sqlite_flashair.db";
    static final int DB_VERSION = 1;

    /**
     * The id column holds the MD5 string and data holds key.toString(). Because id is the primary
     * key, each MD5 has at most one row.
     */
    static final String CREATE_TABLE = "create table if not exists flashair_history (id text primary key, data text not null);";
    static final String DROP_TABLE = "drop table if exists flashair_history";

    /**
     * カメラ画像の閲覧ダウンロード履歴
     */
    public static final String downloadHistoryFileName = "DownloadHistory";

    private Context appContext;
    /**
     * The helper is static, so all instances share it. Each constructor call replaces it with a
     * helper built on the newest application passed in.
     */
    static FSSQLiteOpenHelper helper;

    /**
     * Context(アプリケーションのコンテキスト)
     */
    public FSHistoryManager(Application application) {
        this.appContext = application;
        helper = new FSSQLiteOpenHelper(appContext);
    }

    // DB
    private static class FSSQLiteOpenHelper extends SQLiteOpenHelper {
        public FSSQLiteOpenHelper(Context context) {
            super(context, DB, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newViewsion) {
            db.execSQL(DROP_TABLE);
            onCreate(db);
        }
    }

    /**
     * ダウンロード済みファイルをDBに登録します。
     * @param key ファイル
     */
    public void setDownloadedFile(FSItemKey key) {
        final String where = "id=?";

        String[] whereValue = new String[1];
        whereValue[0] = key.getMD5();

        // A key with a null or empty MD5 is skipped before the database is opened, so it is never
        // recorded.
        if (whereValue[0] == null || "".compareTo(whereValue[0]) == 0) {
            return;
        }

        //編集可モードでDB(データベース)オープン
        SQLiteDatabase db = helper.getWritableDatabase();

        final String[] col_name = {"id"};

        // The existence check comes before the insert. Repeated calls for the same MD5 therefore
        // leave the single existing row untouched instead of trying a second insert on the primary
        // key.
        Cursor cursor = db.query("flashair_history", col_name, where, whereValue, null, null, "id desc");

        // 該当データがヒットしなければ、追加
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("id", whereValue[0]);
            values.put("data", key.toString());

            db.insert("flashair_history", null, values);
        }

        // Both the cursor and the database are closed on every path that opens them.
        cursor.close();
        db.close();
    }

    /**
     * ダウンロード履歴に該当ファイルデータを削除します。
     * @param key ファイル
     */
    public void removeFileFromDownloadHistory(FSItemKey key) {
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, android.content.Context.MODE_PRIVATE);
        // The preference key is path, a slash, name, and then cid with no separator. For example,
        // path "/DCIM", name "a.jpg" and cid "X" give "/DCIM/a.jpgX".
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        SharedPreferences.Editor SPEditor = downloadHistory.edit();
        SPEditor.remove(fileKey);
        // commit writes the change synchronously before it returns.
        SPEditor.commit();
    }

    /**
     * 該当ファイルのダウンロード済み有無を取得
     * @param key ファイル
     * @return ダウンロード済みのときtrue / 未ダウンロードのときfalse
     */
    public boolean fileHasBeenDownloaded(FSItemKey key) {
        final String where = "id=?";

        final String[] col_names = {"id", "data"};

        String[] whereValue2 = new String[1];
        // A null MD5 is replaced by an empty string so the selection argument is never null.
        whereValue2[0] = key.getMD5() != null ? key.getMD5() : "";

        //DB(データベース)オープン
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("flashair_history", col_names, where, whereValue2, null, null, "id desc");

        // 該当データがヒットすれば、ダウンロード済み
        if (cursor.getCount() > 0 ) {
            cursor.close();
            db.close();

            return true;
        }else{
            // ダウンロード履歴に該当データがないかチェック
            SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, android.content.Context.MODE_PRIVATE);
            // This key is built with File, which joins path and name with the platform separator
            // before cid is appended.
            String fileKey = new File(key.getPath(), key.getName()).getPath() + key.getCid();
            String fileDataString = downloadHistory.getString(fileKey, null);

            // Any stored value counts as downloaded; its fields are not parsed here.
            if (fileDataString != null) {
                cursor.close();
                db.close();

                return true;
            }

            cursor.close();
            db.close();
        }

        return false;
    }

    /**
     * ローカルのストレージに保存済みのMD5データを取得
     *
     * @param key ファイル
     * @return ローカルストレージに保存済みのMD5のstring value
     */
    public String getSavedFileMD5sum(FSItemKey key) {
        String MD5sum = null;
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        String fileDataString = downloadHistory.getString(fileKey, null);

        if (fileDataString != null) {
            // The stored value is pipe-separated. \Q and \E quote the pipe, which is otherwise
            // regex alternation. For "abc|1024|170|1600000000000|/x.jpg", field 0 is "abc".
            String[] fileDataArray = fileDataString.split("\\Q|\\E");
            MD5sum = fileDataArray[0];
        }

        return MD5sum;
    }

    /**
     * 保存済みファイルのファイルサイズ
     *
     * @param key ファイル
     * @return ファイルサイズ(該当データが存在しない時は-1が返る)
     */
    public long getSavedFileSize(FSItemKey key) {
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        String fileDataString = downloadHistory.getString(fileKey, null);

        // A result of -1 means there is no preference record for this key.
        long fileSize = -1;

        if (fileDataString != null) {
            String[] fileDataArray = fileDataString.split("\\Q|\\E");
            String fileSizeString = fileDataArray[1];
            // Field 1 holds the size. Text that is not a number makes parseLong throw
            // NumberFormatException.
            fileSize = Long.parseLong(fileSizeString);
        }

        return fileSize;
    }

    /**
     * ファイルがローカルのストレージに保存された時間
     *
     * @param key ファイル
     * @return ファイル保存日時
     */
    public Date getFileSavedTimestamp(FSItemKey key) {
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        String fileDataString = downloadHistory.getString(fileKey, null);
        Date savedDate = null;

        if (fileDataString != null) {
            String[] fileDataArray = fileDataString.split("\\Q|\\E");
            // Field 3 is read as milliseconds since the epoch and wrapped in a Date. The result is
            // null when there is no record.
            long fileSaveTimestamp = Long.parseLong(fileDataArray[3]);
            savedDate = new Date(fileSaveTimestamp);
        }

        return savedDate;
    }

    /**
     * ダウンロード済みファイルのcreatedタイムスタンプを調べます。
     * @param key ファイル
     * @return タイムスタンプ
     */
    public int getFileCreatedTimestamp(FSItemKey key) {
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        String fileDataString = downloadHistory.getString(fileKey, null);

        // A result of -1 means there is no record. Otherwise field 2 is parsed as an int, so a
        // value above Integer.MAX_VALUE throws.
        int fileCreatedTimestamp = -1;

        if (fileDataString != null) {
            String[] fileDataArray = fileDataString.split("\\Q|\\E");
            String fileCreatedTimestampString = fileDataArray[2];
            fileCreatedTimestamp = Integer.parseInt(fileCreatedTimestampString);
        }

        return fileCreatedTimestamp;
    }

    /**
     * ダウンロード済みファイルの保存先パスを調べます。
     * @param key FSItemKey
     * @return String
     */
    public String getSavedFilePath(FSItemKey key){
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        String fileKey = key.getPath() + "/" + key.getName() + key.getCid();
        String fileDataString = downloadHistory.getString(fileKey, null);

        String savedFilePath = null;

        if( fileDataString != null) {
            String[] fileDataArray = fileDataString.split("\\Q|\\E");

            // Field 4 holds the local path where the file was saved. The result is null when there
            // is no record.
            if(fileDataArray[4]!=null) {
                savedFilePath = fileDataArray[4];
            }
        }

        return savedFilePath;
    }

    /**
     * ダウンロード履歴をクリアします。
     */
    public void clearDownloadHistory(){
        // Only the preference history is cleared; rows in the SQLite table remain.
        // fileHasBeenDownloaded therefore still returns true for any MD5 recorded by
        // setDownloadedFile.
        SharedPreferences downloadHistory = appContext.getSharedPreferences(downloadHistoryFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor SPEditor = downloadHistory.edit();
        SPEditor.clear();
        SPEditor.commit();
    }
}
