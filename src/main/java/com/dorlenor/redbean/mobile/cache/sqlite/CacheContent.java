/*
 * Defines the fixed strings through which callers address the data cache's content provider: the
 * authority, content URIs, the data column name and MIME types. Each URI is built by joining the
 * content scheme, the authority, a top-level path (cachedata or images) and, for most, a further
 * sub-path. Any code that matches these URIs must use the same path strings.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import android.net.Uri;

public class CacheContent {
  /**
   * The authority is the host part of every URI below, so changing it changes all of them at once.
   */
  public static final String AUTHORITY = "com.dorlenor.redbean.datacache.provider";

  public static final String CACHED_DATA = "cachedata";
  public static final String IMAGES = "images";

  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA);
  public static final Uri CONTENT_URI_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/contacts");
  public static final Uri CONTENT_URI_CONTACTS_DID = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/contacts/did");
  public static final Uri CONTENT_URI_CONTACTS_RID = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/contacts/rid");
  public static final Uri CONTENT_URI_CONTACTS_SVAE_UPDATE = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/contacts/saveorupdate");

  public static final Uri CONTENT_URI_BIZCARDS = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/bizcards");
  public static final Uri CONTENT_URI_BIZCARDS_DID = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/bizcards/did");
  public static final Uri CONTENT_URI_BIZCARDS_SVAE_UPDATE = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/bizcards/saveorupdate");

  public static final Uri CONTENT_URI_OBJECTS = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/objects");

  public static final Uri CONTENT_URI_DELTA_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/delta/contacts");
  public static final Uri CONTENT_URI_DELTA_BIZCARDS = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/delta/bizcards");

  public static final Uri CONTENT_URI_DBINIT = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/dbinit");
  public static final Uri CONTENT_URI_DBRENEW = Uri.parse("content://" + AUTHORITY + "/" + CACHED_DATA + "/dbrenew");

  /**
   * Unlike the others, the images URI sits under the images path rather than cachedata.
   */
  public static final Uri CONTENT_URI_IMAGES = Uri.parse("content://" + AUTHORITY + "/" + IMAGES);

  // the name of the field storing the data in the local DB
  public static final String COLUMN_NAME = "data";

  /**
   * All three types use the vnd.android.cursor.item prefix, which Android uses for a single-row
   * MIME type.
   */
  public static final String CONTENT_CONTACT_TYPE = "vnd.android.cursor.item/vnd.redbean.contact";
  public static final String CONTENT_BIZCARD_TYPE = "vnd.android.cursor.item/vnd.redbean.bizcard";
  public static final String CONTENT_OBJECT_TYPE = "vnd.android.cursor.item/vnd.redbean.object";
}
