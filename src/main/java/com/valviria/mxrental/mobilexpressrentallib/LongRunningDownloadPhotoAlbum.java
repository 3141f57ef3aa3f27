/*
 * Asks a web service for an album by access code and downloads the album's ".complete" file into a
 * per-album folder under a temp directory. doInBackground POSTs a JSON request to the base URL
 * plus "/Fetch", reads the reply's ResponseHeader, checks the local paths, and downloads the file.
 * It also sets the message, response code, local file path and HTTP base path as fields, which
 * onPostExecute reads together with the returned string. The returned string decides the outcome:
 * "Success" in any casing means success, null means a service failure, and any other text means an
 * ordinary failure. The progress dialog exists only when the constructor's message is non-empty.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class LongRunningDownloadPhotoAlbum extends AsyncTask<String, String, String> {
    protected ProgressDialog progressDlg;
    private LongRunningDownloadPhotoAlbumHandler handler;
    private Context myContext;
    private String myMessage = "";
    private String myAccessCode = "";
    private String mySendAnyWhereTempFolderPath = "";
    private String myLabId = "";
    private String myDetailsCode = "";
    private String myHttpBasePath = "";
    private String myCompleteFileSdCardPath = "";
    private String myDevicePhotoDownloadBaseurl = "";
    
	/**
	 * Set only in onPostExecute, when doInBackground returned null.
	 */
	private boolean myServiceException;
	/**
	 * Stays "false" when the server answers with a non-200 status, because that path returns
	 * before any message is set.
	 */
	private String messageText = "false";
	
    public LongRunningDownloadPhotoAlbum(Context theCtx, String theMessage, String theAccessCode, String theSendAnyWhereTempFolderPath, String theDevicePhotoDownloadBaseurl, String theLabId) {
    	myContext = theCtx;
    	myMessage = theMessage;
    	if(!myMessage.isEmpty()) {
	        this.progressDlg = new ProgressDialog(theCtx, ProgressDialog.THEME_HOLO_DARK);
	        this.progressDlg.setMessage(theMessage);
	        this.progressDlg.setIndeterminate(true);
	        this.progressDlg.setCancelable(false);
    	}
    	myAccessCode = theAccessCode;
    	myLabId = theLabId;
		mySendAnyWhereTempFolderPath = theSendAnyWhereTempFolderPath;
		myDevicePhotoDownloadBaseurl = theDevicePhotoDownloadBaseurl;
		myServiceException = false;

        // The Context must implement LongRunningDownloadPhotoAlbumHandler, or construction fails
        // with ClassCastException.
        handler = (LongRunningDownloadPhotoAlbumHandler)theCtx;

    }

    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!myMessage.isEmpty()) this.progressDlg.show();
    }


    
    @Override
    protected String doInBackground(String... params) {
		String albumDetails = null;
		HttpURLConnection conn = null;
    	try{
				String fetchUrl = (myDevicePhotoDownloadBaseurl + "/Fetch");
				System.out.println("url:" + fetchUrl);
				URL url = new URL(fetchUrl);
				conn = (HttpURLConnection) url.openConnection();
	             // Allows 10 seconds to connect and 30 seconds between reads.
	             conn.setConnectTimeout(10000 /*milliseconds*/);
	             conn.setReadTimeout(30000 /* milliseconds */);
	             conn.setDoOutput(true);
	             conn.setDoInput(true);
	             conn.setRequestProperty("Content-Type","application/json");
	             conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestMethod("POST");
				// A timeout while connecting is told apart from one while reading (8005, not 8006).
				try {
					conn.connect();
				} catch (SocketTimeoutException e) {
					throw new ConnectTimeoutException(e.getMessage());
				}
				// Falls back to "0.0" when the package info lookup fails.
				String version = "0.0";
				try {
					PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	             // The lab id and access code are escaped and quoted by JSONObject.quote; the
	             // other fields are empty or fixed.
	             String input = "{ \"Mobile\": \"\",\"DeviceId\": "+ JSONObject.quote(myLabId) +",\"Email\": \"\",\"Name\": \"\",\"AccessCode\": "+ JSONObject.quote(myAccessCode) +",\"Version\": \"" + version + "\",\"OS\": \"" + "ADRICARDXPRESS" + "\",\"PluginId\": \"\"}" +
	             		"";
	
	             
	             try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream())) {
					osw.write(input);
					osw.flush();
	             }
	             
	             
	            StringBuilder sb = new StringBuilder();  
	            
				int httpResult =conn.getResponseCode();  
	            // Only a 200 response body is read; any other status leaves albumDetails null,
	            // which becomes a service failure.
	            if(httpResult == HttpURLConnection.HTTP_OK){  
	                try (BufferedReader br = new BufferedReader(  
	                        new InputStreamReader(conn.getInputStream(), "utf-8"))) {  
	                String line = null;  
	                while ((line = br.readLine()) != null) {   
	                    sb.append(line + "\n");   
	                }  
	                }  
	                  
		              albumDetails = sb.toString();
		  
	            }
		      	if(albumDetails == null) {
		      		return albumDetails;
		      	}
				
				// Switches the dialog text while the reply is parsed.
				publishProgress("Please wait, querying data from server .... ");
				try {
					// A single object reply is wrapped so the loop below handles both shapes, for
					// example {"ResponseHeader":...} becomes [{"ResponseHeader":...}].
					if(!albumDetails.startsWith("[")) {
						albumDetails = "[" + albumDetails + "]";
					}
					JSONArray jsonArray = new JSONArray(albumDetails);
					String responseType ="";
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						JSONObject responseHeaderJsonObj = jsonObject.getJSONObject("ResponseHeader");
						responseType = CommonUtils.getStringFromJson(responseHeaderJsonObj, "ResponseType", "");
						myDetailsCode = CommonUtils.getStringFromJson(responseHeaderJsonObj, "ResponseCode", "");
                    
						// Success needs both a ResponseType of "Success" in any casing and a
						// ResponseCode of exactly "1".
						if(responseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1")) {
							messageText = responseType;
							JSONObject responseDetailJsonObj=jsonObject.getJSONObject("ResponseDetail");
							JSONObject contentDetailJsonObj = responseDetailJsonObj.getJSONObject("Content");
							
							String theCompleteFile = CommonUtils.getStringFromJson(contentDetailJsonObj, "CompleteFile", "");
							
							CommonUtils.getStringFromJson(contentDetailJsonObj, "PreviewImage", "");
							String responseAccessCode = CommonUtils.getStringFromJson(contentDetailJsonObj, "AccessCode", "");
							CommonUtils.getStringFromJson(contentDetailJsonObj, "AlbumType", "");
							String albumFolderPath = mySendAnyWhereTempFolderPath + "/" + responseAccessCode;
							// Canonical paths catch an access code from the reply that would
							// escape the temp folder, such as one containing "../".
							if(!isInsideFolder(mySendAnyWhereTempFolderPath, albumFolderPath)
									|| !isInsideFolder(mySendAnyWhereTempFolderPath, albumFolderPath + "/" + responseAccessCode + ".complete")) {
								messageText = "8003 - Error : While getting data from server.";
								myDetailsCode = "11";
								albumDetails = messageText;
								break;
							}
							CommonUtils.createExDirectory(responseAccessCode,myContext,mySendAnyWhereTempFolderPath);
							
							URL theCompleteFileUrl = new URL(theCompleteFile);
							String theCompleteFileBaseFolder = new File(theCompleteFileUrl.getPath()).getParent();
							myHttpBasePath = new URL(theCompleteFileUrl.getProtocol(),theCompleteFileUrl.getHost(),theCompleteFileUrl.getPort(), theCompleteFileBaseFolder).toString();
							String completeFileName = ".complete";
							String sdCardBasePath = (mySendAnyWhereTempFolderPath+ "/" + responseAccessCode);
							myCompleteFileSdCardPath = sdCardBasePath + "/" + responseAccessCode + completeFileName;
							// An existing file means this album was already fetched, so the loop
							// stops with an error instead of overwriting it.
							if(new File(myCompleteFileSdCardPath).exists()) {
								messageText = "8009 - Error : Album configuration file of '" + myAccessCode + "' already exists in your list. ";
								myDetailsCode = "11";
								albumDetails = messageText;
								break;
							}
							if(CommonUtils.downloadFile(theCompleteFile, myCompleteFileSdCardPath)) {
								// The returned text becomes the ResponseType, which onPostExecute
								// reads as success.
								albumDetails = messageText;
								break;
							}
							// A failed download does not break out; the loop moves on to the next
							// element, and albumDetails keeps the raw reply, so the caller sees a
							// failure without a service exception.
							messageText = "8002 - Error : Downloading album project file.";
							myDetailsCode = "11";
						}	
						else{
							if(myDetailsCode.equals("2")){
								messageText = responseType;	
							}else{
								messageText = responseType;
							}
							// Any non-success header ends the loop, returning the response type as
							// both the result and the message.
							albumDetails = messageText;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// albumDetails still holds the raw reply here, so a parse failure is reported
					// as an ordinary failure rather than a service exception.
					messageText = "8003 - Error : While getting data from server.";
				}
    	}
    	catch (Exception e) {
			// Reaching this catch means albumDetails is still null, so the caller also gets the
			// service-exception flag; the error type only picks the message.
			if(e instanceof UnknownHostException) {
				messageText = "8004 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
			}
			else if(e instanceof ConnectTimeoutException) {
				messageText = "8005 - Error : While establishing connection with the server, You may try again later.";
			}
			else if(e instanceof SocketTimeoutException) {
				messageText = "8006 - Error : While getting data from the server, You may try again later.";
			}
			else {
				messageText = "8007 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
			}
		}
		finally {
			// Runs on every path, including the early null return.
			if(conn != null) {
				conn.disconnect();
			}
		}
    	
        return albumDetails;
	}    

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling such as /t/sx from matching base /t/s, and a path equal to the base itself
     * returns false.
     */
    private static boolean isInsideFolder(String theBaseFolder, String thePath) throws IOException {
		String base = new File(theBaseFolder + "/").getCanonicalPath();
		String target = new File(thePath).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(basePrefix);
    }
        	

    @Override
    protected void onProgressUpdate(final String... values) {
        super.onProgressUpdate(values);
		// values[0] is used only when the dialog exists.
		if(!myMessage.isEmpty()) {
			this.progressDlg.setMessage(values[0]);
		}
    }

	@Override
	protected void onPostExecute(final String results) {
		if(!myMessage.isEmpty()) {
			this.progressDlg.dismiss();
		}
		
		boolean theSuccess = false;
		if (results != null && results.equalsIgnoreCase("Success")) {
			theSuccess = true;
		}
		else {
			// no response at all means the service call failed
			if(results == null) {
				myServiceException = true;
			}
		}
    	
		// The paths may be empty when the reply never reached the download step.
		this.handler.LongRunningDownloadPhotoAlbumComplete(theSuccess, myAccessCode, myServiceException, messageText, myDetailsCode, myCompleteFileSdCardPath, myHttpBasePath);
	}
	
	
    public interface LongRunningDownloadPhotoAlbumHandler {
        
    	void LongRunningDownloadPhotoAlbumComplete(boolean theSuccess, String theAccessCode, boolean theServiceException, String theMessageText, String theDetailsCode, String theCompleteFileSdCardPath, String theHttpBasePath);
    }
}
