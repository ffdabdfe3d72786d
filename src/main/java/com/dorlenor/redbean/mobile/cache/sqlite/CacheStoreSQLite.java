/*
 * Keeps synced entities such as contacts and business cards as JSON text rows, alongside keyed
 * JSON documents and image metadata, in the database reached through a supplied SQLiteOpenHelper.
 * Each entity row has a status, so that local changes can be gathered by getDelta for sending.
 * storeDelta applies a server delta: it first discards rows marked NEW or DEL, then inserts,
 * updates and deletes rows by redbeanId, and saves the server's last update time under a key the
 * caller chooses. getDelta later reads that time back from the same key. The json table also
 * serves as a small key-value store through storeObject and getObject.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheStoreSQLite {

    private static final String TAG = "CacheStore";
    /**
     * Every read and write asks this helper for the database on each call, so the schema is
     * whatever CacheDbOpenHelper created.
     */
    private SQLiteOpenHelper mOpenDbHelper;

    /**
     * Constructor
     *
     * @param openDbHelper The SQLiteOpenHelper object that manages the DB
     */
    public CacheStoreSQLite(SQLiteOpenHelper openDbHelper) {
        mOpenDbHelper = openDbHelper;
    }

    /**
     * Removes all rows but keeps the tables. This also removes documents in the json table, so a
     * later getDelta finds no stored time and reports -1.
     */
    public void cleanDb() {
        SQLiteDatabase db = mOpenDbHelper.getWritableDatabase();

        db.delete(CacheDbOpenHelper.JSONOBJECT_TABLE_NAME, null, null);
        db.delete(CacheDbOpenHelper.BIZCARD_TABLE_NAME, null, null);
        db.delete(CacheDbOpenHelper.CONTACT_TABLE_NAME, null, null);
        db.delete(CacheDbOpenHelper.IMAGES_TABLE_NAME, null, null);
    }

    /**
     * Each later check overwrites the earlier one, so orientalName wins over firstName, which wins
     * over lastName. For example, {lastName:"Li", firstName:"Wei"} gives "Wei". The result is null
     * when profile, name or all three fields are absent or null. getJSONObject throws
     * JSONException if profile or name is not an object.
     */
    public String getName(JSONObject entity) throws JSONException {
        String name = null;
        if (!entity.isNull("profile")) {
            JSONObject profNode = entity.getJSONObject("profile");
            if (!profNode.isNull("name")) {
                JSONObject nameNode = profNode.getJSONObject("name");
                if (!nameNode.isNull("lastName")) {
                    name = nameNode.getString("lastName");
                }
                if (!nameNode.isNull("firstName"))
                    name = nameNode.getString("firstName");
                if (!nameNode.isNull("orientalName"))
                    name = nameNode.getString("orientalName");
            }
        }
        return name;
    }


    /**
     * Holds one row's sort key next to its parsed entity, so the list can be sorted by name before
     * the entities are put into the JSON array.
     */
    private static class Elem {
        public String dbId;
        public String name;
        public JSONObject entity;
    }

    /**
     * Loads every row of the table, adds dbId as a string to each parsed entity, and returns the
     * entities sorted by the name column with PinyinComparator.
     */
    public JSONArray list(String tableName) {
        long ts = System.currentTimeMillis();
        Log.d(TAG, "start load data for " + tableName);
        SQLiteDatabase db = mOpenDbHelper.getReadableDatabase();
        Cursor c = db.query(tableName, null, null, null,
            null, null, null);
        JSONArray result;
        if (c.moveToFirst()) {
            List<Elem> elems = new ArrayList<Elem>();
            do {
                Elem elem = new Elem();
                elem.dbId = String.valueOf(c.getInt(c.getColumnIndex(BaseColumns._ID)));
                elem.name = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_NAME));
                // A null name becomes an empty string, so the comparator is never given null.
                if (elem.name == null)
                    elem.name = "";
                String jsonObjStr = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_ENTITY));

                // If the entity text does not parse, only the stack trace is printed and the
                // element is still added to the list.
                try {
                    elem.entity = new JSONObject(jsonObjStr);
                    elem.entity.put(CacheStoreConstants.DB_ID, elem.dbId);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                elems.add(elem);
            } while (c.moveToNext());
            c.close();

            // Collections.sort is stable, so rows with equal names keep the order in which the
            // query returned them.
            Collections.sort(elems, new Comparator<Elem>() {
                PinyinComparator pc = new PinyinComparator();
                public int compare(Elem e1, Elem e2) {
                    return pc.compare(e1.name, e2.name);
                }
            });

            result = new JSONArray();
            Iterator<Elem> it = elems.iterator();
            while (it.hasNext()) {
                 result.put(it.next().entity);
            }
            long ts2 = System.currentTimeMillis();
            Log.d(TAG, "Loaded for " + tableName + " " + result.length() + " entries, takes " + (ts2 - ts) + " ms");
            return result;
        } else {
            c.close();
            result = new JSONArray();
            return result;
        }
    }

    /**
     * The three arrays are put into result before they are filled, and the later puts show up in
     * the result because JSONObject holds the same array objects. result always has toAdd, toMod,
     * toDel and lastUpdateTime. The method scans the whole table, and NORM rows contribute
     * nothing.
     */
    public JSONObject getDelta(String lastUpdateTimeId, String tableName) throws JSONException {
        JSONArray toAdd = new JSONArray();
        JSONArray toMod = new JSONArray();
        JSONArray toDel = new JSONArray();

        JSONObject result = new JSONObject();
        result.put("toAdd", toAdd);
        result.put("toMod", toMod);
        result.put("toDel", toDel);

        // lastUpdateTimeId is a json-table key that storeDelta writes. If no document is stored
        // under it, the reported time stays -1.
        JSONObject lastEle = getObject(lastUpdateTimeId);
        long lastUpdateTime = -1;
        if (lastEle != null)
            lastUpdateTime = lastEle.getLong(CacheStoreConstants.LAST_UPDATE_TIME);

        result.put(CacheStoreConstants.LAST_UPDATE_TIME, lastUpdateTime);

        SQLiteDatabase db = mOpenDbHelper.getReadableDatabase();
        Cursor c = db.query(tableName, null, null, null,
                null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    String jsonObjStr = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_ENTITY));
                    String status = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_STATUS));
                    String redbeanId = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_READBEAN_ID));
                    if (status.equals(CacheStoreConstants.STATUS_NEW)) {
                        JSONObject obj = new JSONObject(jsonObjStr);
                        toAdd.put(obj);
                    } else if (status.equals(CacheStoreConstants.STATUS_UPD)) {
                        JSONObject obj = new JSONObject(jsonObjStr);
                        toMod.put(obj);
                    } else if (status.equals(CacheStoreConstants.STATUS_DEL)) {
                        // Deleted rows are sent as their redbeanId only, not as the full entity.
                        toDel.put(redbeanId);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Applies a server delta and returns its userMerge array, or null when the delta has none.
     * Each of toAdd, toMod, toDel, userMerge and lastUpdateTime is optional and is skipped when
     * absent or null.
     */
    public JSONArray storeDelta(JSONObject delta, String oldIdField, String lastUpdateTimeId, String tableName) throws JSONException {
        long before = System.currentTimeMillis();

        // Rows still marked NEW or DEL are removed before the server rows are written. UPD rows
        // stay until a toMod entry with the same redbeanId overwrites them.
        deleteNewDel(tableName);

        if (!delta.isNull("toAdd")) {
            JSONArray toAdd = delta.getJSONArray("toAdd");
            Log.d(TAG, "toAdd:" + toAdd.length());
            for (int i = 0; i < toAdd.length(); i++) {
                JSONObject one = toAdd.getJSONObject(i);
                // dbStatus is set to NORM before insert, so insert keeps it and the row's status
                // column becomes NORM.
                one.put(CacheStoreConstants.DB_STATUS, CacheStoreConstants.STATUS_NORM);
                // oldIdField names the entity field that holds the remote id, and getString throws
                // JSONException if it is missing.
                String usedId = one.getString(oldIdField);
                insert(usedId, one, tableName);
            }
        }
        if (!delta.isNull("toMod")) {
            JSONArray toMod = delta.getJSONArray("toMod");
            Log.d(TAG, "toMod:" + toMod.length());
            for (int i = 0; i < toMod.length(); i++) {
                JSONObject one = toMod.getJSONObject(i);
                one.put(CacheStoreConstants.DB_STATUS, CacheStoreConstants.STATUS_NORM);
                // update matches rows by redbeanId, so a toMod entry with no matching row changes
                // nothing, and the count of zero is not checked.
                updateByRedbeanId(one.getString(oldIdField), one, tableName);
            }
        }
        if (!delta.isNull("toDel")) {
            JSONArray toDel = delta.getJSONArray("toDel");
            Log.d(TAG, "toDel:" + toDel.length());
            for (int i = 0; i < toDel.length(); i++) {
                String id = toDel.getString(i);
                deleteByRedbeanId(id, tableName);
            }
        }

        JSONArray userMerge = null;
        if (!delta.isNull(CacheStoreConstants.USER_MERGE)) {
            userMerge = delta.getJSONArray(CacheStoreConstants.USER_MERGE);

            if (userMerge != null) {
                // The array is wrapped in an object under the same key it is stored with, so a
                // reader gets it back via
                // getObject(OBJ_USER_MERGE_ID).getJSONArray(OBJ_USER_MERGE_ID).
                JSONObject one = new JSONObject();
                one.put(CacheStoreConstants.OBJ_USER_MERGE_ID, userMerge);
                storeObject(CacheStoreConstants.OBJ_USER_MERGE_ID, one);
            }
        }

        // The stored time is replaced only when the delta carries one. Otherwise the previous
        // value stays for the next getDelta.
        if (!delta.isNull(CacheStoreConstants.LAST_UPDATE_TIME)) {
            long lastUpdateTime = delta.getLong(CacheStoreConstants.LAST_UPDATE_TIME);
            JSONObject ele = new JSONObject();
            ele.put(CacheStoreConstants.LAST_UPDATE_TIME, lastUpdateTime);
            storeObject(lastUpdateTimeId, ele);
        }
        long ts = System.currentTimeMillis();
        Log.d(TAG, "Store delta for " + tableName + " takes " + (ts - before) + " ms");
        return userMerge;
    }

    /**
     * Both status codes are bound as arguments, so the delete runs as status = 'NEW' OR status =
     * 'DEL'.
     */
    public void deleteNewDel(String tableName) {
        String[] whereArgs = {
            CacheStoreConstants.STATUS_NEW,
            CacheStoreConstants.STATUS_DEL
        };
        mOpenDbHelper.getWritableDatabase().delete(tableName,
                CacheStoreConstants.COLUMN_STATUS + " = ? OR " + CacheStoreConstants.COLUMN_STATUS + " = ?" ,
                whereArgs);
    }

    /**
     * Inserts the entity into the table and stores the new row id in it as dbId.
     *
     * @return local cache id
     */
    public String insert(String redbeanId, JSONObject object, String tableName) throws JSONException {
        // When dbStatus is missing, NORM is written into the caller's object itself as well as
        // into the row.
        String status = null;
        if (object.isNull(CacheStoreConstants.DB_STATUS)) {
            status = CacheStoreConstants.STATUS_NORM;
            object.put(CacheStoreConstants.DB_STATUS, status);
        } else {
            status = object.getString(CacheStoreConstants.DB_STATUS);
        }

        ContentValues values = new ContentValues();
        // With a null redbeanId the column is left NULL, so the row cannot later be found by
        // getByRedbeanId.
        if (redbeanId != null) {
            values.put(CacheStoreConstants.COLUMN_READBEAN_ID, redbeanId);
        }
        values.put(CacheStoreConstants.COLUMN_STATUS, status);
        // The name column is the sort key that list uses. It stays NULL when getName finds no
        // name.
        String name = getName(object);
        if (name != null) {
            values.put(CacheStoreConstants.COLUMN_NAME, name);
        }
        // The entity text is taken before dbId is put into the object, so the stored JSON holds
        // dbStatus but not this row's dbId.
        values.put(CacheStoreConstants.COLUMN_ENTITY, object.toString());

        SQLiteDatabase sqlDB = mOpenDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, in which case this method returns "-1" and
        // puts it into the object as dbId.
        long id = sqlDB.insert(tableName, null, values);

        object.put(CacheStoreConstants.DB_ID, String.valueOf(id));
        return String.valueOf(id);
    }


    public JSONObject getByRedbeanId(String redbeanId, String tableName) throws JSONException {
        return get(tableName, CacheStoreConstants.COLUMN_READBEAN_ID + " = ?", new String[] {redbeanId});
    }

    public JSONObject getByDbId(String id, String tableName) throws JSONException {
        return get(tableName, BaseColumns._ID + " = ?", new String[] {id});
    }

    /**
     * Returns the entity of the first matching row with its dbId set, or null if no row matches.
     */
    public JSONObject get(String tableName, String whereClause, String[] whereArg) throws JSONException {
        // Only the first matching row is read, and dbId is put as a number here, whereas list and
        // insert put it as a string.
        Cursor cursor = mOpenDbHelper.getReadableDatabase().query(tableName, null,
                whereClause, whereArg, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                String entity = cursor.getString(cursor.getColumnIndex(CacheStoreConstants.COLUMN_ENTITY));
                long dbId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                JSONObject jObj = new JSONObject(entity);
                jObj.put(CacheStoreConstants.DB_ID, dbId);
                return jObj;
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    public void deleteByRedbeanId(String id, String tableName) {
        Log.d(TAG, "delete by redbeanId:" + id);
        mOpenDbHelper.getWritableDatabase().delete(tableName,
                CacheStoreConstants.COLUMN_READBEAN_ID + " = ?",
                new String[]{id});
    }

    public void deleteByDbId(String id, String tableName) {
        Log.d(TAG, "delete by DbId:" + id);
        mOpenDbHelper.getWritableDatabase().delete(tableName, BaseColumns._ID + " = ?",
                new String[]{id});
    }


    /**
     * The redbeanId is used both as the match key and as the value written back to the column.
     */
    public int updateByRedbeanId(String redbeanId, JSONObject object, String tableName)
                                throws JSONException {
        return update(redbeanId, object, tableName, CacheStoreConstants.COLUMN_READBEAN_ID + "=?", new String[] {redbeanId});
    }

    public int updateByDbId(String redbeanId, JSONObject object, String tableName)
        throws JSONException {
        // getString throws JSONException if the object has no dbId, which happens when it did not
        // come from insert, list or get.
        String dbId = object.getString(CacheStoreConstants.DB_ID);
        return update(redbeanId, object, tableName, BaseColumns._ID + "=?", new String[] {dbId});
    }

    /**
     * Builds the same column values as insert and returns the number of rows changed, which is 0
     * when nothing matches. The whole object, including any dbId it carries, is written as the
     * entity text.
     */
    public int update(String redbeanId, JSONObject object, String tableName, String whereClause, String[] whereArg)
                    throws JSONException {
        String status = null;
        if (object.isNull(CacheStoreConstants.DB_STATUS)) {
            status = CacheStoreConstants.STATUS_NORM;
            object.put(CacheStoreConstants.DB_STATUS, status);
        } else {
            status = object.getString(CacheStoreConstants.DB_STATUS);
        }

        ContentValues values = new ContentValues();
        if (redbeanId != null) {
            values.put(CacheStoreConstants.COLUMN_READBEAN_ID, redbeanId);
        }
        values.put(CacheStoreConstants.COLUMN_STATUS, status);
        String name = getName(object);
        if (name != null) {
            values.put(CacheStoreConstants.COLUMN_NAME, name);
        }
        values.put(CacheStoreConstants.COLUMN_ENTITY, object.toString());

        SQLiteDatabase sqlDB = mOpenDbHelper.getWritableDatabase();
        int count = sqlDB.update(tableName, values, whereClause, whereArg);
        return count;
    }

    /**
     * Returns the row's local id in both branches. On update that id comes from the object's own
     * dbId, which is read before the update runs, so an object without dbId throws and nothing is
     * written.
     */
    public String saveOrUpdateByRedbeanId(String redbeanId, JSONObject obj, String tableName) throws JSONException {
        if (isExistedByRedbeanId(redbeanId, tableName)) {
            String dbId = obj.getString(CacheStoreConstants.DB_ID);
            updateByRedbeanId(redbeanId, obj, tableName);
            return dbId;
        } else {
            return insert(redbeanId, obj, tableName);
        }
    }

    private boolean isExistedByRedbeanId(String docId, String tableName) {
        Cursor cursor = mOpenDbHelper.getReadableDatabase().rawQuery("select * from " + tableName + " where " + CacheStoreConstants.COLUMN_READBEAN_ID + " = ?", new String[]{docId});
        try {
            // True as soon as at least one row matches, and the cursor is closed on either
            // outcome.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
    ///////////////////////////////////////// JSON Object Store ///////////////////////////
    public void storeObject(String docId, JSONObject obj) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(CacheStoreConstants.COLUMN_OBJECT_ID, docId);
        values.put(CacheStoreConstants.COLUMN_OBJECT_ENTITY, obj.toString());

        if (getObject(docId) == null) {
            SQLiteDatabase sqlDB = mOpenDbHelper.getWritableDatabase();
            sqlDB.insert(CacheDbOpenHelper.JSONOBJECT_TABLE_NAME, null, values);
        } else {
            SQLiteDatabase sqlDB = mOpenDbHelper.getWritableDatabase();
            sqlDB.update(CacheDbOpenHelper.JSONOBJECT_TABLE_NAME, values, CacheStoreConstants.COLUMN_OBJECT_ID +"=?", new String[] {docId});
        }
    }

    /**
     * Returns the stored document parsed as JSON, or null when no row has this key. Unlike get, it
     * adds no dbId.
     */
    public JSONObject getObject(String docId) throws JSONException {
        Cursor cursor = null;
        String tableName = CacheDbOpenHelper.JSONOBJECT_TABLE_NAME;
        try {
            cursor = mOpenDbHelper.getReadableDatabase().rawQuery("select * from " + tableName + " where " + CacheStoreConstants.COLUMN_OBJECT_ID + " = ?", new String[]{docId});
            if (cursor.moveToFirst()) {
                String entity = cursor.getString(cursor.getColumnIndex(CacheStoreConstants.COLUMN_OBJECT_ENTITY));
                return new JSONObject(entity);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    public void deleteObject(String id) throws JSONException {
        mOpenDbHelper.getWritableDatabase().delete(CacheDbOpenHelper.JSONOBJECT_TABLE_NAME, CacheStoreConstants.COLUMN_OBJECT_ID + " = ?", new String[]{id});
    }

    /**
     * The timestamp is set to the current time in milliseconds, and setImageLastUpdateTime can
     * change it later.
     */
    public void storeImageMetadata(String imageId, String path, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(CacheStoreConstants.COLUMN_IMAGE_ID, imageId);
        values.put(CacheStoreConstants.COLUMN_IMAGE_PATH, path);
        values.put(CacheStoreConstants.COLUMN_IMAGE_MIME_TYPE, mimeType);
        values.put(CacheStoreConstants.COLUMN_IMAGE_TIMESTAMP, System.currentTimeMillis());

        SQLiteDatabase sqlDB = mOpenDbHelper.getWritableDatabase();
        sqlDB.insert(CacheDbOpenHelper.IMAGES_TABLE_NAME, null, values);
    }

    public ImageMetadata getImageMetadata(String imageId) {
        String tableName = CacheDbOpenHelper.IMAGES_TABLE_NAME;
        Cursor cursor = mOpenDbHelper.getReadableDatabase().rawQuery("select * from " + tableName + " where " + CacheStoreConstants.COLUMN_IMAGE_ID + " = ?", new String[]{imageId});
        try {
            if (cursor.moveToFirst()) {
                return fillImageMetadata(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    public List<ImageMetadata> listImages() {
        List<ImageMetadata> metas = new ArrayList<ImageMetadata>();
        SQLiteDatabase db = mOpenDbHelper.getReadableDatabase();
        String tableName = CacheDbOpenHelper.IMAGES_TABLE_NAME;
        Cursor c = db.query(tableName, null, null, null,
                null, null, null);
        if (c.moveToFirst()) {
            do {
                ImageMetadata metadata = fillImageMetadata(c);
                metas.add(metadata);
            } while (c.moveToNext());
        }
        c.close();
        return metas;
    }

    /**
     * Updates the timestamp of every row with this imageId.
     */
    public void setImageLastUpdateTime(String imageId, long timestamp) {
        SQLiteDatabase db = mOpenDbHelper.getWritableDatabase();
        String tableName = CacheDbOpenHelper.IMAGES_TABLE_NAME;
        ContentValues cv = new ContentValues();
        cv.put(CacheStoreConstants.COLUMN_IMAGE_TIMESTAMP, timestamp);
        db.update(tableName, cv, CacheStoreConstants.COLUMN_IMAGE_ID + " = ?",
                new String[]{imageId});
    }

    public void removeImage(String imageId) {
        SQLiteDatabase db = mOpenDbHelper.getWritableDatabase();
        String tableName = CacheDbOpenHelper.IMAGES_TABLE_NAME;
        db.delete(tableName, CacheStoreConstants.COLUMN_IMAGE_ID + " = ?",
                new String[]{imageId});
    }

    /**
     * Reads the row the cursor is already positioned on, so callers must call moveToFirst or
     * moveToNext first.
     */
    private ImageMetadata fillImageMetadata(Cursor c) {
        long internalId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        String id = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_IMAGE_ID));
        String path = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_IMAGE_PATH));
        String mime = c.getString(c.getColumnIndex(CacheStoreConstants.COLUMN_IMAGE_MIME_TYPE));
        long timestamp = c.getLong(c.getColumnIndex(CacheStoreConstants.COLUMN_IMAGE_TIMESTAMP));
        ImageMetadata md = new ImageMetadata();
        md.setInternalId(internalId);
        md.setImageId(id);
        md.setPath(path);
        md.setMimeType(mime);
        md.setTimestamp(timestamp);
        return md;
    }
}
