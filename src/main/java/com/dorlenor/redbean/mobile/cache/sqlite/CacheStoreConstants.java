/*
 * Shared string keys for the cache layer. They include column names that must match the schema in
 * CacheDbOpenHelper, and the status codes kept in each entity row's status column. They also cover
 * the keys written inside JSON entities (dbId, dbStatus), the objectId keys under which documents
 * are kept in the json table, and the names of fields in the stored config and delta objects.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

public class CacheStoreConstants {
	public static final String FAKE_REDBEAN_ID = "51fa21ec0cf281ccf9dfd183";
	/**
	 * These four values are both SQLite column names and, for redbeanId, the same string as
	 * REDBEAN_ID below.
	 */
	public static final String COLUMN_READBEAN_ID = "redbeanId";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ENTITY = "entity";

	/**
	 * Sync states of a row. getDelta sends NEW rows as toAdd, UPD rows as toMod and DEL rows as
	 * toDel, while NORM rows are skipped. storeDelta writes NORM for rows that come from the
	 * server, and deleteNewDel removes rows marked NEW or DEL.
	 */
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_UPD = "UPD";
	public static final String STATUS_DEL = "DEL";
	public static final String STATUS_NORM = "NORM";

	public static final String TOKEN = "token";
	public static final String HOST = "hostUrl";
	public static final String REDBEAN_ID = "redbeanId";
	public static final String VERSION = "version";
	/**
	 * 1000 × 3600 × 24 × 30 = 2,592,000,000, which is more than the int maximum of 2,147,483,647,
	 * so the 1000L literal makes the product long and keeps it from overflowing.
	 */
	public static final long TIME_30_DAY_MILLIS = 1000L * 3600 * 24 * 30;
	public static final String LAST_UPDATE_TIME = "lastUpdateTime";
	/**
	 * Fixed objectId keys for documents in the json table. ConnectionConfig reads the config
	 * document under OBJ_CONFIG_ID, and storeDelta stores the user merge array under
	 * OBJ_USER_MERGE_ID.
	 */
	public static final String OBJ_USER_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a4";
	public static final String OBJ_CONFIG_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a5";
	public static final String OBJ_BIZ_LASTUPDATE_TIME_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a6";
	public static final String OBJ_CONTACT_LASTUPDATE_TIME_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a7";
	public static final String OBJ_USER_LASTUPDATE_TIME_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a8";
	public static final String OBJ_USER_MERGE_ID = "00002469-a5b3-b1cc-0000-01413f5ea9a9";
	public static final String BIZCARD_ID = "id";
	public static final String CONTACT_ID = "contactId";
	/**
	 * dbStatus and dbId are field names inside the JSON entity, not table columns. insert and
	 * update copy dbStatus into the status column, and dbId mirrors the row's _id.
	 */
	public static final String DB_STATUS = "dbStatus";
	public static final String DB_ID = "dbId";
	public static final String USER_ID = "uid";

	public static final String PENDING_OP_DBNAME = "pendingOps";
	public static final String PENDING_OP_URI = "pending_uri";
	public static final String PENDING_OP_BODY = "pending_body";
	public static final String NATVIE_RECORD_ID = "nativeRecordId";
	public static final String USER_MERGE = "userMerge";

	/**
	 * COLUMN_OBJECT_ENTITY has the same value as COLUMN_ENTITY, since each table names its JSON
	 * text column entity.
	 */
	public static final String COLUMN_OBJECT_ID = "objectId";
	public static final String COLUMN_OBJECT_ENTITY = "entity";

	public static final String COLUMN_IMAGE_ID = "imageId";
	public static final String COLUMN_IMAGE_MIME_TYPE = "mimeType";
	public static final String COLUMN_IMAGE_PATH = "path";
	public static final String COLUMN_IMAGE_TIMESTAMP = "timestamp";
	/**
	 * These hold the same strings as the COLUMN_IMAGE_* constants above.
	 */
	public static final String IMAGE_ID = "imageId";
	public static final String IMAGE_PATH = "path";
	public static final String IMAGE_MIME_TYPE = "mimeType";
	public static final String IMAGE_TIMESTAMP = "timestamp";
	public static final String IMAGE_NAME = "imageCache";

}
