/*
 * Keeps a local SQLite shopping cart that maps each goods id to a quantity, in a single `goods`
 * table with no key. Every public method opens the writable database, runs its query or statement,
 * then closes any cursor and the database before returning. No connection is held between calls.
 * Read-then-write methods such as `increaseGoods` and `decreaseGoods` are what keep at most one
 * row per id.
 */
package com.mirivio.dinner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBCoinGoodsCart extends SQLiteOpenHelper
{
    /**
     * Database file name passed to `SQLiteOpenHelper`. Together with schema version 1 in the
     * constructor, it decides whether `onCreate` runs.
     */
    private static final String sDB_NAME            = "db_coin_goods_carts";
    private static final String sTABLE_GOODS        = "goods";

    public DBCoinGoodsCart(final Context poContext) {
        super(poContext, sDB_NAME, null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase poDb) {
        // The table has no primary key or unique constraint on `id`, so duplicate rows are
        // prevented only by the lookup in `increaseGoods`.
        poDb.execSQL("create table if not exists " + sTABLE_GOODS + " (id integer, count integer)");
    }

    /**
     * Schema version is fixed at 1. Changing the table needs a version bump plus migration code
     * here, because `onCreate` does not run again on an existing database.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public void increaseGoods(final String psGoodsId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        final Cursor loCursor = loDb.query(sTABLE_GOODS, new String[] { "count" },
                "id = ?", new String[] { psGoodsId }, null, null, null);
        // No row for this id yet, so the item starts at quantity 1. Otherwise the stored count
        // goes up by one, for example 2 becomes 3.
        if (loCursor.getCount() == 0) {
            loDb.execSQL("insert into " + sTABLE_GOODS + " (id, count) "
                    + "values (?,1)", new Object[] { psGoodsId });
        } else {
            loCursor.moveToFirst();
            final int liCount = loCursor.getInt(0) + 1;
            loDb.execSQL("update " + sTABLE_GOODS + " set count = " + liCount + " where id = ?",
                    new Object[] { psGoodsId });
        }
        loCursor.close();
        loDb.close();
    }

    public void decreaseGoods(final String psGoodsId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        final Cursor loCursor = loDb.query(sTABLE_GOODS, new String[] { "count" },
                "id = ?", new String[] { psGoodsId }, null, null, null);
        if (loCursor.getCount() > 0) {
            loCursor.moveToFirst();
            int liCount = loCursor.getInt(0) - 1;
            // Reaching zero removes the row instead of storing 0. A count of 1 becomes 0, and the
            // row is deleted. An id with no row is left untouched.
            if (liCount <= 0) {
                loDb.execSQL("delete from " + sTABLE_GOODS + " where id = ?", new Object[] { psGoodsId });
            } else {
                loDb.execSQL("update " + sTABLE_GOODS + " set count = " + liCount + " where id = ?",
                        new Object[] { psGoodsId });
            }
        }
        loCursor.close();
        loDb.close();
    }
    
    public void setGoodsCount(final String psGoodsId, final int piCount) {
        final SQLiteDatabase loDb = getWritableDatabase();
        // This only updates an existing row. For an id that is not in the cart, nothing is
        // inserted and the count stays absent.
        loDb.execSQL("update " + sTABLE_GOODS + " set count = " + piCount
                + " where id = ?", new Object[] { psGoodsId });
        loDb.close();
    }

    public int getGoodsCount(final String psGoodsId) {
        int liCount = 0;
        final SQLiteDatabase loDb = getWritableDatabase();
        final Cursor loCursor = loDb.query(sTABLE_GOODS, new String[] { "count" },
                "id = ?", new String[] { psGoodsId }, null, null, null);
        // An id that is not in the cart reports 0, the same value the cart would hold after its
        // last unit was removed.
        if (loCursor.getCount() > 0) {
            loCursor.moveToFirst();
            liCount = loCursor.getInt(0);
        }
        loCursor.close();
        loDb.close();
        return liCount;
    }

    public void deleteGoods(final String psGoodsId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        loDb.execSQL("delete from " + sTABLE_GOODS + " where id = ?", new Object[] { psGoodsId });
        loDb.close();
    }

    public void clear() {
        final SQLiteDatabase loDb = getWritableDatabase();
        loDb.execSQL("delete from " + sTABLE_GOODS);
        loDb.close();
    }

    public int getGoodsCount()
    {
        int liCount = 0;
        final SQLiteDatabase loDb = getWritableDatabase();
        // Sums the quantities over all rows. For example, rows (5,2) and (9,3) give 5. An
        // aggregate query always yields exactly one row, so the count check below passes even when
        // the table is empty, where the sum is NULL.
        final Cursor loCursor = loDb.query(sTABLE_GOODS, new String[] { "sum(count)" }, null, null, null, null, null);
        if (loCursor.getCount() > 0) {
            loCursor.moveToFirst();
            liCount = loCursor.getInt(0);
        }
        loCursor.close();
        loDb.close();
        return liCount;
    }

    public List<Map<String, String>> getGoods()
    {
        final SQLiteDatabase loDb = getWritableDatabase();
        final List<Map<String, String>> llGoods = new ArrayList<Map<String,String>>();
        // The single projection string "id, count" is inserted into the SELECT as written, giving
        // two columns read by index 0 and 1. Rows come back with the highest id first, and both
        // values are returned as strings.
        final Cursor loCursor = loDb.query(sTABLE_GOODS, new String[] { "id, count" },
                null, null, null, null, "id desc");
        while (loCursor.moveToNext()) {
            final Map<String, String> lmItem = new HashMap<String, String>();
            lmItem.put("id", loCursor.getString(0));
            lmItem.put("count", loCursor.getString(1));
            llGoods.add(lmItem);
        }
        loCursor.close();
        loDb.close();
        return llGoods;
    }
}
