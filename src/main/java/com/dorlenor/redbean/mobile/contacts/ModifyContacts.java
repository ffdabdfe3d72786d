/*
 * Writes a Contact model back to the Android contacts provider as one batch of operations.
 * modifyContact first queues an account update of the raw contact and a name update. For phones,
 * emails, addresses and organization it then queues a delete of all existing rows of that kind
 * followed by inserts of the new ones, then updates of note and birthday, and last a delete and
 * optional insert of the photo. Each delete is queued before the inserts of the same kind, so the
 * new rows are not removed. getAddressType and getOrgType turn type strings into provider type
 * constants.
 */
package com.dorlenor.redbean.mobile.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dorlenor.redbean.mobile.contacts.models.Address;
import com.dorlenor.redbean.mobile.contacts.models.Contact;
import com.dorlenor.redbean.mobile.contacts.models.Email;
import com.dorlenor.redbean.mobile.contacts.models.Job;
import com.dorlenor.redbean.mobile.contacts.models.MobileNumber;
import com.dorlenor.redbean.mobile.contacts.models.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for modifying contacts. Modifies the content provider for contacts.
 * Fields that can be modified: name 
 * phone numbers
 * emails 
 * addresses
 * organizations
 * note
 * birthday
 * photo
 */
public class ModifyContacts {
	private static final String LOG_TAG =  "ModifyContacts";
	
	/**
	 * All work is in static methods, and an instance holds no state.
	 */
	public ModifyContacts() {
	    
	}
	
