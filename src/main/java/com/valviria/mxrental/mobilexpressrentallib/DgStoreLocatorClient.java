/*
 * Fetches a list of stores for an address or coordinates by posting a JSON request to a locator
 * service and turning each returned store entry into a Store. A single shared instance comes from
 * getInstance, and findStores does the blocking network call. findStores also records the user
 * coordinates the server reports, which the two getters then return. When the server answers with
 * no stores, or the host cannot be resolved, a default store list passed in by the caller as a
 * JSON string is parsed instead.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client to get the store list based on the user location or address.
 * Falls back to a supplied default store list when the server returns no stores.
 */
public class DgStoreLocatorClient {
	private CommonUtils comUtils;
	protected KdfsHttpClient httpClient;
	
	/**
	 * Created on the first call to getInstance and shared afterwards.
	 */
	private static DgStoreLocatorClient instance;
	private Context ctx;
	private String storeLocatorBaseURL;
	private String lat;
	private String lon;
	private String userLat;
	private String userLong;
	private String address;
	private String distance;
	private String productCodes;
	private String defaultStoresJsonString;
	
	private final static String TAG = DgStoreLocatorClient.class.getName();
	
	/**
	 * Creates a new instance of the Store Locator client.
	 * @param ctx Application context.
	 */
	private DgStoreLocatorClient(Context ctx)throws KdfsException{
		this.ctx = ctx;
		String host = CommonUtils.getResource(ctx, R.string.host);
		this.storeLocatorBaseURL = CommonUtils.getResource(ctx, R.string.StoreLocatorURL);
		// The {host} placeholder in the locator URL resource is replaced with the value of the
		// host resource.
		this.storeLocatorBaseURL = this.storeLocatorBaseURL.replace("{host}", host);
		String user = CommonUtils.getResource(ctx, R.string.externalUser);
		String passwd = CommonUtils.getResource(ctx, R.string.externalPasswd);
		this.httpClient = new KdfsHttpClient(user, passwd);
		comUtils=new CommonUtils();
	}
	
	/**
	 * Gets instance of the Store Locator client.
	 * @param ctx Application context.
	 */
	public static DgStoreLocatorClient getInstance(Context ctx)throws KdfsException{
		// Only the first call creates the client, so the ctx passed to any later call is ignored.
		if(instance == null){
			instance = new DgStoreLocatorClient(ctx);
		}
		return instance;
	}
	
	/**
	 * Gets the user location latitude. 
	 * @return The user latitude after stores are found.
	 */
	public String getUserLat() {
		return userLat;
	}
	
	/**
	 * Gets the user location longitude.
	 * @return The user longitude after stores are found.
	 */
	public String getUserLong() {
		return userLong;
	}
	
