/*
 * Keeps two SQLite tables behind static methods: a set of downloaded-file keys and a capped
 * notification history. init creates the single shared DatabaseHandler once, and the other public
 * methods return false, null, an empty list or do nothing while it is still null. Download checks
 * and inserts use the key from MediaItem.getMD5(). Notifications are trimmed to the newest 14
 * before each insert and are read back newest first. A one-time migration copies keys from an
 * older database file into the download table and then deletes that file and its journal.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.model.Notification;

public class HistoryManager {

    /* データベース組み込みファイル名 */
    private static final String DATABASE_NAME = "FA_DATABASE.db";
    private static final String TABLE_DOWNLOAD_HISTORY = "FA_DOWNLOAD_HISTORY";
    private static final String TABLE_NOTIFICATION_HISTORY = "FA_NOTIFICATION_HISTORY";

    /* データベースバージョン（データベース構成が変化したときはこの値を変化させる） */
    private static final int DATABASE_VERSION = 3;
    // 通知履歴テーブルを追加したバージョン
    private static final int DATABASE_4_3_1_VERSION = 2;
    // 'MESSAGE_TITLE' カラムを追加したバージョン
    private static final int DATABASE_4_3_1_TITLE_VERSION = 3;

    /* カラムID定義 */
    /* ダウンロードファイル */
    private static final String COLUMN_DH_KEY_ID = "HASH_LOG";
    /* 通知履歴 */
    private static final String COLUMN_NH_ID = "ID";
    private static final String COLUMN_NH_DATE = "DATE";
    private static final String COLUMN_NH_MESSAGE_CONTENT = "MESSAGE_CONTENT";
    /* 通知タイトル */
    private static final String COLUMN_NH_MESSAGE_TITLE = "MESSAGE_TITLE";

    /* 旧データベースデータ用定数など */
    private static final String OLD_DATABASE_NAME = "sqlite_flashair.db";
    private static final String OLD_DATABASE_NAME_JOURNAL = "sqlite_flashair.db-journal";
    private static final String OLD_TABLE = "flashair_history";
    private static final String OLD_KEY_ID = "id";

    private static final String TAG = HistoryManager.class.getSimpleName();

    /**
     * Shared by all static methods and stays null until init runs. It is not closed here, so each
     * getWritableDatabase call reuses the helper's cached connection.
     */
    private static DatabaseHandler mHelper;

    /**
     * 初期化
     */
    static public void init(Application app) {
        // Repeated calls keep the first helper, so an Application passed later is ignored.
        if (mHelper == null) {
            /* ヘルパー初期化（アプリケーション起動中は一回だけ初期化する） */
            mHelper = new DatabaseHandler(app);
        }
    }

    /**
     * mediaがダウンロード済みかどうかを検索する。
     *
     * @param media ダウンロード済みかどうか確認するメディアアイテム
     * @return true:ダウンロード済み, false:未ダウンロード
     */
    static public boolean fileHasBeenDownloaded(MediaItem media) {
        if (mHelper == null) {
            return false;
        }

        // A null key counts as not downloaded. Unlike in setDownloadedFile, an empty string is
        // still queried.
        String key = media.getMD5();
        if (key == null) {
            return false;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        // getWritableDatabase opens the file and runs onCreate or onUpgrade on first use, so even
        // this lookup may create or upgrade the tables.
        db = mHelper.getWritableDatabase();
        if (db == null) {
            return false;
        }

        c = db.query(
                TABLE_DOWNLOAD_HISTORY, new String[]{COLUMN_DH_KEY_ID},
                COLUMN_DH_KEY_ID + "=?",
                new String[]{key}, null, null, COLUMN_DH_KEY_ID + " desc");
        // HASH_LOG is the primary key, so the count is 0 or 1, and any match means the file was
        // downloaded.
        if (c.getCount() > 0) {
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    /**
     * ダウンロード履歴を更新する。
     *
     * @param media 更新するメディアアイテム
     */
    static public void setDownloadedFile(MediaItem media) {
        if (media == null) {
            return;
        }

        // Null media and null or empty keys are skipped, so this method never stores an empty key.
        String key = media.getMD5();
        if (key == null || key.equals("")) {
            return;
        }

        SQLiteDatabase db = null;
        Cursor c = null;

        if (mHelper == null) {
            return;
        }
        db = mHelper.getWritableDatabase();
        if (db == null) {
            return;
        }

        c = db.query(
                TABLE_DOWNLOAD_HISTORY, new String[]{COLUMN_DH_KEY_ID},
                COLUMN_DH_KEY_ID + "=?",
                new String[]{key}, null, null, COLUMN_DH_KEY_ID + " desc");
        // Inserts only when the key is absent, so repeated calls for the same media leave a single
        // row.
        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();

            values.put(COLUMN_DH_KEY_ID, key);
            db.insert(TABLE_DOWNLOAD_HISTORY, null, values);
        }

        c.close();
    }

    /**
     * 通知履歴情報を追加する。
     *
     * @param notification 追加するNotification
     */
    static public void addNotification(Notification notification) {
        // Null notifications and calls made before init are ignored.
        if (notification == null || mHelper == null) return;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db == null) return;

        //　古い履歴を消す
        filterAndDeleteOldNotification();

        // Trimming runs before the insert, so the table can hold 15 rows afterwards: with 20 rows,
        // 6 are deleted, 14 remain, and this row makes 15. ID is left out so that AUTOINCREMENT
        // assigns it.
        ContentValues values = new ContentValues();
        // The date goes into the TIMESTAMP column and is read back with getLong. All three columns
        // are NOT NULL, so a null value gets the row rejected.
        values.put(COLUMN_NH_DATE, notification.getDate());
        values.put(COLUMN_NH_MESSAGE_CONTENT, notification.getMessageContent());
        values.put(COLUMN_NH_MESSAGE_TITLE, notification.getMessageTitle());
        db.insert(TABLE_NOTIFICATION_HISTORY, null, values);
    }

    /**
     * Both %d slots take the same limit. The count guard skips deletion when the table holds no
     * more than the limit, and the NOT IN subquery keeps the newest rows by DATE and deletes every
     * other row.
     */
    private static final String SQL_COMMAND_DELETE_NOTIFICATION = "DELETE FROM FA_NOTIFICATION_HISTORY WHERE (SELECT COUNT (*) FROM FA_NOTIFICATION_HISTORY) > %d AND ID NOT IN (SELECT ID FROM FA_NOTIFICATION_HISTORY ORDER BY DATE DESC LIMIT %d)";

    /**
     * 最新14個を超えた古いNotificationを消す
     */
    private static void filterAndDeleteOldNotification() {
        // The cap is fixed at 14. Locale.ENGLISH keeps the formatted digits ASCII whatever the
        // device locale.
        int limit = 14;
        String delete = String.format(Locale.ENGLISH, SQL_COMMAND_DELETE_NOTIFICATION, limit, limit);
        if (mHelper == null) return;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db == null) return;
        //　SQLコマンド文を実行
        db.execSQL(delete);
    }

    /**
     * 通知履歴情報を全部取得する
     *
     * @return 通知履歴リスト
     */
    static public List<Notification> getNotificationList() {
        // Returns an empty list, never null, when init has not run or the table is empty.
        List<Notification> list = new ArrayList<>();
        if (mHelper == null) return list;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db == null) return list;

        // Every stored row is returned, newest first by DATE.
        String select = "select * from FA_NOTIFICATION_HISTORY order by DATE desc ";
        Cursor cursor = db.rawQuery(select, null);

        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name, so the column order of SELECT * does not matter.
                int idIndex = cursor.getColumnIndex(COLUMN_NH_ID);
                int id = cursor.getInt(idIndex);
                int dateIndex = cursor.getColumnIndex(COLUMN_NH_DATE);
                long date = cursor.getLong(dateIndex);
                int contentIndex = cursor.getColumnIndex(COLUMN_NH_MESSAGE_CONTENT);
                String content = cursor.getString(contentIndex);
                int titleIndex = cursor.getColumnIndex(COLUMN_NH_MESSAGE_TITLE);
                String title = cursor.getString(titleIndex);
                list.add(new Notification(id, date, content, title));

            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * 旧バージョンのデータベースファイルを取得する
     *
     * @param context コンテキスト
     * @return データベースファイル
     */
    static public File getOldDataBaseFile(Context context) {

        /* 旧データベースデータがあるかどうかを判断する。あれば返す */
        File file = context.getDatabasePath(HistoryManager.OLD_DATABASE_NAME);

        // Returns the file only when it exists, so null tells the caller there is nothing to
        // migrate.
        if ((file != null) && file.exists()) {
            return file;
        }

        return null;
    }

    /**
     * 旧データベースデータを移行する。
     *
     * @param file データベースファイル
     * @return true:データベースの移行に成功, false:移行失敗
     */
    static public boolean migrateDatabase(Context context, File file) {

        // init must run first. Otherwise migrateToNewDatabase returns without writing, and the old
        // file is still deleted below.
        if (context == null || file == null || !file.exists()) {
            return false;
        }

        /* データベースファイル読み込み */
        SQLiteDatabase oldDB;

        try {
            // Opened read-only. If the open fails, false is returned and the old file stays in
            // place for a later attempt.
            oldDB = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException err) {
            return false;
        }
        if (oldDB == null) {
            return false;
        }

        List<String> list = readDataFromOldDB(oldDB);
        if (list.size() > 0) {
            /* 新データベースへマイグレーション */
            migrateToNewDatabase(list);
        }

        /* 旧データベースファイルを削除する */
        file.delete();

        // The journal next to the old file is deleted as well. Neither delete result is checked,
        // so true is returned once the data has been read.
        File fileForJournal = context.getDatabasePath(HistoryManager.OLD_DATABASE_NAME_JOURNAL);
        if (fileForJournal.exists()) {
            fileForJournal.delete();
        }

        return true;
    }

    /**
     * 旧データベースのデータをList<String>に保存する。
     *
     * @param oldDB 旧データベースファイル
     * @return　List<String>に移行したデータ
     */
    static private List<String> readDataFromOldDB(SQLiteDatabase oldDB) {

        // Collects the id column of every row in the old table. It closes both the cursor and
        // oldDB, so the caller must not use oldDB afterwards.
        List<String> result = new ArrayList<String>();

        // 読み込み処理
        if (oldDB == null) {
            return result;
        }
        String sql = "select " + OLD_KEY_ID + " from " + OLD_TABLE;

        Cursor cursor = oldDB.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(OLD_KEY_ID);
                result.add(cursor.getString(columnIndex));
            } while (cursor.moveToNext());
        }

        cursor.close();
        oldDB.close();

        return result;
    }

    /**
     * List<String>に読み込んだデータを新データベースに流し込む。
     *
     * @param dataList 読み込んだデータ
     */
    static private void migrateToNewDatabase(List<String> dataList) {

        if (mHelper == null || dataList.size() == 0) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // All keys are committed together in one transaction.
        db.beginTransaction();

        // INSERT OR REPLACE lets a key that is already in the table, or repeated in the old data,
        // overwrite the row instead of failing the primary-key constraint.
        String sql = "INSERT OR REPLACE INTO " + TABLE_DOWNLOAD_HISTORY
                + " (" + COLUMN_DH_KEY_ID + ") "
                + "VALUES ( ?)";

        // One compiled statement is reused for each key, and clearBindings resets its single
        // parameter before the next bind.
        SQLiteStatement statement = db.compileStatement(sql);

        for (String data : dataList) {
            statement.bindString(1, data);
            statement.execute();
            statement.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * DatabaseHandler<br/>
     * データベース操作ヘルパークラス
     */
    static private class DatabaseHandler extends SQLiteOpenHelper {

        /**
         * Opens FA_DATABASE.db at version 3. SQLiteOpenHelper compares this with the stored
         * version to decide between onCreate and onUpgrade.
         */
        private DatabaseHandler(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs on a fresh database and, through onUpgrade, on databases older than version 2. In
         * that second case IF NOT EXISTS keeps the existing download table and its rows.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            /* ダウンロード済みファイル情報テーブルの作成 */
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_HISTORY
                    + " (" + COLUMN_DH_KEY_ID + " TEXT PRIMARY KEY)";
            db.execSQL(sql);
            /* 通知履歴情報テーブルの作成 */
            sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION_HISTORY
                    + " (" + COLUMN_NH_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_NH_DATE + " TIMESTAMP NOT NULL, "
                    + COLUMN_NH_MESSAGE_CONTENT + " TEXT NOT NULL, "
                    + COLUMN_NH_MESSAGE_TITLE + " TEXT NOT NULL)";
            db.execSQL(sql);
        }

        /**
         * SQLite needs a default to add a NOT NULL column to a table that may already hold rows,
         * so existing notifications get an empty title.
         */
        private static final String SQL_COMMAND_ADD_TITLE_FIELD_TO_FA_NOTIFICATION_HISTORY = "ALTER TABLE FA_NOTIFICATION_HISTORY ADD COLUMN MESSAGE_TITLE TEXT NOT NULL DEFAULT '' ";

        /* データベースのアップグレード（バージョンが上げられた場合の更新処理） */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 1, onCreate adds the notification table with its title column already
            // in place. From version 2, only the title column is added. A failing ALTER, for
            // example when the column already exists, is logged and the upgrade continues.
            if (oldVersion < DATABASE_4_3_1_VERSION) {
                onCreate(db);
            } else if (oldVersion < newVersion) {
                try {
                    // 通知履歴テーブルに'MESSAGE_TITLE'カラムを追加
                    db.execSQL(SQL_COMMAND_ADD_TITLE_FIELD_TO_FA_NOTIFICATION_HISTORY);
                } catch (SQLException e) {
                    Logger.d(TAG, e.toString());
                }

            }
        }
    }

}