	/**
	 * Modify contact in database
	 * 
	 * @param contact
	 * @param accountType
	 * @param accountName
	 * @param ctx
	 * @return the contact id if contact was modified, null otherwise
	 */
	public static String modifyContact(final Contact contact, final String accountType, final String accountName, final Context ctx) {

		// id selects rows by contact id (name, note, birthday). rawId selects rows by raw contact
		// id (account, phones, emails, addresses, organization, photo). A null in either only logs a
		// warning; the operations are still queued.
		String id = contact.getNativeRecordId();
		String rawId = contact.getRawId();
		if (id == null) {
			Log.w(LOG_TAG, "Unique contact Id missed, not modify the raw contact table");
		}
		// Cleared only when applyBatch throws one of the two caught exceptions; other exceptions
		// raised while building the batch reach the caller.
		boolean retVal = true;

		// Operations run in list order when the batch is applied, so the delete-before-insert
		// order of each section matters.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Set the account of the raw contact
		ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
				.withSelection(RawContacts._ID + "=?", new String[] { rawId + "" })
				.withValue(RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(RawContacts.ACCOUNT_NAME, accountName).build());

		/*******************
		 * Modify Name
		 *****************/
		if ( contact.isNameDefine() ){
		    // Updates only an existing structured-name row of the contact; when none matches, no
		    // name row is created.
		    JSONObject name = contact.getName();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });
            // The display name prefers orientalName, then firstName, then lastName. Example:
            // {firstName: Ann, lastName: Lee} gives display name Ann, given name Ann and family
            // name Lee.
            if(!name.isNull("orientalName")){
                builder.withValue( StructuredName.DISPLAY_NAME, Contact.getJsonString(name,"orientalName"));
            }else{
                if(!name.isNull("firstName")) builder.withValue( StructuredName.DISPLAY_NAME, Contact.getJsonString(name,"firstName"));
                else if(!name.isNull("lastName")) builder.withValue( StructuredName.DISPLAY_NAME, Contact.getJsonString(name,"lastName"));
            }
            builder.withValue( StructuredName.FAMILY_NAME, Contact.getJsonString(name,"lastName"));
            builder.withValue( StructuredName.MIDDLE_NAME, Contact.getJsonString(name,"middleName"));
            builder.withValue( StructuredName.GIVEN_NAME, Contact.getJsonString(name,"firstName"));
            ops.add(builder.build());
		}
		

		/**************************************
		 * Modify Phone numbers
		 *************************************/
		 if ( rawId == null ){
			 // With rawId null, each rawId + "" selection below becomes the text "null", and the
			 // inserts carry a null raw contact id.
			 Log.w(LOG_TAG, "Raw contact Id missed, not modify the data table");
		 }
		 
		 // Delete all the phones
		 ops.add(ContentProviderOperation
                 .newDelete(Data.CONTENT_URI)
                 .withSelection(
                                 ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                 + ContactsContract.Data.MIMETYPE + "=?",
                                 new String[] { rawId + "", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }).build());
		 
		// Add the mobile numbers
        JSONArray mobileNumbers = contact.getMobiles();
        // Each number is inserted as a new row after the phone delete above, so the raw contact
        // ends with only the numbers queued here.
        for ( int i = 0; i < mobileNumbers.length(); i++ ) {
            MobileNumber number = null;
	        try {
	            number = new MobileNumber(mobileNumbers.getJSONObject(i));
	        } catch (JSONException e) {
	            e.printStackTrace();
	            // A malformed entry is skipped and the rest are still inserted.
	            continue;
	        }
    		ContentValues contentValues = new ContentValues();
    		contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
    		contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    		contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getE164Number());
    		contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, Contact.getPhoneType(number.getType()));
    
    		ops.add(ContentProviderOperation
    				.newInsert(Data.CONTENT_URI).withValues(contentValues)
    				.build());
        }

        /**************************************
         * Modify Emails
         *************************************/
         // Delete all the emails
         ops.add(ContentProviderOperation
                 .newDelete(Data.CONTENT_URI)
                 .withSelection(
                                 ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                 + ContactsContract.Data.MIMETYPE + "=?",
                                 new String[] { rawId + "", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }).build());
         
         // An entry that is not an object is skipped alone. When emails is not an array, none are
         // added and the delete stays in the batch.
         try{
             JSONArray emails = contact.getEmails();
             // Add the emails
             for ( int i = 0; i < emails.length(); i++ ) {
                 // Any JSONException inside this loop ends it, and inserts queued before it stay
                 // in the batch.
                 JSONObject entry = emails.optJSONObject(i);
                 if (entry == null) continue;
                 Email email = new Email(entry);
                 ContentValues contentValues = new ContentValues();
                 contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                 contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                 contentValues.put(ContactsContract.CommonDataKinds.Email.DATA1, email.getEmail());
                 // Email type strings go through Contact.getContactType, not through a helper of
                 // this class.
                 contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, Contact.getContactType(email.getType()));
             
                 ops.add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI).withValues(contentValues)
                                .build());
             }
         }catch(JSONException e){
             e.printStackTrace();
         }

         /**************************************
          * Modify adresses
          *************************************/

         // Delete all the adresses
         ops.add(ContentProviderOperation
                 .newDelete(Data.CONTENT_URI)
                 .withSelection(
                                 ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                 + ContactsContract.Data.MIMETYPE + "=?",
                                 new String[] { rawId + "", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }).build());
         // As with emails, an entry that is not an object is skipped alone.
         try{
             JSONArray addresses = contact.getAddresses();
             // Add the adresses
             for ( int i = 0; i < addresses.length(); i++ ) {
                 JSONObject entry = addresses.optJSONObject(i);
                 if (entry == null) continue;
                 Address address = new Address(entry);
                 ContentValues contentValues = new ContentValues();
                 contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                 contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                 // Unknown or missing types become TYPE_WORK through getAddressType.
                 contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, getAddressType(address.getType()));
                 // line2 is stored as the formatted address and line1 as the street.
                 contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getLine2());
                 contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getLine1());
                 ops.add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI).withValues(contentValues)
                                .build());
             }
         }catch(JSONException e){
             e.printStackTrace();
         }
         
         /**************************************
          * Modify organizations
          *************************************/
 	    // Delete all the organizations
        ops.add(ContentProviderOperation
              .newDelete(Data.CONTENT_URI)
              .withSelection(
                              ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                              + ContactsContract.Data.MIMETYPE + "=?",
                              new String[] { rawId + "", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }).build());
        
         // At most one organization row is written, after all existing ones were deleted.
         if ( contact.isJobDefined() ){
         	Job job = new Job(contact.getJob());
                 ContentValues contentValues = new ContentValues();
                 contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                 contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                 // getOrgType(null) always yields TYPE_WORK.
                 contentValues.put(ContactsContract.CommonDataKinds.Organization.TYPE, getOrgType(null));
                 contentValues.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, job.getDepartment());
                 contentValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, job.getOrganization());
                 contentValues.put(ContactsContract.CommonDataKinds.Organization.TITLE, job.getTitle());
                 ops.add(ContentProviderOperation
                                .newInsert(Data.CONTENT_URI).withValues(contentValues)
                                .build());
         }
         
         /**************************************
          * Modify others
          *************************************/
         
         // Modify note
         String note = contact.getRemarker();
         // Note and birthday are updates, not delete-and-insert, so they only change rows that
         // already exist for the contact id.
         ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                     .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND "
                                 + ContactsContract.Data.MIMETYPE + "=?",
                                 new String[] { id,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE })
                         .withValue(Note.NOTE, note).build());
         
         // Modify birthday
         
         String birthday = contact.getBirthday();
         // Matches only birthday events: the type constant is passed as its decimal string in the
         // selection and written again as an int. The birthday text is stored unchanged.
         ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                 .withSelection(Data.CONTACT_ID + "=? AND "
                         + Data.MIMETYPE + "=? AND "
                         + ContactsContract.CommonDataKinds.Event.TYPE + "=?",
                         new String[] { id,
                             ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 
                             ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + "" }
                         )
                         .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                 .withValue(ContactsContract.CommonDataKinds.Event.DATA1, birthday).build());
        
         // Delete all the existing photos
        ops.add(ContentProviderOperation
              .newDelete(Data.CONTENT_URI)
              .withSelection(
                              ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                              + ContactsContract.Data.MIMETYPE + "=?",
                              new String[] { rawId + "", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }).build());
        
        // Add new photo
        if ( contact.isPhotoDefined() ){
            // The photo's origin uri is turned into bytes by Contact.getPhotoBytes, and those
            // bytes go into the photo column as they are.
            String photoUrl = new Photo(contact.getPhoto()).getUriOrigin();
            byte[]photo = Contact.getPhotoBytes(photoUrl,ctx);
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            // IS_SUPER_PRIMARY set to 1 makes this photo the primary one for the aggregated
            // contact.
            contentValues.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,1);
            contentValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO,photo);
    
            ops.add(ContentProviderOperation
                           .newInsert(Data.CONTENT_URI).withValues(contentValues)
                           .build());
        }

		// Try to update the contact
		try {
		    // Runs every queued operation against the contacts authority in list order.
		    ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY,ops);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			Log.e(LOG_TAG, Log.getStackTraceString(e), e);
			retVal = false;
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			Log.e(LOG_TAG, Log.getStackTraceString(e), e);
			retVal = false;
		}
		// On success the contact id is returned, which is null when the contact had none.
		return retVal ?  id  : null;
	}
	
	/**
	 * Matching ignores case, and null or an unknown value gives TYPE_WORK. Example: "Home" becomes
	 * TYPE_HOME.
	 */
	private static int getAddressType(final String sType) {
		int type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
		if ( sType != null ) {
			if ("work".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        	} else if ("other".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        	} else if ("home".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        	}
		}
		return type;
	}
	
	/**
	 * Same pattern as getAddressType: case is ignored, "custom" gives TYPE_CUSTOM, and null or any
	 * other value gives TYPE_WORK.
	 */
	private static int getOrgType(final String sType){
		int type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
		if ( sType != null ) {
			if ("work".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
        	} else if ("other".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
        	} else if ("custom".equals(sType.toLowerCase())) {
        		type = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
        	}
		}
		return type;
	}
	
}
