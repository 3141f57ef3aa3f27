/*
 * Reads the fields of a payment web-view reply out of a JSONObject once, at construction, and
 * exposes them through getters along with the original object.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewContent
{

    /**
     * The fields below are null before this body runs, so any key missing from the reply leaves
     * its getter returning null after a logged stack trace. The DeliveryCharge key fills
     * mDelivaryCharges.
     */
    public WebviewContent(JSONObject WebviewContentjsonobject){
        mWebviewContentJson = WebviewContentjsonobject;
        mPaymentStartUrl = getStringFromJson(mWebviewContentJson, "PaymentStartUrl", mPaymentStartUrl);
        mPaymentCompleteUrl = getStringFromJson(mWebviewContentJson, "PaymentCompleteUrl", mPaymentCompleteUrl);
        mhdValue = getStringFromJson(mWebviewContentJson, "hdValue", mhdValue);
        mErrorCode = getStringFromJson(mWebviewContentJson, "ErrorCode", mErrorCode);
        mErrorText = getStringFromJson(mWebviewContentJson, "ErrorText", mErrorText);
        mDelivaryCharges=getStringFromJson(mWebviewContentJson, "DeliveryCharge", mDelivaryCharges);
        mHomeAddress=getStringFromJson(mWebviewContentJson, "HomeAddress", mHomeAddress);
        mTransactionId=getStringFromJson(mWebviewContentJson, "TransactionId", mTransactionId);


    }

    private String mPaymentStartUrl = null;
    private String mPaymentCompleteUrl = null;
    private String mhdValue = null;
    private String mErrorCode = null;
    private String mErrorText = null;
    private  JSONObject mWebviewContentJson = null;
    private  String mDelivaryCharges = null;
    private  String mHomeAddress = null;
    private  String mTransactionId = null;

    public String getTransactionId()
    {
        return mTransactionId;
    }

    public String  getPaymentStartUrl()
    {
        return mPaymentStartUrl;
    }

    public  String getPaymentCompleteUrl()
    {
        return mPaymentCompleteUrl;
    }
    public String gethdValue()
    {
        return mhdValue;
    }
    public String getErrorCode()
    {
        return mErrorCode;
    }
    public String getErrorText()
    {
        return mErrorText;
    }
    /**
     * Returns the object passed to the constructor, not a copy, so changes made through it show in
     * both places.
     */
    public JSONObject getWebviewContentrJson()
    {
        return mWebviewContentJson ;
    }

    public String getDelivaryCharges() {
        return mDelivaryCharges;
    }

    public String getHomeAddress() {
        return mHomeAddress;
    }

    /**
     * Returns existingString when getString throws, so passing the field's current value keeps
     * null for a missing key.
     */
    private String getStringFromJson(JSONObject WebviewContentJson, String mappedName, String existingString){
        String rString = existingString;
        try {
            rString = WebviewContentJson.getString(mappedName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rString;
    }

    private JSONObject putStringToJson(JSONObject WebviewContentJson, String mappedName, String  data){
        try {
            WebviewContentJson.put(mappedName, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  WebviewContentJson;
    }

}
