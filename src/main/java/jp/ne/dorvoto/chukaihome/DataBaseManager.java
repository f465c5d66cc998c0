/*
 * Keeps shortcut records in one SQLite table, ShortCut, which is created when the database file is
 * first opened. openDatabase must run before UpdateShortCut, which writes through the held
 * writable handle.
 */
package jp.ne.dorvoto.chukaihome;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ショートカットを保存するデータベース。
 */
public class DataBaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "chukaihome.db";
    private static final int DB_VERSION = 1;

    private SQLiteDatabase db;

    public DataBaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters to readers that fetch by index: 0 _id, 1 package, 2 app name, 3
        // activity, 4 icon bytes, 5 flag.
        db.execSQL("CREATE TABLE ShortCut (_id INTEGER PRIMARY KEY, PackageName TEXT, AppliName TEXT,"
                + " ActivityName TEXT, PackageIcon BLOB, Flag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openDatabase() {
        db = getWritableDatabase();
    }

    /**
     * ショートカットを保存します。未登録の番号なら追加し、登録済みなら置き換えます。
     *
     * @param cv 保存する値
     * @param id ショートカットの番号（_id）
     */
    public void UpdateShortCut(ContentValues cv, String id) {
        cv.put("_id", id);
        // SQLite REPLACE drops any row with the same _id before inserting, so each id keeps a
        // single row.
        db.replace("ShortCut", null, cv);
    }
}
