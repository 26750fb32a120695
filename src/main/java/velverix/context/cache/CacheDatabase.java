package velverix.context.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import velverix.context.util.AppLog;

/**
 * The SDK's SQLite cache: one table, "cached_api_calls", whose rows are told apart by name (an
 * EventTable constant's name). The "lastused" column holds the row's api type.
 */
public class CacheDatabase extends SQLiteOpenHelper {

    public enum EventTable {
        ECachedApiCallsTbl, ELocationCachedTbl, EEventsFrequentTbl, EGeoFrequentTbl, EUserProfileTbl,
        EInterestFrequentTbl
    }

    private static final String DB_NAME = "velverix_cache.db";
    /**
     * Raising this drops the table in onUpgrade, losing every queued event and cached row.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "cached_api_calls";

    private static CacheDatabase instance = null;
    private static boolean debug = false;
    private final Context appContext;

    private CacheDatabase(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * Rebuilt when the application context differs from the one held.
     */
    public static synchronized CacheDatabase getInstance(Context context) {
        // Keyed on the application context, falling back to the given one when there is none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new CacheDatabase(app);
        }
        return instance;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name tells the row kinds apart; lastused holds the api type, not a time.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "timestamp INTEGER, data TEXT, extra TEXT, urltype INTEGER, lastused INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores the row and returns its new id (also set on the bean), -1 on failure.
     */
    public synchronized long insert(CachedApiCall call) {
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("name", call.getName());
            values.put("timestamp", call.getTimestamp());
            values.put("data", call.getData());
            // A null extra is stored as "", matching the bean's default.
            values.put("extra", call.getExtra() == null ? "" : call.getExtra());
            values.put("urltype", call.getUrlType());
            values.put("lastused", call.getApiType());
            id = getWritableDatabase().insert(TABLE, null, values);
            // The id is -1 when SQLite rejected the row.
            call.setId(id);
            if (debug) AppLog.log("CacheDatabase : insert " + call.getName() + " -> " + id);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return id;
    }

    /**
     * The table's rows with timestamp >= since and, when extra is not empty, that extra; oldest
     * first.
     */
    public List<CachedApiCall> query(EventTable table, long since, String extra) {
        // timestamp has INTEGER affinity, so the bound text of since is compared as a number.
        String where = "name = ? AND timestamp >= ?";
        String[] args;
        // A null or empty extra means no filter on extra at all.
        if (extra != null && extra.length() > 0) {
            where += " AND extra = ?";
            // name() equals toString() for these constants, so rows named either way match.
            args = new String[]{table.name(), String.valueOf(since), extra};
        } else {
            args = new String[]{table.name(), String.valueOf(since)};
        }
        return query(where, args, "id ASC");
    }

    public synchronized List<CachedApiCall> query(String where, String[] args, String orderBy) {
        List<CachedApiCall> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                CachedApiCall call = new CachedApiCall();
                call.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                call.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                call.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                call.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                call.setExtra(cursor.getString(cursor.getColumnIndexOrThrow("extra")));
                call.setUrlType(cursor.getInt(cursor.getColumnIndexOrThrow("urltype")));
                call.setApiType(cursor.getInt(cursor.getColumnIndexOrThrow("lastused")));
                rows.add(call);
            }
            if (debug) AppLog.log("CacheDatabase : query " + where + " -> " + rows.size());
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // Never null: a failure yields the rows read so far, possibly none.
        return rows;
    }

    public synchronized int delete(String where, String[] args) {
        int count = 0;
        try {
            // Returns 0 on failure, the same as when nothing matched.
            count = getWritableDatabase().delete(TABLE, where, args);
            if (debug) AppLog.log("CacheDatabase : delete " + where + " -> " + count);
        } catch (Exception ex) {
            AppLog.log("Exception : " + ex.getLocalizedMessage());
        }
        return count;
    }
}
