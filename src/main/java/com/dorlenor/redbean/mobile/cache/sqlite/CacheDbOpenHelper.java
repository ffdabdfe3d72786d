/*
 * Creates and versions the local SQLite cache database named mybean.db with four tables. The
 * contacts and bizcards tables share one row shape: a remote redbeanId, a display name, a sync
 * status and the entity as JSON text. The images table holds an image id, a MIME type, a file path
 * and a timestamp. The json table holds JSON documents keyed by objectId. onCreate builds the
 * schema through createTable, while onUpgrade drops all four tables, losing every cached row, and
 * then builds them again.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mybean.db";
    private static int DATABASE_VERSION = 2;
    public static String CONTACT_TABLE_NAME = "contacts";
    public static String BIZCARD_TABLE_NAME = "bizcards";
    public static String IMAGES_TABLE_NAME = "images";
    public static String JSONOBJECT_TABLE_NAME = "json";

    public CacheDbOpenHelper(Context context) {
        // The version passed here is compared with the one stored in the database file, and a
        // higher value makes SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The older tables are dropped with what they hold, then made anew.
        for (String table : new String[] {CONTACT_TABLE_NAME, BIZCARD_TABLE_NAME, IMAGES_TABLE_NAME, JSONOBJECT_TABLE_NAME}) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // createTable uses plain CREATE TABLE without IF NOT EXISTS, so every table must be
        // dropped first or the first statement would fail on an existing table.
        createTable(sqLiteDatabase);
    }

    /**
     * The statements run one after another on the given database. Table names come from the public
     * static fields, which CacheStoreSQLite also reads.
     */
    protected void createTable(SQLiteDatabase db) {
        // These column names must match the COLUMN_* values in CacheStoreConstants, because
        // CacheStoreSQLite looks columns up by those strings.
        String qs = "CREATE TABLE " + CONTACT_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "redbeanId TEXT, name TEXT, status TEXT, entity TEXT);";
        db.execSQL(qs);
        qs = "CREATE INDEX contacttable_idx ON " + CONTACT_TABLE_NAME + "(_id)";
        db.execSQL(qs);
        qs = "CREATE INDEX contacttable_ridx ON " + CONTACT_TABLE_NAME + "(redbeanId)";

        qs = "CREATE TABLE " + BIZCARD_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "redbeanId TEXT, name TEXT, status TEXT, entity TEXT);";
        db.execSQL(qs);
        qs = "CREATE INDEX bizcardtable_idx ON " + BIZCARD_TABLE_NAME + "(_id)";
        db.execSQL(qs);
        qs = "CREATE INDEX bizcardtable_ridx ON " + BIZCARD_TABLE_NAME + "(redbeanId)";
        db.execSQL(qs);

        qs = "CREATE TABLE " + IMAGES_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "imageId TEXT, mimeType TEXT, path TEXT, timestamp INTEGER);";
        db.execSQL(qs);
        qs = "CREATE INDEX imagetable_idx ON " + IMAGES_TABLE_NAME + "(imageId)";
        db.execSQL(qs);

        qs = "CREATE TABLE " + JSONOBJECT_TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "objectId TEXT, entity TEXT);";
        db.execSQL(qs);
        qs = "CREATE INDEX objecttable_idx ON " + JSONOBJECT_TABLE_NAME + "(objectId)";
        db.execSQL(qs);
    }
}