	/**
	 * This call is synchronous, must call it off the UI thread.
	 */
	public List<Store> findStores(String address, String distance, String lat, String lon, String productCodes, String defaultStoresJsonString)throws KdfsException{
		List<Store> stores = new ArrayList<Store>();
		// Both coordinates are cleared first, so after this call they hold only what this server
		// response supplied, or stay empty.
		this.userLat = "";
		this.userLong = "";
		this.address=address;
		this.distance=distance;
		this.productCodes=productCodes;
		// Kept in a field because getDefaultStores reads it rather than taking it as a parameter.
		this.defaultStoresJsonString=defaultStoresJsonString;
		this.lon=lon;
		this.lat=lat;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(CommonUtils.DeviceMxProBaseUrl+CommonUtils.DeviceLocatorServices);
		String text=null;
		JSONObject myJsonDataService = null;
		try {
			
			// Builds the body {Content:{VersionNumber, Quuid, App}, StoreDetails:{CountryISO2,
			// Address, Lat, Lon, Distance, DistanceType, Size}, Products:[...]}.
			myJsonDataService = new JSONObject();
			JSONObject jsonContent = new JSONObject();
			
			comUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
			comUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
			comUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
			
			comUtils.putStringToJson(myJsonDataService, "Content", jsonContent);
			
			JSONObject jsonStoreDetails = new JSONObject();
		
			comUtils.putStringToJson(jsonStoreDetails, "CountryISO2", ctx.getResources().getString(R.string.kdfsCountry));
			comUtils.putStringToJson(jsonStoreDetails, "Address", address );
			comUtils.putStringToJson(jsonStoreDetails, "Lat", lat);
			comUtils.putStringToJson(jsonStoreDetails, "Lon", lon);
			comUtils.putStringToJson(jsonStoreDetails, "Distance", distance );
			comUtils.putStringToJson(jsonStoreDetails, "DistanceType", ctx.getResources().getString(R.string.dg_store_locator_client_distance_type) );
			comUtils.putStringToJson(jsonStoreDetails, "Size", ctx.getResources().getString(R.string.kdfsSize));
			
			comUtils.putStringToJson(myJsonDataService, "StoreDetails", jsonStoreDetails);
			
			JSONArray jsonArrayProducts = new JSONArray();
			
			// Splits the codes on commas and trims each one, so "A1, B2" becomes
			// [{"ProductId":"A1"},{"ProductId":"B2"}]; an empty string yields one entry with an
			// empty id. A null productCodes throws NullPointerException out of this method, since
			// only JSONException is caught here.
			List<String> myProductCodes=Arrays.asList(this.productCodes.split(","));
			for(int i=0; i < myProductCodes.size(); i++){
					JSONObject jsonObjProducts = new JSONObject();
					comUtils.putStringToJson(jsonObjProducts, "ProductId", myProductCodes.get(i).trim());
					jsonArrayProducts.put(jsonObjProducts);
			}
			myJsonDataService.put("Products", jsonArrayProducts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity requestEntity;
		try{
			requestEntity = new StringEntity(myJsonDataService.toString(), "UTF-8");
			requestEntity.setContentType("application/json; charset=UTF-8");

			// The request body is read back into text only for the debug log, then attached to the
			// post.
			text = getASCIIContentFromEntity(requestEntity);
			Log.d("TAG", "Entity S: " + text);
			httppost.setEntity(requestEntity);
			httppost.addHeader("accept", "application/json");
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response=httpclient.execute(httppost, localContext);
			
			HttpEntity entity = response.getEntity();
			text = getASCIIContentFromEntity(entity);
			JSONObject myJsonResponse=null;
			// A body that is not valid JSON throws here and is caught by the general Exception
			// handler below, which leads on to the default stores.
			myJsonResponse = new JSONObject(text);
			
			if (myJsonResponse != null && myJsonResponse.has("Content")){
				JSONObject jsonContent = myJsonResponse.getJSONObject("Content");
				if(jsonContent != null && jsonContent.has("UserLong")){
					userLong = jsonContent.getString("UserLong");
				}
				if(jsonContent != null && jsonContent.has("UserLat")){
					userLat = jsonContent.getString("UserLat");
				}
			}
			
			// Each StoreDetails element is converted with json2Store; if one fails, the stores
			// already added are kept.
			if (myJsonResponse != null && myJsonResponse.has("StoreDetails")){
				JSONArray jsonArrayStoreDetails=myJsonResponse.getJSONArray("StoreDetails");
				for (int i=0; i < jsonArrayStoreDetails.length(); i++)
				{
					JSONObject oneObject = jsonArrayStoreDetails.getJSONObject(i);
					stores.add(comUtils.json2Store(oneObject));
				}
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}catch(IOException e){
			// An unresolved host returns the default stores at once, or throws KdfsException when
			// there are none. Other IO errors are only printed, and the method goes on to the
			// empty-list check.
			if(e instanceof UnknownHostException){
				stores = getDefaultStores();
				if(stores.size() <= 0){
					throw new KdfsException("Unable to get stores as there might be problem with the internet connection or the server may be down, please try again later.");
				}else{
					return stores;
				}
			}else{
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early return and the throw above, so the
			// connection manager is always shut down.
			httpclient.getConnectionManager().shutdown();
		}
		// An empty result from any cause is replaced by the defaults, so the caller gets an empty
		// list only when the defaults are also missing or empty.
		if(stores.size() <= 0){
			stores=getDefaultStores();
		}
		
		Log.i(TAG, "Found "+stores.size()+" stores.");
		return stores;
	}
	
	private List<Store> getDefaultStores(){
		List<Store> stores = new ArrayList<Store>();
		JSONArray jsonArrayStoreDetails;
		// A null default string gives an empty list; otherwise the string is expected to have the
		// same StoreDetails array shape as the server response.
		if(defaultStoresJsonString != null){
			try {
				JSONObject storeList = new JSONObject(defaultStoresJsonString);
				if(storeList != null && storeList.has("StoreDetails")){
					jsonArrayStoreDetails = storeList.getJSONArray("StoreDetails");
					int len = jsonArrayStoreDetails.length();
					for(int x = 0; x < len; x++){
						JSONObject result = jsonArrayStoreDetails.getJSONObject(x);
						stores.add(comUtils.json2Store(result));
					}
				}
			} catch (JSONException e) {
				// A parse error returns whatever stores were added before it.
				e.printStackTrace();
			}
		}
		return stores;
	}

	/**
	 * Reads until read returns -1 or 0, in 4096-byte chunks, and decodes all the bytes at once
	 * with the platform default charset, so a character split across two chunks stays whole.
	 */
	protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException,
			IOException {
		InputStream in = entity.getContent();     
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starts at 1 only so that the loop body runs at least once.
		int n = 1;
		while (n>0) {
			byte[] b = new byte[4096];
			n =  in.read(b);

			if (n>0) out.write(b, 0, n);
		}
		return out.toString();
	}
	
}
