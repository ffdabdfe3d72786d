/*
 * Serves cache requests from a Cordova web view. execute hands each action string to a worker on
 * the Cordova thread pool, and the worker reads or writes JSON rows through the app's content
 * provider, then answers through the CallbackContext. Contacts are also held in memory:
 * loadContacts reads the whole contact list at initialize and again whenever the provider reports
 * a change under the contacts URI. It builds a trimmed JSONArray for loadcontacts and a lowercase
 * name index for search. The configure action stores a settings object whose token multipost later
 * reads, so configure must run first. initialize also schedules a repeating broadcast to
 * IntervalSynReceiver.
 */
package com.dorlenor.redbean.mobile.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dorlenor.redbean.mobile.cache.remote.Syn;
import com.dorlenor.redbean.mobile.cache.service.IntervalSynReceiver;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheStoreConstants;
import com.dorlenor.redbean.mobile.rest.RESTfulApi;
import com.dorlenor.redbean.mobile.rest.ResponseCodeParserHandler;
import com.dorlenor.redbean.mobile.rest.ResponseHandler;
import com.dorlenor.redbean.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.ContactAccessor;
import org.apache.cordova.ContactAccessorSdk5;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.FileHelper;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: CachePlugin
 * @Description: Plugin for local cache mode
 *
 */
public class CachePlugin extends CordovaPlugin {
	
	private static final String LOG_TAG = "CachePlugin";
	
	/**
	 * Error codes sent back to JavaScript as the integer message of a PluginResult; execute sends
	 * NOT_SUPPORTED_ERROR when the Android release starts with 1.
	 */
	public static final int UNKNOWN_ERROR = 0;
    public static final int INVALID_ARGUMENT_ERROR = 1;
    public static final int TIMEOUT_ERROR = 2;
    public static final int PENDING_OPERATION_ERROR = 3;
    public static final int IO_ERROR = 4;
    public static final int NOT_SUPPORTED_ERROR = 5;
    public static final int PERMISSION_DENIED_ERROR = 20;
	
	/**
	 * Set in initialize from the activity and shared by every worker thread. Actions depend on
	 * initialize having run first, and onDestroy uses it to unregister the observer.
	 */
	private ContentResolver resolver;
	private ContactAccessor contactAccessor;
	
	/*
	 * 全局监控通讯录中的联系人变化，包括创建，删除，更新
	 */
	private ContactChangeObserver observer = new ContactChangeObserver(new Handler());
	
	/**
	 * Null means the contacts have not been loaded yet. loadcontacts polls until it is non-null,
	 * and renewDb sets it back to null. loadContacts always assigns a new array rather than
	 * editing the old one.
	 */
	private JSONArray storedContacts = null;
	
	/**
	 * Index for the search action, replaced as a whole by loadContacts. Each entry points at the
	 * same trimmed object that storedContacts holds, so search and loadcontacts return identical
	 * objects.
	 */
	private List<ContactsForSearch> contactsForSearch = new ArrayList<ContactsForSearch>();//常用于搜索的联系人
	
	/**
	 * Pairs a trimmed contact with its lowercase, space-separated name text, which search matches
	 * against.
	 */
	private class ContactsForSearch{
		JSONObject contact;
		String searchString;
	}
	
	/**
	 * Registered in initialize for the contacts URI and its descendants. It is built with new
	 * Handler() during field initialization, so callbacks arrive on the looper of the thread that
	 * constructed the plugin, and change-driven reloads run there rather than on the thread pool.
	 */
	class ContactChangeObserver extends ContentObserver {

        public ContactChangeObserver(Handler handler) {
            super(handler);
        }

        /**
         * Platforms that call only the single-argument form are forwarded to the two-argument one,
         * so both paths end in a full reload.
         */
        @Override
        public void onChange(boolean selfChange) {
        	onChange(selfChange,null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
        	Log.d(LOG_TAG, "ContactChangeObserver.onChange called");
        	loadContacts();
        }
    }
	
