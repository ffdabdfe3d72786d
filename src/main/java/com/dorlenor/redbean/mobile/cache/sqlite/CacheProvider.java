/*
 * A content provider that maps URIs under CacheContent.AUTHORITY onto CacheStoreSQLite calls.
 * Paths are matched to integer codes. The contacts and bizcards tables share the same five
 * operations, with bizcards codes shifted by BIZCARDS, and Table turns a code back into a table
 * name, id field, last-update object id and base operation. query wraps the store's JSON answer in
 * a one-column MatrixCursor. insert, update and delete parse the JSON carried in the data value
 * and notify observers after contacts changes. getType and openFile serve cached images,
 * downloading them with the stored connection config when they are missing or stale.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dorlenor.redbean.mobile.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the CacheContent URIs from CacheStoreSQLite. A row has one column, data, holding JSON
 * text; writes bring the JSON in the value data. Every change to the contacts table notifies
 * CONTENT_URI_CONTACTS.
 */
public class CacheProvider extends ContentProvider {

    /**
     * The operation codes must stay below BIZCARDS so the shifted bizcards codes, 10 to 14, never
     * reach OBJECT.
     */
    private static final int LIST = 0;
    private static final int SAVE_OR_UPDATE = 1;
    private static final int DID = 2;
    private static final int RID = 3;
    private static final int DELTA = 4;
    /** Added to the codes above for the bizcards table. */
    private static final int BIZCARDS = 10;
    /**
     * Codes from OBJECT upward are not table operations. Table maps them, like NO_MATCH (-1), to
     * the contacts table with an op that matches no operation.
     */
    private static final int OBJECT = 20;
    private static final int DBRENEW = 21;
    private static final int IMAGE = 22;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Contacts use offset 0, so their codes equal the plain operation codes.
        addTable(CacheDbOpenHelper.CONTACT_TABLE_NAME, 0);
        addTable(CacheDbOpenHelper.BIZCARD_TABLE_NAME, BIZCARDS);
        MATCHER.addURI(CacheContent.AUTHORITY, CacheContent.CACHED_DATA + "/objects/*", OBJECT);
        MATCHER.addURI(CacheContent.AUTHORITY, CacheContent.CACHED_DATA + "/dbrenew", DBRENEW);
        MATCHER.addURI(CacheContent.AUTHORITY, CacheContent.IMAGES + "/bin/*/md5/*", IMAGE);
    }

    private static void addTable(String table, int offset) {
        String path = CacheContent.CACHED_DATA + "/" + table;
        // Table URIs are CACHED_DATA/<table> plus a suffix, while DELTA uses
        // CACHED_DATA/delta/<table>.
        MATCHER.addURI(CacheContent.AUTHORITY, path, LIST + offset);
        MATCHER.addURI(CacheContent.AUTHORITY, path + "/saveorupdate", SAVE_OR_UPDATE + offset);
        MATCHER.addURI(CacheContent.AUTHORITY, path + "/did", DID + offset);
        MATCHER.addURI(CacheContent.AUTHORITY, path + "/did/*", DID + offset);
        MATCHER.addURI(CacheContent.AUTHORITY, path + "/rid/*", RID + offset);
        MATCHER.addURI(CacheContent.AUTHORITY, CacheContent.CACHED_DATA + "/delta/" + table, DELTA + offset);
    }

    private CacheStoreSQLite store;

    @Override
    public boolean onCreate() {
        // One store is created per provider instance. Returning true reports that the provider
        // loaded.
        store = new CacheStoreSQLite(new CacheDbOpenHelper(getContext()));
        return true;
    }

    /** The contacts or bizcards table a code stands for, with its id field and last-update object. */
    private static class Table {
        final String name;
        final String idField;
        final String lastUpdateTimeId;
        final int op;

        Table(int code) {
            // Only codes 10 to 19 mean bizcards. OBJECT, DBRENEW and IMAGE fall to the contacts
            // table, which is why a DBRENEW sends the contacts notification.
            boolean bizcards = code >= BIZCARDS && code < OBJECT;
            name = bizcards ? CacheDbOpenHelper.BIZCARD_TABLE_NAME : CacheDbOpenHelper.CONTACT_TABLE_NAME;
            idField = bizcards ? CacheStoreConstants.BIZCARD_ID : CacheStoreConstants.CONTACT_ID;
            lastUpdateTimeId = bizcards ? CacheStoreConstants.OBJ_BIZ_LASTUPDATE_TIME_ID
                    : CacheStoreConstants.OBJ_CONTACT_LASTUPDATE_TIME_ID;
            // For example, code 13 (RID + BIZCARDS) gives op 3, RID, on the bizcards table.
            op = bizcards ? code - BIZCARDS : code;
        }

        String idOf(JSONObject entity) throws JSONException {
            // An absent key or a JSON null both yield Java null rather than the text "null".
            return entity.isNull(idField) ? null : entity.getString(idField);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unknown URIs match as -1. A Table is still built for them, and the branch chain below
        // rejects them.
        int code = MATCHER.match(uri);
        Table t = new Table(code);
        String last = uri.getLastPathSegment();
        Object data;
        try {
            // OBJECT is tested by its code because its Table op is not a table operation.
            if (code == OBJECT) {
                data = store.getObject(last);
            } else if (t.op == LIST) {
                data = store.list(t.name);
            } else if (t.op == DID) {
                data = store.getByDbId(last, t.name);
            } else if (t.op == RID) {
                data = store.getByRedbeanId(last, t.name);
            } else if (t.op == DELTA) {
                data = store.getDelta(t.lastUpdateTimeId, t.name);
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The cursor always has the single data column. It has no rows when the store answered
        // null, and otherwise exactly one row holding the JSON text.
        MatrixCursor cursor = new MatrixCursor(new String[] {CacheContent.COLUMN_NAME});
        if (data != null) {
            cursor.addRow(new Object[] {data.toString()});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Table t = new Table(MATCHER.match(uri));
        try {
            // The data value must hold JSON text; anything else surfaces as
            // IllegalArgumentException.
            String data = values.getAsString(CacheContent.COLUMN_NAME);
            JSONObject entity = new JSONObject(data);
            Uri result;
            if (t.op == LIST) {
                // Appends the string the store returns to the request URI, so an insert on the
                // contacts URI answers that URI followed by the new id.
                result = Uri.withAppendedPath(uri, store.insert(t.idOf(entity), entity, t.name));
            } else if (t.op == SAVE_OR_UPDATE) {
                result = Uri.withAppendedPath(uri, store.saveOrUpdateByRedbeanId(t.idOf(entity), entity, t.name));
            } else if (t.op == DELTA) {
                // A delta is stored as a whole, and the request URI is returned unchanged.
                store.storeDelta(entity, t.idField, t.lastUpdateTimeId, t.name);
                result = uri;
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Runs after every successful insert, but changed only notifies for the contacts
            // table.
            changed(t);
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = MATCHER.match(uri);
        Table t = new Table(code);
        try {
            // DBRENEW ignores values and answers 0 although the store was cleared. It notifies
            // contacts observers because its Table is the contacts table.
            if (code == DBRENEW) {
                store.cleanDb();
                changed(t);
                return 0;
            }
            JSONObject entity = new JSONObject(values.getAsString(CacheContent.COLUMN_NAME));
            // Object updates answer 1 and send no notification.
            if (code == OBJECT) {
                store.storeObject(uri.getLastPathSegment(), entity);
                return 1;
            }
            if (t.op == DID) {
                // The row id comes from the JSON body, not the URI.
                int count = store.updateByDbId(t.idOf(entity), entity, t.name);
                changed(t);
                return count;
            }
            throw new IllegalArgumentException("Unknown URI " + uri);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = MATCHER.match(uri);
        Table t = new Table(code);
        String last = uri.getLastPathSegment();
        try {
            if (code == OBJECT) {
                // The count comes from a lookup made before deleting: 1 if the object existed,
                // otherwise 0.
                int count = store.getObject(last) == null ? 0 : 1;
                store.deleteObject(last);
                return count;
            }
            if (t.op == DID) {
                int count = store.getByDbId(last, t.name) == null ? 0 : 1;
                store.deleteByDbId(last, t.name);
                changed(t);
                return count;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Reached for every code other than OBJECT and DID, including URIs that insert accepts.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void changed(Table t) {
        if (t.name.equals(CacheDbOpenHelper.CONTACT_TABLE_NAME)) {
            getContext().getContentResolver().notifyChange(CacheContent.CONTENT_URI_CONTACTS, null);
        }
    }

    /**
     * Answers the MIME type of a cached image, and null for the JSON URIs.
     */
    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != IMAGE) {
            return null;
        }
        // Index 2 holds the imageId only while CacheContent.IMAGES is a single path segment;
        // openFile relies on the same layout for the md5 at index 4.
        ImageMetadata meta = store.getImageMetadata(uri.getPathSegments().get(2));
        return meta == null ? null : meta.getMimeType();
    }

    /**
     * Opens images/bin/&lt;imageId&gt;/md5/&lt;md5&gt;: the cached file, fetched from the server
     * when none is cached or it is older than 30 days.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != IMAGE) {
            throw new FileNotFoundException(uri.toString());
        }
        List<String> segments = uri.getPathSegments();
        String imageId = segments.get(2);
        ImageMetadata meta = store.getImageMetadata(imageId);
        long now = System.currentTimeMillis();
        // A cached file counts as fresh when fetched within TIME_30_DAY_MILLIS of now. Because the
        // test uses >=, a file exactly 30 days old is still served from the cache.
        if (meta != null && meta.getTimestamp() >= now - CacheStoreConstants.TIME_30_DAY_MILLIS) {
            return ParcelFileDescriptor.open(new File(meta.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        ConnectionConfig config = ConnectionConfig.getConfig(getContext());
        // Without a stored config there is no host to fetch from, so the open fails with
        // FileNotFoundException, the exception ContentResolver.openInputStream passes on.
        if (config == null) {
            throw new FileNotFoundException("No config to fetch " + uri);
        }
        // One file per imageId in a private app directory, so a refetch overwrites the previous
        // copy at the same path.
        File file = new File(getContext().getDir(CacheStoreConstants.IMAGE_NAME, Context.MODE_PRIVATE), imageId);
        String mimeType;
        try {
            // The md5 segment is sent as a query parameter. Utils.download's return value becomes
            // the image's recorded MIME type.
            mimeType = Utils.download(config.getHost() + "/images/bin/" + imageId + "?md5=" + segments.get(4), file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        // A new image gets a full metadata row. A stale one only has its timestamp refreshed,
        // keeping the path and MIME type from the first fetch.
        if (meta == null) {
            store.storeImageMetadata(imageId, file.getPath(), mimeType);
        } else {
            store.setImageLastUpdateTime(imageId, now);
        }
        // Always opened read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
