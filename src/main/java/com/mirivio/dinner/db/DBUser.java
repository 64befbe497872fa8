/*
 * Stores the accounts known on this device in SQLite: each username with a `Utils.md5` digest of
 * username plus password, a login flag, a session id, a photo and a last-updated time. The
 * "current" user is whichever row has the newest `updated_at`. `addUser` and `update` refresh that
 * time, while `userLogin` and `userLogout` only change the login flag and session id. Every method
 * opens the writable database and closes it before returning.
 */
package com.mirivio.dinner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirivio.dinner.common.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBUser extends SQLiteOpenHelper
{
    private static final String sDB_NAME            = "db_users";
    private static final String sTABLE_USERS        = "users";
    
    public DBUser(final Context poContext) {
        super(poContext, sDB_NAME, null, 1);
    }
    
    @Override
    public void onCreate(final SQLiteDatabase poDb) {
        // `_id` is the only key. `username` is not unique at the schema level, and `addUser`
        // checks for an existing name before inserting.
        poDb.execSQL("create table if not exists " + sTABLE_USERS + " ("
                + "_id integer primary key, "
                + "username varchar, "
                + "password varchar, "
                + "logged varchar, "
                + "photo varchar, "
                + "session_id varchar, "
                + "updated_at datetime)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Adds a username, or re-saves it if it already exists. In both cases the row's `updated_at`
     * becomes now, so this user becomes the one `getLastUser` returns.
     */
    public void addUser(final String psUsername, final String psPassword) {
        final SQLiteDatabase loDb = getWritableDatabase();
        final Cursor loCursor = loDb.query(sTABLE_USERS, new String[] { "username" },
                "username = ?", new String[] { String.valueOf(psUsername) }, null, null, null);
        if (loCursor.getCount() > 0) {
            loCursor.close();
            // The database is closed before `update` runs, because `update` opens and closes the
            // database itself.
            loDb.close();
            // update
            update(psUsername, psPassword);
        } else {
            loCursor.close();
            // insert
            final Timestamp loTime = new Timestamp(System.currentTimeMillis());
            // The timestamp is written as `Timestamp.toString()` text, such as "2000-01-02
            // 03:04:05.678". That format sorts correctly as a string, which is what the
            // `updated_at desc` ordering relies on. The password column stores the digest of
            // username followed by password, not the password itself.
            loDb.execSQL("insert into " + sTABLE_USERS + " (username, password, updated_at) values ("
                    + "?,?,'" + loTime + "')", new Object[] { psUsername, Utils.md5(psUsername + psPassword) });
            loDb.close();
        }
    }

    public void removeUser(final String psUsername) {
        final SQLiteDatabase loDb = getWritableDatabase();
        loDb.execSQL("delete from " + sTABLE_USERS + " where username=?", new Object[] { psUsername });
        loDb.close();
    }

    public List<Map<String, String>> getUsers() {
        final SQLiteDatabase loDb = getWritableDatabase();
        // The "password" value in each map is the stored digest. Users are listed most recently
        // updated first.
        final Cursor loCursor = loDb.query(sTABLE_USERS, new String[] { "username", "password", "photo" },
                null, null, null, null,
                "updated_at desc");
        final List<Map<String, String>> llResult = new ArrayList<Map<String, String>>();
        while (loCursor.moveToNext()) {
            final Map<String, String> lmItem = new HashMap<String, String>();
            lmItem.put("username", loCursor.getString(0));
            lmItem.put("password", loCursor.getString(1));
            lmItem.put("photo", loCursor.getString(2));
            llResult.add(lmItem);
        }
        loCursor.close();
        loDb.close();
        return llResult;
    }

    public Map<String, String> getLastUser() {
        final SQLiteDatabase loDb = getWritableDatabase();
        // An empty selection string applies no filter. With a limit of 1, the query returns only
        // the row with the latest `updated_at`.
        final Cursor loCursor = loDb.query(sTABLE_USERS,
                new String[] { "_id", "username", "password", "logged", "photo", "session_id" },
                "", null, null, null,
                "updated_at desc", "1");
        // Stays null when the table has no users. Otherwise the map carries `_id` under the key
        // "id", the form `userLogout` expects.
        Map<String, String> lmItem = null;
        if (loCursor.moveToFirst()) {
            lmItem = new HashMap<String, String>();
            lmItem.put("id", loCursor.getString(0));
            lmItem.put("username", loCursor.getString(1));
            lmItem.put("password", loCursor.getString(2));
            lmItem.put("logged", loCursor.getString(3));
            lmItem.put("photo", loCursor.getString(4));
            lmItem.put("session_id", loCursor.getString(5));
        }
        loCursor.close();
        loDb.close();
        return lmItem;
    }

    public void userLogin(final String psUsername, final String psPassword, final String psSessionId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        // The row changes only if the username and the recomputed digest both match what is
        // stored. A wrong password updates nothing. `logged` is stored as the text "true", and
        // `updated_at` is not changed.
        loDb.execSQL("update " + sTABLE_USERS + " set logged = '" + String.valueOf(true)
                + "' , session_id=?"
                + " where username = ? and password = ?",
                new Object[] { psSessionId, psUsername, Utils.md5(psUsername + psPassword) });
        loDb.close();
    }

    public void userLogout(final String psId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        // Clears the session and sets `logged` to the text "false" for the row with this `_id`.
        // The row itself is kept.
        loDb.execSQL("update " + sTABLE_USERS + " set logged = '" + String.valueOf(false)
                + "' , session_id = NULL where _id = ?", new Object[] { psId });
        loDb.close();
    }

    public void curUserLogout() {
        // Logs out whichever user was most recently added or re-saved. This requires at least one
        // stored user, because `getLastUser` returns null for an empty table.
        final Map<String, String> loUserItem = getLastUser();
        userLogout(loUserItem.get("id"));
    }

    /**
     * Replaces the stored digest and moves `updated_at` to now for every row with this username.
     */
    private void update(final String psUsername, final String psPassword) {
        final Timestamp loTime = new Timestamp(System.currentTimeMillis());
        final SQLiteDatabase loDb = getWritableDatabase();
        loDb.execSQL("update " + sTABLE_USERS + " set updated_at = '" + loTime + "', password = ? "
                + "where username=?", new Object[] { Utils.md5(psUsername + psPassword), psUsername });
        loDb.close();
    }
}
