/*
 * Holds FTP connection settings copied from a JSON object at construction. The IPAddress,
 * Password, UserName, Folder and Port values go into fields and are exposed through getters with
 * no setters. A missing key leaves its field null, because getStringFromJson falls back to the
 * field's current value, which starts as null.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpDetail {

    private String mIPAddress = null;
    private String mPassword = null;
    private String mUserName = null;
    private String mFolderName = null;
    private String mPortNumber = null;

    /**
     * Keeps the source JSON, which is not read again after the constructor.
     */
    private JSONObject mFtpDetailJson = null;
    public FtpDetail(JSONObject ftpdetailjsonobject) {
        this.mFtpDetailJson = ftpdetailjsonobject;
        this.mIPAddress = getStringFromJson(mFtpDetailJson, "IPAddress",
                this.mIPAddress);
        this.mPassword = getStringFromJson(mFtpDetailJson, "Password",
                this.mPassword);
        this.mUserName = getStringFromJson(mFtpDetailJson, "UserName",
                this.mUserName);
        this.mFolderName = getStringFromJson(mFtpDetailJson, "Folder",
                this.mFolderName);
        this.mPortNumber = getStringFromJson(mFtpDetailJson, "Port",
                this.mPortNumber);
    }


    public String getIPAddress() {
        return mIPAddress;
    }
    public String getPassword() {
        return mPassword;
    }
    public String getUserName() {
        return mUserName;
    }
    public String getFolderName() {
        return mFolderName;
    }
    public String getPortNumber() {
        return mPortNumber;
    }



    /**
     * Returns the string at mappedName, or ExistingString if getString throws, for example when
     * the key is absent. The exception is only printed, so a missing key cannot be told apart from
     * a missing default.
     */
    private String getStringFromJson(JSONObject userjsonobject,
                                     String mappedName, String ExistingString) {
        String rString = ExistingString;
        try {
            rString = userjsonobject.getString(mappedName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rString;
    }

    private JSONObject putStringToJson(JSONObject userjsonobject,
                                 String mappedName, String data) {
        try {
            userjsonobject.put(mappedName, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userjsonobject;
    }
}
