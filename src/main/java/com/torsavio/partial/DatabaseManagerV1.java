package com.torsavio.partial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.cloud.Tools;

import java.util.ArrayList;

/**
 * The previous device store: one SQLite table of devices in the app's databases. It is only
 * read, once, when there is no device info file yet.
 */
public class DatabaseManagerV1 extends SQLiteOpenHelper {
    private static final String DB_NAME = "device.db";
    public static final String TABLE_DEVICE = "device";
    private static final int DB_VERSION = 1;
    private final Context _Context;

    public DatabaseManagerV1(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        _Context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dev_uid TEXT NOT NULL, dev_nickname TEXT, view_acc TEXT, view_pwd TEXT, channel INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored devices in the order they were added; empty when the store is empty or unreadable. */
    ArrayList<DeviceInfo> ReadDevices() {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        // A phone that never had the previous store gets no empty one made here.
        if (!_Context.getDatabasePath(DB_NAME).exists())
            return devices;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE_DEVICE, new String[] { "dev_uid", "dev_nickname", "view_acc", "view_pwd", "channel" },
                    null, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    String uid = c.getString(0);
                    if (uid == null || uid.length() == 0)
                        continue;
                    DeviceInfo info = new DeviceInfo(0, uid, c.isNull(1) ? uid : c.getString(1), uid,
                            c.isNull(2) ? "admin" : c.getString(2), c.isNull(3) ? "" : c.getString(3), "", 180, 6, c.getInt(4), null);
                    devices.add(info);
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        } finally {
            close();
        }
        return devices;
    }
}
