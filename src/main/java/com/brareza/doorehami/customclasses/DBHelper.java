/*
 * Keeps the app's local SQLite store of pages, numbered info rows and messages, built on
 * SQLiteOpenHelper so the helper creates the three tables on first open and drops and recreates
 * them when the version resource rises. Pages are written with insertPage/updatePage and read back
 * as StickyPageItem lists sorted by page_order. Info rows are looked up by numeric id and give
 * their value column. Messages are filtered and purged against the value stored in info row 10.
 * checkDataBase reads DB_PATH, which only the constructor sets, so a DBHelper must exist before it
 * is called.
 */
package com.brareza.doorehami.customclasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brareza.doorehami.R;
import com.brareza.doorehami.items.MessageItem;
import com.brareza.doorehami.items.StickyPageItem;

import java.util.ArrayList;
import java.util.Collections;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Static and shared by every instance; null until the first constructor runs, and each later
     * constructor rewrites it with the same package-derived folder.
     */
    public static String DB_PATH;
    public static String DB_NAME = "site.db";

    public static final String PAGES_TABLE_NAME = "kcms_pages";
    public static final String PAGE_ID = "page_id";
    public static final String PAGE_IMAGE = "page_image";
    public static final String PAGE_MODULE = "page_module";
    public static final String PAGE_ORDER = "page_order";
    public static final String PAGE_PARENT = "page_parent";
    public static final String PAGE_TITLE = "page_title";
    public static final String PAGE_MENUTITLE = "page_menutitle";

    public static final String INFO_TABLE_NAME = "kcms_info";
    public static final String INFO_ID = "id";

    public static final String Message_Center_Table = "kcms_message";

    public DBHelper(Context context) {
        // The schema version comes from the R.integer.db_version resource, so raising that value
        // makes the next open run onUpgrade.
        super(context, DB_NAME, null, context.getResources().getInteger(R.integer.db_version));
        String packageName = context.getPackageName();
        // Folder where this package's databases live, e.g.
        // //data//data//com.brareza.doorehami//databases//; repeated slashes in a path act like
        // single ones.
        DB_PATH = String.format("//data//data//%s//databases//", packageName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GC.monitorLog("OnCreate Database!!!");
        // page_id is the primary key, so a second insert with the same id is rejected; page_parent
        // is text, which is why getPages binds the parent id as a string.
        db.execSQL("create table " + PAGES_TABLE_NAME + " (" + PAGE_ID + " integer primary key, page_image text,page_module text,page_order integer, page_parent text, page_title text, page_menutitle text)");
        // getInfoData and getInfoDataInUpdateDB read the value with getString(2), which relies on
        // this column order of id, name, value.
        db.execSQL("create table " + INFO_TABLE_NAME + " (" + INFO_ID + " integer primary key, name text, value text)");
        // No key or unique column, so the same message_id can be stored more than once.
        db.execSQL("create table " + Message_Center_Table + " (message_id text, title string, message text, image text, notification_url text, expire_date integer)");
    }

    public boolean checkDataBase() {
        GC.monitorLog("Check Database!!");
        SQLiteDatabase checkDb = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            // Opens the file directly and read-only, outside the helper; a missing file makes
            // openDatabase throw an SQLiteException, caught below, which leaves checkDb null and
            // the result false.
            checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

            if (checkDb != null) {
                try {
                    // info row 21 holds the stored database version
                    int res = Integer.parseInt(getInfoData(21));
                    // getInfoData and getVersion go through the helper's own connection, not
                    // checkDb. Example: row 21 holding "4" while getVersion() gives 5 returns
                    // false; a row that is absent or not a number makes parseInt throw, and the
                    // catch also returns false.
                    if (res != getVersion()) {
                        GC.monitorLog("Version Updates");
                        checkDb.close();
                        return false;
                    }
                } catch (Exception e) {
                    checkDb.close();
                    return false;
                }
            }
        } catch (SQLException e) {
            Log.e(getClass().toString(), "Error while checking db");
        }
        //Android does not like resource leaks, everything should be closed
        if (checkDb != null) {
            checkDb.close();
        }
        // True only when the file opened and the stored version matched.
        return checkDb != null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GC.monitorLog("oldVersion: " + oldVersion + ", newVersion:" + newVersion);
        // Only an increase in version drops data; an equal version never reaches this method.
        if (newVersion > oldVersion) {

            // keep the essential info values before the tables are dropped
            GC.minFields = new GC.minimumFields(getInfoDataInUpdateDB(db, 9), getInfoDataInUpdateDB(db, 11), getInfoDataInUpdateDB(db, 12), getInfoDataInUpdateDB(db, 14), getInfoDataInUpdateDB(db, 15));

            // The info values above must be read before this drop removes them, and they are read
            // through the db passed in, because the helper is still opening and cannot be reopened
            // from inside onUpgrade.
            db.execSQL("DROP TABLE IF EXISTS " + INFO_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PAGES_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + Message_Center_Table);
            // Recreates empty tables, so every page, info row and message is lost on upgrade apart
            // from the values copied into GC.minFields.
            onCreate(db);

            // Tells other code that an upgrade wiped the tables during this open.
            GC.databaseUpdateStatus = true;
        }
    }

    /**
     * Returns true whatever insert reports; a duplicate page_id makes insert return -1 without
     * throwing, so the old row stays and the caller is not told.
     */
    public boolean insertPage(Integer page_id, String page_image, String page_module, Integer page_order, String page_parent, String page_title, String page_menutitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAGE_ID, page_id);
        contentValues.put(PAGE_IMAGE, page_image);
        contentValues.put(PAGE_MODULE, page_module);
        contentValues.put(PAGE_ORDER, page_order);
        contentValues.put(PAGE_PARENT, page_parent);
        contentValues.put(PAGE_TITLE, page_title);
        contentValues.put(PAGE_MENUTITLE, page_menutitle);

        db.insert(PAGES_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Same rule as insertPage: true is returned even when a duplicate info_id makes the insert
     * fail.
     */
    public boolean insertInfo(Integer info_id, String name, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(INFO_ID, info_id);
        contentValues.put("name", name);
        contentValues.put("value", value);
        db.insert(INFO_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean existInfoId(Integer info_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // True when at least one info row has this id; the id is an Integer, so null concatenates
        // as the text null.
        cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE " + INFO_ID + "=" + info_id, null);
        boolean result = (cursor.getCount() > 0);
        cursor.close();
        return result;
    }

    /**
     * Returns an open cursor positioned before the first row; the caller must move it and close
     * it.
     */
    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_ID + "=" + id, null);
        return res;
    }

    /**
     * Gives the value column of the row with this id, "" when there is none and null when the
     * stored value is null. The loop keeps the last row, but id is the primary key so there is at
     * most one.
     */
    public String getInfoData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE " + INFO_ID + "=" + id, null);

        String res = "";
        if (cursor.moveToFirst()) {
            do {
                res = cursor.getString(2);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return res;
    }

    /**
     * Same lookup as getInfoData but on the database handed in, so onUpgrade can read rows while
     * the helper is still opening.
     */
    public String getInfoDataInUpdateDB(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + INFO_TABLE_NAME + " WHERE " + INFO_ID + "=" + id, null);

        String res = "";
        if (cursor.moveToFirst()) {
            do {
                res = cursor.getString(2);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return res;
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, narrowed here to int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, PAGES_TABLE_NAME);
        return numRows;
    }

    /**
     * Matches on page_id and returns true even when no row matched; a null page_id throws a
     * NullPointerException when Integer.toString unboxes it.
     */
    public boolean updatePage(Integer page_id, String page_image, String page_module, Integer page_order, String page_parent, String page_title, String page_menutitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PAGE_ID, page_id);
        contentValues.put(PAGE_IMAGE, page_image);
        contentValues.put(PAGE_MODULE, page_module);
        contentValues.put(PAGE_ORDER, page_order);
        contentValues.put(PAGE_PARENT, page_parent);
        contentValues.put(PAGE_TITLE, page_title);
        contentValues.put(PAGE_MENUTITLE, page_menutitle);

        db.update(PAGES_TABLE_NAME, contentValues, PAGE_ID + "= ? ", new String[]{Integer.toString(page_id)});
        return true;
    }

    public boolean updateInfo(Integer info_id, String name, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(INFO_ID, info_id);
        contentValues.put("name", name);
        contentValues.put("value", value);

        db.update(INFO_TABLE_NAME, contentValues, INFO_ID + " = ? ", new String[]{Integer.toString(info_id)});
        return true;
    }

    /**
     * Returns the number of rows deleted, 0 when the page is not stored.
     */
    public Integer deletePage(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(PAGES_TABLE_NAME, PAGE_ID + "= ? ", new String[]{Integer.toString(id)});
    }

    public void removeAllPages() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every page row; info rows and messages stay.
        db.delete(PAGES_TABLE_NAME, null, null);
    }

    /**
     * Gives the children of parentid in ascending page_order, every column read as a string, and
     * an empty list when none match.
     */
    public ArrayList<StickyPageItem> getPages(String parentid) {
        ArrayList<StickyPageItem> array_list = new ArrayList<StickyPageItem>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_PARENT + "=? ORDER BY " + PAGE_ORDER, new String[]{parentid});
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            StickyPageItem pageItem = new StickyPageItem();

            pageItem.setPageId(cursor.getString(cursor.getColumnIndex(PAGE_ID)));
            pageItem.setPageImage(cursor.getString(cursor.getColumnIndex(PAGE_IMAGE)));
            pageItem.setPageModule(cursor.getString(cursor.getColumnIndex(PAGE_MODULE)));
            pageItem.setPageOrder(cursor.getString(cursor.getColumnIndex(PAGE_ORDER)));
            pageItem.setPageParent(cursor.getString(cursor.getColumnIndex(PAGE_PARENT)));
            pageItem.setPageTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
            pageItem.setMenuTitle(cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE)));

            array_list.add(pageItem);
            cursor.moveToNext();
        }

        cursor.close();
        return array_list;
    }

    /**
     * Uses the same row mapping as getPages but filters on page_id, the primary key, so the list
     * holds at most one page.
     */
    public ArrayList<StickyPageItem> getPageByID(String pageid) {
        ArrayList<StickyPageItem> array_list = new ArrayList<StickyPageItem>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_ID + "=? ORDER BY " + PAGE_ORDER, new String[]{pageid});
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            StickyPageItem pageItem = new StickyPageItem();

            pageItem.setPageId(cursor.getString(cursor.getColumnIndex(PAGE_ID)));
            pageItem.setPageImage(cursor.getString(cursor.getColumnIndex(PAGE_IMAGE)));
            pageItem.setPageModule(cursor.getString(cursor.getColumnIndex(PAGE_MODULE)));
            pageItem.setPageOrder(cursor.getString(cursor.getColumnIndex(PAGE_ORDER)));
            pageItem.setPageParent(cursor.getString(cursor.getColumnIndex(PAGE_PARENT)));
            pageItem.setPageTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
            pageItem.setMenuTitle(cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE)));

            array_list.add(pageItem);
            cursor.moveToNext();
        }

        cursor.close();
        return array_list;
    }

    /**
     * Every stored page across all parents, sorted only by page_order, so pages of different
     * parents interleave.
     */
    public ArrayList<StickyPageItem> getAllPages() {
        ArrayList<StickyPageItem> array_list = new ArrayList<StickyPageItem>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " ORDER BY " + PAGE_ORDER, null);
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            StickyPageItem pageItem = new StickyPageItem();

            pageItem.setPageId(cursor.getString(cursor.getColumnIndex(PAGE_ID)));
            pageItem.setPageImage(cursor.getString(cursor.getColumnIndex(PAGE_IMAGE)));
            pageItem.setPageModule(cursor.getString(cursor.getColumnIndex(PAGE_MODULE)));
            pageItem.setPageOrder(cursor.getString(cursor.getColumnIndex(PAGE_ORDER)));
            pageItem.setPageParent(cursor.getString(cursor.getColumnIndex(PAGE_PARENT)));
            pageItem.setPageTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
            pageItem.setMenuTitle(cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE)));

            array_list.add(pageItem);
            cursor.moveToNext();
        }

        cursor.close();
        return array_list;
    }

    /**
     * Prefers page_menutitle and falls back to page_title when the menu title is empty or null.
     * A page id that is not stored gives "".
     */
    public String getPageTitle(String pageid) {
        String result;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT " + PAGE_TITLE + "," + PAGE_MENUTITLE + " FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_ID + "=?", new String[]{pageid});
        // a page that is not stored has no title
        if (!cursor.moveToFirst()) {
            cursor.close();
            return "";
        }

        // Example: menu title "" and title "Home" gives "Home"; menu title "Main" gives "Main"
        // whatever the title is.
        if (cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE)) != null && !cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE)).isEmpty())
            result = cursor.getString(cursor.getColumnIndex(PAGE_MENUTITLE));
        else
            result = cursor.getString(cursor.getColumnIndex(PAGE_TITLE));

        cursor.close();
        return result;
    }

    /**
     * Counts the same rows getPages would return for this parent, without building items.
     */
    public int getPagesCount(String parentid) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT *FROM " + PAGES_TABLE_NAME + " WHERE " + PAGE_PARENT + "=? ORDER BY " + PAGE_ORDER, new String[]{parentid});
        int countpage = cursor.getCount();
        cursor.close();

        return countpage;
    }

    /**
     * Reads the version of the helper's open database, which SQLiteOpenHelper sets to the resource
     * version once opening finishes.
     */
    public int getVersion() {
        SQLiteDatabase db = this.getReadableDatabase();
        int version = db.getVersion();
        return version;
    }

    /**
     * Always returns true; a message_id already stored is inserted again and then shows up twice
     * in getMessages.
     */
    public boolean insertMessage(String message_id, String title, String message, String image, String notification_url, Integer expire_date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id", message_id);
        contentValues.put("title", title);
        contentValues.put("message", message);
        contentValues.put("image", image);
        contentValues.put("notification_url", notification_url);
        contentValues.put("expire_date", expire_date);
        db.insert(Message_Center_Table, null, contentValues);
        return true;
    }

    public ArrayList<MessageItem> getMessages() {

        ArrayList<MessageItem> array_list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Keeps messages whose expire_date is strictly greater than the value in info row 10.
        cursor = db.rawQuery("SELECT *FROM " + Message_Center_Table + " WHERE expire_date > ?", new String[]{getInfoData(10)});

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            MessageItem item = new MessageItem();

            item.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
            item.setExpireDate(cursor.getInt(cursor.getColumnIndex("expire_date")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            item.setImage(cursor.getString(cursor.getColumnIndex("image")));
            item.setNotificationUrl(cursor.getString(cursor.getColumnIndex("notification_url")));

            array_list.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        // Reverses the order in which SQLite returned the rows, since the query has no ORDER BY.
        Collections.reverse(array_list);
        return array_list;
    }

    public void deleteExpireMessages() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Removes messages strictly below the info row 10 value; a message whose expire_date
        // equals it is neither listed by getMessages nor deleted here.
        db.execSQL("DELETE FROM " + Message_Center_Table + " WHERE expire_date < ?", new Object[]{getInfoData(10)});
    }
}