	/**
	 * 加载通讯录数据到缓存
	 */
	private void loadContacts(){
		// Reads the first row of the contacts URI, whose first column holds the entire contact
		// list as one JSON array string, and rebuilds both in-memory structures from it. No row at
		// all leaves an empty array.
		Cursor cursor = resolver.query(CacheContent.CONTENT_URI_CONTACTS,null,null,null,null);
		if(cursor.moveToFirst()){
			String contacts = cursor.getString(0);
			try {
				// Results are built in locals and assigned to the fields only after the loop
				// finishes, so a concurrent reader never sees a half-built list.
				JSONArray resultContacts = new JSONArray();
		    	List<ContactsForSearch> resultContactsForSearch = new ArrayList<ContactsForSearch>();
		    	
		    	long s = System.currentTimeMillis();
		    	
		    	JSONArray contactsObj = new JSONArray(contacts);
		    	
		    	Log.d(LOG_TAG, "JSONArrayTrans takes " + (System.currentTimeMillis() - s) + "ms");
		    	
		    	int len = contactsObj.length();
		    	for(int i = 0; i < len; i++){
					JSONObject aContact = contactsObj.getJSONObject(i);
					// optString with a null default yields null for a missing id. JSONObject.put
					// with a null value removes the key, so such copies simply lack contactId.
					String contactId = aContact.optString("contactId", null);
					
					// Contacts without a profile, or whose profile has neither name nor job, are
					// skipped entirely. Kept ones are copied with only contactId, name, job, the
					// three photo URLs, groups, isUser and isConnected.
					if(!aContact.isNull("profile")){
						JSONObject aProfile = aContact.getJSONObject("profile");
						if(!aProfile.isNull("name") || !aProfile.isNull("job")){//只有有名字或者公司信息的才缓存
						
							JSONObject newContact = new JSONObject();
							newContact.put("contactId", contactId);
							JSONObject newProfile = new JSONObject();
							newContact.put("profile", newProfile);
							if(!aProfile.isNull("name")){
								JSONObject name = aProfile.getJSONObject("name");
								newProfile.put("name",name);
							}
							if(!aProfile.isNull("job")){
								JSONObject job = aProfile.getJSONObject("job");
								newProfile.put("job",job);
							}
							if(!aProfile.isNull("photo")){
								JSONObject photo = aProfile.getJSONObject("photo");
								JSONObject newPhoto = new JSONObject();
								newProfile.put("photo", newPhoto);
								if(!photo.isNull("urlMedium")){
									newPhoto.put("urlMedium",photo.getString("urlMedium"));
								}
								if(!photo.isNull("urlOrigin")){
									newPhoto.put("urlOrigin",photo.getString("urlOrigin"));
								}
								if(!photo.isNull("urlThumbnail")){
									newPhoto.put("urlThumbnail",photo.getString("urlThumbnail"));
								}
							}
							if(!aContact.isNull("groups")){
								newContact.put("groups",aContact.getJSONArray("groups"));
							}
							
							if(!aContact.isNull("isUser")){
								newContact.put("isUser",aContact.getBoolean("isUser"));
							}
							
							if(!aContact.isNull("isConnected")){
								newContact.put("isConnected",aContact.getBoolean("isConnected"));
							}
							
							resultContacts.put(newContact);
							
							// The search text joins orientalName, lastName, firstName and
							// middleName in that order, each lowercased and followed by a space.
							// For example, lastName Li and firstName Wei give li wei with a
							// trailing space. A key of Wei is lowercased to wei and matches, and
							// so does i w, which spans both parts.
							if(!aProfile.isNull("name")){
								JSONObject name = aProfile.getJSONObject("name");
								StringBuilder s2 = new StringBuilder();
								if(!name.isNull("orientalName")){
									s2.append(name.getString("orientalName").toLowerCase()+" ");
								}
								if(!name.isNull("lastName")){
									s2.append(name.getString("lastName").toLowerCase()+" ");
								}
								if(!name.isNull("firstName")){
									s2.append(name.getString("firstName").toLowerCase()+" ");
								}
								if(!name.isNull("middleName")){
									s2.append(name.getString("middleName").toLowerCase()+" ");
								}
								// A name object with none of the four fields leaves the builder
								// empty. That contact is still returned by loadcontacts but never
								// by search.
								if(s2.length() != 0){
									//名字转小写后存入列表，用于搜索
									ContactsForSearch cs = new ContactsForSearch();
									cs.contact = newContact;
									cs.searchString = s2.toString();
									resultContactsForSearch.add(cs);
								}
								newProfile.put("name",	name);
							}
							
							
						}
					}
				}
		    	
		    	storedContacts = resultContacts;
		    	contactsForSearch = resultContactsForSearch;
			} catch (JSONException e) {
				e.printStackTrace();
				// On malformed JSON the contact array becomes empty so loadcontacts callers stop
				// waiting, while contactsForSearch keeps its previous list.
				storedContacts = new JSONArray();
			}
			
		}else{
			storedContacts = new JSONArray();
		}
		cursor.close();
	}
	
