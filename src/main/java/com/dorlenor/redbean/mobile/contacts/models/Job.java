/*
 * Wraps one job JSONObject, made of department, title and organization, with null-tolerant
 * getters. It also builds that object from an Organization cursor row. Contact.setJob stores the
 * built object inside the profile, and Job can wrap what Contact.getJob returns.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job JSONObject model. Use to store and retrieve Job data information.
 */
public class Job {
    
    JSONObject job;
    
    /**
     * Constructor
     * 
     * @param job 
     */
    public Job(JSONObject job) {
        this.job = job;
    }

    /**
     * Getter of the department name.
     * 
     * @return department name
     */
    public String getDepartment() {
        return Contact.getJsonString(job, "department");
    }

    /**
     * Getter of the job's title.
     */
    public String getTitle() {
        return Contact.getJsonString(job, "title");
    }

    /**
     * Getter of the organization name.
     * 
     * @return organization name
     */
    public String getOrganization() {
        return Contact.getJsonString(job, "organization");
    }
    
    /**
     * Fill out the job structure with a specific cursor
     * 
     * @param cursor
     */
    public static JSONObject fill(Cursor cursor) {
        JSONObject job = new JSONObject();
        try {
            job.put("department",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)));
            job.put("organization",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
            job.put("title",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return job;
    }

}
