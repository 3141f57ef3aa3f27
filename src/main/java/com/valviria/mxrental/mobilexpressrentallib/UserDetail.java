/*
 * Holds one user's account fields and a JSONObject mirror of them. The four string constructors
 * build that JSON from their arguments, each with its own set of keys. The JSONObject constructor
 * reads the fields back out of a given object and keeps that object as the JSON view. Reads and
 * writes go through two helpers that log a JSONException instead of throwing it.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail
{

    /**
     * Field initializers have already set mUserJson to null, so each string constructor starts a
     * new JSONObject. JSONObject.put with a null value removes the name, so new UserDetail(null,
     * "pw") yields JSON holding only Password.
     */
    public UserDetail(String email, String password){
        mEmail = email;
        mPassword = password;
        if(mUserJson == null) {
            mUserJson = new JSONObject();
        }
        mUserJson = putStringToJson(mUserJson, "Email",mEmail);
        mUserJson = putStringToJson(mUserJson, "Password",mPassword);
    }

    public UserDetail(String email, String password, String Mobile){
        mEmail = email;
        mPassword = password;
        mMobile = Mobile;
        if(mUserJson == null) {
            mUserJson = new JSONObject();
        }
        mUserJson = putStringToJson(mUserJson, "Email",mEmail);
        mUserJson = putStringToJson(mUserJson, "Password",mPassword);
        mUserJson = putStringToJson(mUserJson, "Mobile",mMobile);
    }

    /**
     * Writes empty Address, City and PinCode so those keys are present even though this
     * constructor takes no values for them.
     */
    public UserDetail(String UserName, String Email, String Mobile, String StateId, String CountryId, String Password){
        mEmail = Email;
        mName = UserName;
        mMobile = Mobile;
        mCountry = CountryId;
        mState = StateId;
        mPassword = Password;
        if(mUserJson == null) {
            mUserJson = new JSONObject();
        }
        mUserJson = putStringToJson(mUserJson, "Email",mEmail);
        mUserJson = putStringToJson(mUserJson, "Name",mName);
        mUserJson = putStringToJson(mUserJson, "Mobile",mMobile);
        mUserJson = putStringToJson(mUserJson, "CountryId",mCountry);
        mUserJson = putStringToJson(mUserJson, "StateId",mState);
        mUserJson = putStringToJson(mUserJson, "Password",mPassword);
        mUserJson = putStringToJson(mUserJson, "Address","");
        mUserJson = putStringToJson(mUserJson, "City","");
        mUserJson = putStringToJson(mUserJson, "PinCode","");
    }

    /**
     * Address is written under the Address key and Zip under PinCode. The JSON constructor reads
     * Address1 and Zip instead, so passing this JSON to it leaves mAddress1 and mZip null.
     */
    public UserDetail(String Email, String Password, String Mobile, String Name, String Address, String City, String Zip, String CountryId, String StateId){
        mEmail = Email;
        mPassword = Password;
        mMobile = Mobile;
        mAddress1 = Address;
        mCity = City;
        mCountry = CountryId;
        mZip = Zip;
        mState = StateId;
        mName = Name;
        if(mUserJson == null) {
            mUserJson = new JSONObject();
        }
        mUserJson = putStringToJson(mUserJson, "Email",mEmail);
        mUserJson = putStringToJson(mUserJson, "Password",mPassword);
        mUserJson = putStringToJson(mUserJson, "Mobile",mMobile);
        mUserJson = putStringToJson(mUserJson, "Name",mName);
        mUserJson = putStringToJson(mUserJson, "Address",mAddress1);
        mUserJson = putStringToJson(mUserJson, "City",mCity);
        mUserJson = putStringToJson(mUserJson, "PinCode",mZip);
        mUserJson = putStringToJson(mUserJson, "CountryId",mCountry);
        mUserJson = putStringToJson(mUserJson, "StateId",mState);
    }
    /**
     * Keeps the caller's object rather than a copy, so later changes to it show up in getUserJson.
     * A missing key keeps the null from the field initializer: a reply without BusinessName leaves
     * it null and logs a stack trace.
     */
    public UserDetail(JSONObject userjsonobject){
        mUserJson = userjsonobject;

        mUserMasterId = getStringFromJson(mUserJson, "UserMasterId", mUserMasterId);
        mName = getStringFromJson(mUserJson, "Name", mName);
        mEmail = getStringFromJson(mUserJson, "Email", mEmail);
        mPassword = getStringFromJson(mUserJson, "Password", mPassword);
        mAddress1 = getStringFromJson(mUserJson, "Address1", mAddress1);
        mAddress2 = getStringFromJson(mUserJson, "Address2", mAddress2);
        mCity = getStringFromJson(mUserJson, "City", mCity);
        mState = getStringFromJson(mUserJson, "StateId", mState);
        mCountry = getStringFromJson(mUserJson, "CountryId", mCountry);
        mZip = getStringFromJson(mUserJson, "Zip", mZip);
        mBusinessName = getStringFromJson(mUserJson, "BusinessName", mBusinessName);
        mMobile = getStringFromJson(mUserJson, "Mobile", mMobile);
    }

    public String getMobile() {
        return mMobile;
    }

    private String mUserMasterId = null;
    private String mName = null;
    private String mEmail = null;
    private String mPassword = null;
    private String mAddress1 = null;
    private String mAddress2 = null;
    private String mCity = null;
    private String mState = null;
    private String mCountry = null;
    private String mZip = null;
    private String mBusinessName = null;
    private String mMobile = null;
    private  JSONObject mUserJson = null;

    public String  getProfileName()
    {
        return mName;
    }
    public  String getUserMasterId()
    {
        return mUserMasterId;
    }
    /**
     * Returns the email, since no separate user-name field exists.
     */
    public String getUserName()
    {
        return mEmail;
    }
    public String getEmail()
    {
        return mEmail;
    }
    public JSONObject getUserJson()
    {
        return mUserJson ;
    }

    /**
     * Returns the value under mappedName, or existingString when getString throws JSONException,
     * for example because the key is absent.
     */
    private String getStringFromJson(JSONObject userjsonobject, String mappedName, String existingString){
        String rString = existingString;
        try {
            rString = userjsonobject.getString(mappedName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rString;
    }

    /**
     * Returns the object it was given, so the constructors' reassignments leave mUserJson pointing
     * at the same object. A JSONException from put is only logged.
     */
    private JSONObject putStringToJson(JSONObject userjsonobject, String mappedName, String  data){
        try {
            userjsonobject.put(mappedName, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  userjsonobject;
    }

}
