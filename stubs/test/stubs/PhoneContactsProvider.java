// Stand-in for the phone's contacts (a device's ContactsContract provider): raw contacts and
// their data rows in SQLite, each raw contact its own contact.
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

public class PhoneContactsProvider extends ContentProvider {
    private static final String RAW = "raw_contacts";
    private static final String DATA = "data";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, RAW, 0);
        MATCHER.addURI(ContactsContract.AUTHORITY, DATA, 1);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT)");
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    columns.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " contact_id INTEGER, mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER"
                        + columns + ", data15 BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case 0:
                return RAW;
            case 1:
                return DATA;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Tables are read as stored, so data rows lack raw-contact columns such as account_type,
        // which Android's data view joins in.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A raw contact becomes a contact of its own; a data row takes its raw contact's contact_id,
     * and fails (null) when there is no such raw contact.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        if (table(uri).equals(RAW)) {
            long id = db.insert(RAW, null, row);
            row = new ContentValues();
            row.put(RawContacts.CONTACT_ID, id);
            db.update(RAW, row, "_id=?", new String[] {String.valueOf(id)});
            return ContentUris.withAppendedId(uri, id);
        }
        String contactId = DatabaseUtils.stringForQuery(db, "SELECT ifnull(max(contact_id), -1) FROM raw_contacts WHERE _id=?",
                new String[] {String.valueOf(values.get(Data.RAW_CONTACT_ID))});
        if (contactId.equals("-1")) {
            return null;
        }
        row.put(Data.CONTACT_ID, contactId);
        return ContentUris.withAppendedId(uri, db.insert(DATA, null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    /**
     * Deleting raw contacts deletes their data rows too.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = selection == null ? "" : " WHERE " + selection;
        if (table(uri).equals(RAW)) {
            // Rows are removed outright; Android's provider only marks raw contacts deleted unless
            // the caller is a sync adapter.
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
                    selectionArgs == null ? new String[0] : selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    /**
     * All or nothing, as Android's is.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's provider answers a MIME type for its URIs.
        return null;
    }
}
