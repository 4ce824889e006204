package com.dorsavia.passenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the bookings: one row per booking id holding the booking's JSON.
 */
public class BookingDatabase extends SQLiteOpenHelper {

    private static BookingDatabase instance;

    private BookingDatabase(Context context) {
        super(context, "bookings.db", null, 1);
    }

    /** The key is the storage key of the caller; the rows are kept as plain JSON. */
    public static synchronized BookingDatabase getInstance(Context context, String key) {
        if (instance == null) {
            instance = new BookingDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookings (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts or replaces the booking; false when it has no id or the write fails. */
    public boolean save(Booking booking) {
        if (booking == null || booking.getId() == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("json", booking.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString());
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("bookings", values, "id = ?", new String[]{booking.getId()}) > 0) {
            return true;
        }
        values.put("id", booking.getId());
        return db.insert("bookings", null, values) != -1;
    }

    /** Deletes every stored booking. */
    public void deleteAll() {
        getWritableDatabase().delete("bookings", null, null);
    }

    public Booking load(String id) {
        Cursor c = getReadableDatabase().query("bookings", new String[]{"json"}, "id = ?", new String[]{id},
                null, null, null);
        try {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /** Newest first: the highest numeric id, then the latest stored. */
    public List<Booking> getAll() {
        List<Booking> bookings = new ArrayList<Booking>();
        Cursor c = getReadableDatabase().query("bookings", new String[]{"json"}, null, null, null, null,
                "CAST(id AS INTEGER) DESC, rowid DESC");
        try {
            while (c.moveToNext()) {
                Booking booking = parse(c.getString(0));
                if (booking != null) {
                    bookings.add(booking);
                }
            }
        } finally {
            c.close();
        }
        return bookings;
    }

    /** Applies a server booking to the stored one, or stores it as new; false for null or no id. */
    public boolean updateBooking(JSONObject json) {
        String id = JsonUtils.getString(json, "pk");
        if (id == null) {
            return false;
        }
        Booking booking = load(id);
        if (booking == null) {
            booking = Booking.fromJson(json);
        } else {
            booking.applyUpdate(json, System.currentTimeMillis());
        }
        return save(booking);
    }

    private static Booking parse(String json) {
        try {
            return Booking.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            utilslib.Logger.error("stored booking unreadable: " + e);
            return null;
        }
    }
}