	/**
	 * Registers the observer with descendants included and starts the first contact load on the
	 * thread pool so startup is not held up, then schedules the sync alarm. Any exception is only
	 * logged, so later actions run with whatever state was set before the failure.
	 */
	@Override
	public void initialize(CordovaInterface cordova,CordovaWebView webView){
		super.initialize(cordova, webView);
		try {
			Log.i(LOG_TAG,"CachePlug initialize called");
			resolver = cordova.getActivity().getContentResolver();
			resolver.registerContentObserver(CacheContent.CONTENT_URI_CONTACTS,true, observer);
	    	this.cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			loadContacts();
	    		}
	    	});
			// 定时同步
			Context context = cordova.getActivity().getApplicationContext();
			// Request code 0 and no flags give the same PendingIntent for this receiver on every
			// initialize, and AlarmManager replaces an alarm with a matching intent, so repeated
			// initialization keeps one schedule. ELAPSED_REALTIME does not wake the device. The
			// first trigger is fifteen minutes after boot on the elapsed clock, not fifteen
			// minutes from now.
			PendingIntent tick = PendingIntent.getBroadcast(context, 0, new Intent(context, IntervalSynReceiver.class), 0);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick);
		} catch (Exception e) {
			Log.e(LOG_TAG,e.getMessage());
		} 
	}
	
	/**
	 * Unregisters the observer before the base teardown so the provider stops calling back into a
	 * destroyed plugin.
	 */
	@Override
	public void onDestroy(){
		Log.i(LOG_TAG,"onDestroy called");
		resolver.unregisterContentObserver(observer);
		super.onDestroy();
	}
	
	/**
	 * Returns true for every recognised action as soon as its work is queued; the answer arrives
	 * later from the worker through callbackContext. Returning false for an unknown action lets
	 * Cordova report it as invalid. Arguments are read on the calling thread, so a missing or
	 * mistyped argument throws JSONException out of execute before any work is queued.
	 */
	@Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Android只支持2.x或以上版本，遇到1.x版本直接返回
		if (Build.VERSION.RELEASE.startsWith("1.")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                    NOT_SUPPORTED_ERROR));
            return true;
        }
		
		if (this.contactAccessor == null) {
            this.contactAccessor = new ContactAccessorSdk5(this.webView, this.cordova);
        }
		
		//本地配置数据存储
		if(action.equals("configure")){
			// The config object is stored whole as the data of the fixed config row, where
			// multipost later reads its token field. The reply is the number of rows the provider
			// reports as updated.
			final JSONObject config = args.getJSONObject(0);
			cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try{
						Log.i(LOG_TAG,"configure db");
						ContentValues values = new ContentValues();
						values.put("data", config.toString());
						Uri uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon().appendPath(CacheStoreConstants.OBJ_CONFIG_ID).build();
						int noUpdated = resolver.update(uri, values, null, null);
						callbackContext.success(noUpdated);
					}catch (Exception e) {
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					}
				}
			});
		}//初始化表，取消此方法
		else if(action.equals("init")){
			cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						Log.i(LOG_TAG,"initialize db -  ignored this command");
						callbackContext.success(0);
					} catch (Throwable t) {
						t.printStackTrace();
						callbackContext.error(Utils.errorJSON(-1, t.getMessage()));
					} 
				}});
		}
		//重建表
		else if(action.equals("renewDb")){
			cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						Log.i(LOG_TAG,"renew db");
						// With the cache cleared, later loadcontacts calls wait until loadContacts
						// runs again, for example when the observer reports a change.
						storedContacts = null;//清空通讯录缓存
						ContentValues values = new ContentValues();
						Uri uri = CacheContent.CONTENT_URI_DBRENEW;
						// The DBRENEW URI is updated with empty values, and the caller receives
						// the provider's update count.
						int noUpdated = resolver.update(uri, values, null, null);
						callbackContext.success(noUpdated);
					} catch (Throwable t) {
						t.printStackTrace();
						callbackContext.error(Utils.errorJSON(-1, t.getMessage()));
					} 
				}});
		}//往服务器发起 Multipart 的POST请求,用于传送图片数据
		else if(action.equals("multipost")){
	    	try {
	    		// Network availability is checked on the calling thread, so an offline request
	    		// fails before any file is opened.
	    		if(!Utils.isNetworkAvailable(cordova.getActivity().getApplicationContext())){
	    			callbackContext.error(Utils.errorJSON(-1, "网络连接中断")); 
		    		return true;
		    	}
	    		final JSONArray selfargs = args;
	    		// Argument layout: index 0 is the target URL, index 1 the JSON data, and any
	    		// further entries are file paths to upload.
	    		final String targetUrl = args.getString(0);
	    		final JSONObject data = args.getJSONObject(1);
	    		this.cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							ContentResolver resolver = CachePlugin.this.cordova.getActivity().getApplicationContext().getContentResolver();
							Uri uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon().appendPath(CacheStoreConstants.OBJ_CONFIG_ID).build();
							Cursor cursor = resolver.query(uri, null, null, null, null);
							// Without a stored config row there is no token, so the request is
							// refused with an error.
							if(cursor.moveToFirst()){
								String configStr = cursor.getString(0);
								cursor.close();
								JSONObject config = new JSONObject(configStr);
								final String token = config.getString("token");
								long start = System.currentTimeMillis();
								Log.d(LOG_TAG, "build request");
								final MultipartEntity reqEntity = new MultipartEntity();
						    	if(data != null){
						    		Log.d(LOG_TAG, "DATA TO SEND:" + data.toString());
						    		StringBody stringBody = new StringBody(data.toString(), "application/json", Charset.forName("UTF-8"));
						    		reqEntity.addPart("jsonData", stringBody);
						    	}
						    	// Exactly one file is sent as a part named picture. Two or more
						    	// files are each sent as a part named after their file name. For
						    	// example, arguments url, data and /sdcard/a/b.png give one part,
						    	// picture; adding /sdcard/a/c.png instead gives parts b.png and
						    	// c.png.
						    	if(selfargs.length() == 3){//add one part
						    		String fullPath = selfargs.getString(2);
						    		String mimeType = FileHelper.getMimeType(fullPath, cordova);
							        Log.i(LOG_TAG, "mimeType:" + mimeType);
							        if(mimeType == null){
							        	//默认传jpg
							        	mimeType = "image/jpg";
							        }
						    		Log.i(LOG_TAG, "fullPath:" + fullPath);
						    		buildPart(fullPath, "picture", mimeType, reqEntity);
						    	}else if(selfargs.length() > 3){
						    		for(int i = 2; i < selfargs.length(); i++){
						    			String fullPath = selfargs.getString(i);
							    		String mimeType = FileHelper.getMimeType(fullPath, cordova);
								        Log.i(LOG_TAG, "mimeType:" + mimeType);
								        if(mimeType == null){
								        	//默认传jpg
								        	mimeType = "image/jpg";
								        }
							    		Log.i(LOG_TAG, "fullPath:" + fullPath);
							    		buildPart(fullPath, mimeType, reqEntity);
						    		}
						    	}
						    	// The anonymous RESTfulApi routes outcomes back to JavaScript: a
						    	// transport failure calls error with its code and message, a
						    	// parsed error object calls error, and a parsed result calls
						    	// success.
						    	RESTfulApi restful = new RESTfulApi(token, null){
						    		@Override
						    		public void requestFail(String requestTag, int code, String msg){
						    			super.requestFail(requestTag, code, msg);
						    			callbackContext.error(Utils.errorJSON(code, msg));
						    		}
						    		
						    		@Override
						    		public ResponseHandler getResponseHandler(){
						    			return new ResponseCodeParserHandler(){

											@Override
											protected void processErrorResponse(
													JSONObject error) {
												callbackContext.error(error);
											}

											@Override
											protected void processResultResponse(
													JSONObject result) {
												callbackContext.success(result);
											}
						    			};
						    		}
						    	};
						    	Log.d(LOG_TAG, "build request done, takes " + (System.currentTimeMillis() - start));
						    	Log.d(LOG_TAG, "POST " + targetUrl);
						    	restful.asyncMultiplePostRequest(targetUrl, targetUrl, reqEntity);// using targetUrl as request code, it doesn't matter.
							}else{
								cursor.close();
								Log.i(LOG_TAG,"No config found");
								callbackContext.error(Utils.errorJSON(-1, "未指定连接参数"));
							}
						} catch (Throwable t) {
							// Failures while reading the config, opening files or building parts
							// land here and are reported with code -1.
							t.printStackTrace();
							callbackContext.error(Utils.errorJSON(-1, t.getMessage()));
						}
					}});
			} catch (Throwable t) {
				// Catches failures on the calling thread, such as the network check or reading the
				// arguments, before any worker is queued.
				t.printStackTrace();
				callbackContext.error(Utils.errorJSON(-1, t.getMessage()));
			}
	    }//往服务器发起 Multipart 的POST请求 END
	    
		//存储增量信息
	    else if(action.equals("storedelta")){
	    	// Each delta is inserted as a new row under the delta contacts URI, and the caller
	    	// receives an empty success.
	    	final JSONObject delta = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
	    	@Override
			public void run() {
	    		try{
	    			Log.i(LOG_TAG,"storedelta db");
					ContentValues values = new ContentValues();
					values.put("data", delta.toString());
					Uri uri = CacheContent.CONTENT_URI_DELTA_CONTACTS;
					resolver.insert(uri, values);
					callbackContext.success();
			    }catch (Exception e) {
					callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
				}
			}
	    	});
	    }
	    //载入通讯录信息
	    else if (action.equals("loadcontacts")) {
	    	final long s = System.currentTimeMillis();
	    	cordova.getThreadPool().execute(new Runnable(){
	    	@Override
			public void run() {
	    		// Polls every 100 ms until a load has published storedContacts. An interrupt is
	    		// logged and the loop keeps waiting, so this worker stays occupied for as long as
	    		// the contacts remain unloaded.
	    		while(storedContacts == null){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	    		Log.d(LOG_TAG, "Load cached contacts takes " + (System.currentTimeMillis() - s) + "ms");
		    	callbackContext.success(storedContacts);
			}
	    	});
	    }
	    //根据关键字搜索联系人
	    else if(action.equals("search")){
	    	// The key is lowercased once so that matching against the lowercase index ignores
	    	// case. The test is a plain substring check, so results keep the index order.
	    	final String searchKey = args.getString(0).toLowerCase();
	    	cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			JSONArray result = new JSONArray();
	    			
	    			// The iterator is taken from the list the field holds at this moment, so a
	    			// concurrent reload does not disturb it; loadContacts assigns a new list
	    			// instead of changing the old one.
	    			Iterator<ContactsForSearch> contactsIterator = contactsForSearch.iterator();
		    		while(contactsIterator.hasNext()){
		    			ContactsForSearch cs = contactsIterator.next();
		    			if(cs.searchString.contains(searchKey)){
		    				result.put(cs.contact);
		    			}
		    		}
	    			Log.d(LOG_TAG, result.toString());
	    			callbackContext.success(result);
	    		}})
	    	;
	    }
	    //根据数据库ID查找联系人
	    else if(action.equals("getcontact")){
	    	final String dbId = args.getString(0);
	    	cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			// The database id is appended as a path segment. The first column of the first
	    			// row is the contact JSON, and no row gives a Not found error.
	    			Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_CONTACTS_DID, dbId);
	    			Cursor cursor = resolver.query(uri, null, null, null, null);
	    			if(cursor.moveToFirst()){
	    				String contactStr = cursor.getString(0);
	    				Log.w(LOG_TAG, contactStr);
	    				try {
							JSONObject contact = new JSONObject(contactStr);
							callbackContext.success(contact);
						} catch (JSONException e) {
							callbackContext.error(e.getMessage());
						}
	    			}else{
	    				callbackContext.error(Utils.errorJSON(-1, "Not found"));
	    			}
	    			cursor.close();
				}});
	    }
	    //根据云ID查找联系人
	    else if(action.equals("getcontactbyContactId")){
	    	final String rid = args.getString(0);
	    	cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			// Same lookup as getcontact but through the contactId URI, so the caller
	    			// passes the contact's contactId rather than the row id.
	    			Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_CONTACTS_RID, rid);
	    			Cursor cursor = resolver.query(uri, null, null, null, null);
	    			if(cursor.moveToFirst()){
	    				String contactStr = cursor.getString(0);
	    				try{
							JSONObject contact = new JSONObject(contactStr);
							callbackContext.success(contact);
						}catch (JSONException e){
							callbackContext.error(e.getMessage());
						}
	    			}else{
	    				callbackContext.error(Utils.errorJSON(-1, "Not found"));
	    			}
	    			cursor.close();
	    		}
	    	});
	    }
	    //新增一个联系人
	    else if(action.equals("savecontact")){
	    	try {
	    		final JSONObject contact = args.getJSONObject(0);
	    		cordova.getThreadPool().execute(new Runnable(){
	    			@Override
	    			public void run() {
	    				ContentValues values = new ContentValues();
		    			values.put("data", contact.toString());
		    			Uri uri = CacheContent.CONTENT_URI_CONTACTS;
		    			// The provider returns the new row's URI. Its last segment, the row id, is
		    			// added to the contact as dbId before the contact is returned.
		    			Uri r = resolver.insert(uri, values);
		    			String dbId = r.getLastPathSegment();
		    			try {
							contact.put("dbId", dbId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    			callbackContext.success(contact);
	    		}});
	    	} catch (Throwable t) {
				t.printStackTrace();
			}
		}//保存联系人 END
	    //更新联系人
	    else if(action.equals("updatecontact")){
	    	final JSONObject contactEntity = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						ContentValues values = new ContentValues();
						values.put("data", contactEntity.toString());
						Uri uri = CacheContent.CONTENT_URI_CONTACTS_DID;
						resolver.update(uri, values, null, null);
						callbackContext.success(contactEntity);
					} catch (Exception e) {
						callbackContext.error(e.getMessage());
					}
				}});
	    }
	    else if(action.equals("saveorupdatecontact")){
	    	final JSONObject contactEntity = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						ContentValues values = new ContentValues();
						values.put("data", contactEntity.toString());
						Uri uri = CacheContent.CONTENT_URI_CONTACTS_SVAE_UPDATE;
						// The save-or-update URI goes through insert, and the returned row id is
						// added as dbId, as in savecontact.
						Uri r = resolver.insert(uri, values);
						String dbId = r.getLastPathSegment();
						try {
							contactEntity.put("dbId", dbId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    			callbackContext.success(contactEntity);
					} catch (Exception e) {
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					}
				}});
	    }//保存联系人 END
	    //删除联系人
	    else if(action.equals("deletecontact")){
	    	final String dbId =	args.getString(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_CONTACTS_DID, dbId);
					// Answers with the count of deleted rows.
					int i = resolver.delete(uri, null, null);
					callbackContext.success(i);
				}});
	    }
	    //载入名片列表
	    else if(action.equals("loadbizcards")){
	    	cordova.getThreadPool().execute(new Runnable(){
	    	@Override
			public void run() {
	    		// All business cards are stored as one JSON array in the first column of one row.
	    		// No row yields an empty array rather than an error.
	    		Cursor cursor = resolver.query(CacheContent.CONTENT_URI_BIZCARDS,null,null,null,null);
				if(cursor.moveToFirst()){
					String bizcards = cursor.getString(0);
					try {
						JSONArray storedbizcards = new JSONArray(bizcards);
						callbackContext.success(storedbizcards);
					} catch (JSONException e) {
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					}
				}else{
					callbackContext.success(new JSONArray());
				}
				cursor.close();
	    	}});
	    }
	    //根据数据库ID查找名片
	    else if(action.equals("getbizcard")){
	    	final String dbId = args.getString(0);
	    	cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			// Looked up by row id like getcontact, except that parse failures are returned
	    			// through errorJSON with code -1.
	    			Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_BIZCARDS_DID, dbId);
	    			Cursor cursor = resolver.query(uri, null, null, null, null);
	    			if(cursor.moveToFirst()){
	    				String bozcardStr = cursor.getString(0);
	    				try {
							JSONObject bizcard = new JSONObject(bozcardStr);
							callbackContext.success(bizcard);
						} catch (JSONException e) {
							callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
						}
	    			}else{
	    				callbackContext.error(Utils.errorJSON(-1, "Not found"));
	    			}
	    			cursor.close();
	    		}
	    	});
	    }
	    //保存名片
	    else if(action.equals("savebizcard")){
	    	final JSONObject bizcard = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
	    		@Override
	    		public void run() {
	    			ContentValues values = new ContentValues();
	    			values.put("data", bizcard.toString());
	    			Uri uri = CacheContent.CONTENT_URI_BIZCARDS;
	    			// As with savecontact, the last segment of the returned URI becomes the card's
	    			// dbId.
	    			Uri r = resolver.insert(uri, values);
	    			String dbId = r.getLastPathSegment();
	    			try {
						bizcard.put("dbId", dbId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			callbackContext.success(bizcard);
	    		}});
	    }//保存名片 END
	    //更新名片
	    else if(action.equals("updatebizcard")){
	    	final JSONObject bizcard = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						ContentValues values = new ContentValues();
						values.put("data", bizcard.toString());
						Uri uri = CacheContent.CONTENT_URI_BIZCARDS_DID;
						resolver.update(uri, values, null, null);
						callbackContext.success(bizcard);
					} catch (Exception e) {
						callbackContext.error(e.getMessage());
					}
				}});
	    }
	    //保存或更新名片
	    else if(action.equals("saveorupdatebizcard")){
	    	final JSONObject bizcardEntity = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					try {
						ContentValues values = new ContentValues();
						values.put("data", bizcardEntity.toString());
						Uri uri = CacheContent.CONTENT_URI_BIZCARDS_SVAE_UPDATE;
						// Same insert-and-tag flow as saveorupdatecontact, but on the business
						// card save-or-update URI.
						Uri r = resolver.insert(uri, values);
						String dbId = r.getLastPathSegment();
						try {
							bizcardEntity.put("dbId", dbId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    			callbackContext.success(bizcardEntity);
					} catch (Exception e) {
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					}
				}});
	    }//保存或更新名片 END
	    //删除名片
	    else if(action.equals("deletebizcard")){
	    	final String dbId =	args.getString(0);
	    	cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run() {
					Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_BIZCARDS_DID, dbId);
					int i = resolver.delete(uri, null, null);
					callbackContext.success(i);
				}});
	    }
	    //载入当前用户信息
	    else if(action.equals("getuser")){
	    	cordova.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					try{
		    			// The current user lives in the objects table under the fixed OBJ_USER_ID
		    			// row, which putuser and deleteuser also address.
		    			Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_ID);
		    			Cursor cursor = resolver.query(uri, null, null, null, null);
		    			if(cursor.moveToFirst()){
		    				String userStr = cursor.getString(0);
		    				try {
								JSONObject user = new JSONObject(userStr);
								callbackContext.success(user);
							} catch (JSONException e) {
								callbackContext.error(e.getMessage());
							}
		    			}else{
		    				callbackContext.error(Utils.errorJSON(-1, "用户未找到"));
		    			}
		    			cursor.close();
					}catch (Throwable e) {
						e.printStackTrace();
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					} 
				}

			});
	    }
	    //存储当前用户信息
	    else if(action.equals("putuser")){
	    	final JSONObject user = args.getJSONObject(0);
	    	cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try{
						ContentValues values = new ContentValues();
						values.put("data", user.toString());
						Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_ID);
						// Writes by update, not insert, on the fixed user row, then tags the
						// returned object with that row id as dbId.
						resolver.update(uri, values, null, null);
						user.put("dbId", CacheStoreConstants.OBJ_USER_ID);
						callbackContext.success(user);
					}catch (Throwable e) {
						e.printStackTrace();
						callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
					}
				}
			});
	    }
	    //删除当前用户信息
	    else if(action.equals("deleteuser")){
	    	cordova.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_ID);
	    			// The delete count is ignored, and the caller always gets an empty success.
	    			resolver.delete(uri, null, null);
	    			callbackContext.success();
				}

			});
	    }
	    //云同步
	    else if(action.equals("syn")){
	    	 // Like multipost, sync is refused on the calling thread when no network is available.
	    	 if(!Utils.isNetworkAvailable(cordova.getActivity().getApplicationContext())){
	    		 callbackContext.error(Utils.errorJSON(-1, "网络连接中断")); 
		    		return true;
		    	}
	    	 final int flag = args.getInt(0);
	    	 
	    	 cordova.getThreadPool().execute(new Runnable() {
					
					@Override
					public void run() {
						try{
							Log.d(LOG_TAG,"Start synchronization");
							// Every completion goes to success, with the result code and reason
							// packed by Utils.errorJSON, so JavaScript has to read the code to
							// tell outcomes apart. Exceptions thrown while starting the sync go to
							// error with code -1.
							Syn syn = new Syn(){
								@Override
								public void complete(int codeResult, String reason) {
									super.complete(codeResult, reason);
									callbackContext.success(Utils.errorJSON(codeResult, reason));
								}
							};
							// The flag from argument index 0 is passed through unchanged, together
							// with the application context.
							syn.syn(flag,cordova.getActivity().getApplicationContext());
						}catch (Exception e) {
							e.printStackTrace();
							callbackContext.error(Utils.errorJSON(-1, e.getMessage()));
						}
					}
				
	    	 });
	    }else{
	    	Log.i(LOG_TAG,"No action found");
	    	return false;
	    }
		return true;
    }
	
	/**
	 * Passing null as the name makes the four-argument form derive the part name from the path.
	 */
	private void buildPart(String fullPath, String mimeType, MultipartEntity reqEntity) throws IOException{
		buildPart(fullPath, null, mimeType, reqEntity);
	}
	
	/**
	 * The name is the text after the last slash, so /sdcard/a/b.png gives b.png; a path with no
	 * slash gives lastIndexOf -1, so the whole path is used. The same name serves as the multipart
	 * field name and the file name, and the stream is opened by FileHelper from the URI string.
	 */
	private void buildPart(String fullPath, String fileName, String mimeType, MultipartEntity reqEntity) throws IOException{
    	if(fileName == null){
    		int n = fullPath.lastIndexOf('/');
    		fileName = fullPath.substring(n + 1);
    	}
		InputStream stream = FileHelper.getInputStreamFromUriString(fullPath, cordova);
		InputStreamBody bab = new InputStreamBody(stream, mimeType, fileName);
		reqEntity.addPart(fileName, bab);
	}
}
