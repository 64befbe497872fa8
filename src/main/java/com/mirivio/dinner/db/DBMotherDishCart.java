/*
 * Keeps a local SQLite cart of dishes grouped by shop, in two tables: `cart_shops` lists shop ids,
 * and `cart_dishes` holds each dish id with its owning shop and quantity. `increaseDish` registers
 * the shop before adding the dish. `decreaseDish` removes the shop once it has no dishes left, and
 * `deleteShop` removes both levels together. Every method opens the writable database and closes
 * it, along with its cursors, before returning.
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

public class DBMotherDishCart extends SQLiteOpenHelper
{
    private static final String sDB_NAME            = "db_mother_dish_carts";
    private static final String sTABLE_SHOPS        = "cart_shops";
    private static final String sTABLE_DISHES       = "cart_dishes";

    public DBMotherDishCart(final Context poContext) {
        super(poContext, sDB_NAME, null, 1);
    }

    /**
     * Neither table has a key. Uniqueness of shop ids and dish ids depends entirely on the lookups
     * in `increaseDish`.
     */
    @Override
    public void onCreate(final SQLiteDatabase poDb) {
        poDb.execSQL("create table if not exists " + sTABLE_SHOPS + " (id integer)");
        poDb.execSQL("create table if not exists " + sTABLE_DISHES + " (id integer, shop_id integer, count integer)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public void increaseDish(final String psShopId, final String psDishId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        Cursor loCursor = loDb.query(sTABLE_SHOPS, new String[] { "id" },
                "id = ?", new String[] { psShopId }, null, null, null);
        // Registers the shop the first time any of its dishes is added. Later calls find the row
        // and skip the insert.
        if (loCursor.getCount() == 0) {
            loDb.execSQL("insert into " + sTABLE_SHOPS + " (id) "
                    + "values (?)", new Object[] { psShopId });
        }
        loCursor.close();
        // The dish is matched by id alone, not by shop. If a dish id already exists under another
        // shop, its count rises and its original `shop_id` is kept.
        loCursor = loDb.query(sTABLE_DISHES, new String[] { "count" },
                "id = ?", new String[] { psDishId }, null, null, null);
        if (loCursor.getCount() == 0) {
            loDb.execSQL("insert into " + sTABLE_DISHES + " (id, shop_id, count) "
                    + "values (?,?,1)", new Object[] { psDishId, psShopId });
        } else {
            loCursor.moveToFirst();
            final int liCount = loCursor.getInt(0) + 1;
            loDb.execSQL("update " + sTABLE_DISHES + " set count = " + liCount + " where id = ?",
                    new Object[] { psDishId });
        }
        loCursor.close();
        loDb.close();
    }

    public void decreaseDish(final String psShopId, final String psDishId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        Cursor loCursor = loDb.query(sTABLE_DISHES, new String[] { "count" },
                "id = ?", new String[] { psDishId }, null, null, null);
        if (loCursor.getCount() > 0) {
            loCursor.moveToFirst();
            int liCount = loCursor.getInt(0) - 1;
            // A count that drops to 0 deletes the dish row. For example, quantity 1 minus 1 gives
            // 0 and the row is deleted, while quantity 3 becomes 2.
            if (liCount <= 0) {
                loDb.execSQL("delete from " + sTABLE_DISHES + " where id = ?", new Object[] { psDishId });
            } else {
                loDb.execSQL("update " + sTABLE_DISHES + " set count = " + liCount + " where id = ?",
                        new Object[] { psDishId });
            }
        }
        loCursor.close();
        // After the dish step, checks whether `psShopId` still owns any dish rows. If it owns
        // none, the shop entry is deleted, so the shop list only names shops with something in the
        // cart.
        loCursor = loDb.query(sTABLE_DISHES, new String[] { "id" },
                "shop_id = ?", new String[] { psShopId }, null, null, null);
        if (loCursor.getCount() == 0) {
            loDb.execSQL("delete from " + sTABLE_SHOPS + " where id = ?", new Object[] { psShopId });
        }
        loCursor.close();
        loDb.close();
    }

    public List<Map<String, String>> getDishes(final String psShopId)
    {
        final SQLiteDatabase loDb = getWritableDatabase();
        final List<Map<String, String>> llDishes = new ArrayList<Map<String,String>>();
        // Returns only this shop's dishes, in no declared order, with id and count as strings. An
        // unknown shop yields an empty list.
        final Cursor loCursor = loDb.query(sTABLE_DISHES, new String[] { "id, count" },
                "shop_id = ?", new String[] { psShopId }, null, null, null);
        while (loCursor.moveToNext()) {
            final Map<String, String> lmItem = new HashMap<String, String>();
            lmItem.put("id", loCursor.getString(0));
            lmItem.put("count", loCursor.getString(1));
            llDishes.add(lmItem);
        }
        loCursor.close();
        loDb.close();
        return llDishes;
    }

    public void deleteShop(final String psShopId) {
        final SQLiteDatabase loDb = getWritableDatabase();
        // Dish rows are removed before the shop row, so that no dish is left pointing at a shop
        // that is no longer listed.
        loDb.execSQL("delete from " + sTABLE_DISHES + " where shop_id = ?", new Object[] { psShopId });
        loDb.execSQL("delete from " + sTABLE_SHOPS + " where id = ?", new Object[] { psShopId });
        loDb.close();
    }
}
