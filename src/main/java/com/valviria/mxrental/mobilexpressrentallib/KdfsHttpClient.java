/*
 * Wraps a DefaultHttpClient that registers a TLS socket factory for https on port 443 and sends
 * the given user name and password for any auth scope. call runs a request built by the caller and
 * reads the body through CommonUtils. It throws KdfsException unless the HTTP status is 200. A 200
 * body is parsed as JSON and returned only when its status.code is "OK"; otherwise call returns
 * null.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class KdfsHttpClient {

    private static final String TAG = "KdfsHttpClient";
    /**
     * convertToSSLClient replaces this with a client that shares the same connection manager and
     * params. The credentials are set on that replacement, so the constructor must convert before
     * setting them.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();

    public KdfsHttpClient(String user, String passwd) throws KdfsException {
        try
        {
            convertToSSLClient();
        }
        catch (Exception e) {
            // Any failure while building the TLS setup is wrapped in KdfsException with the cause
            // attached.
            throw new KdfsException("Error preparing the KdfsHttpClient.", e);
        }
        UsernamePasswordCredentials upc = new UsernamePasswordCredentials(user, passwd);
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, upc);        
    }

    private void convertToSSLClient() throws KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults.
        ctx.init(null, null, new SecureRandom());

        SSLSocketFactory ssf = new CustomSSLSocketFactory(ctx);
        ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        ClientConnectionManager ccm = httpClient.getConnectionManager();
        SchemeRegistry sr = ccm.getSchemeRegistry();
        sr.register(new Scheme("https", ssf, 443));
        httpClient = new DefaultHttpClient(ccm, httpClient.getParams());
    }

    public JSONObject call(HttpRequestBase request) throws Exception {
        // Connection: close asks the server not to keep the connection open after this response.
        request.setHeader("Connection", "close");
        Log.d(TAG,"Request URI:" + request.getRequestLine().getUri());


        HttpResponse response = httpClient.execute(request);
        // The body is read before the status check so that it can be logged along with a failure.
        String strResponse = CommonUtils.getASCIIContentFromEntity(response.getEntity().getContent());
        int httpStatusCode = response.getStatusLine().getStatusCode();


        Log.d(TAG,"Response HttpCode:" + httpStatusCode + "\n" + strResponse);

        if(httpStatusCode != HttpStatus.SC_OK) {
            String msg =  "Request not succesfull. HttpCode:" + httpStatusCode;
            Log.e(TAG,msg + "\nResponse:" + strResponse);
            throw new KdfsException(msg);
        }

        // A 200 body that is not JSON or lacks status.code throws JSONException to the caller
        // instead of returning null.
        JSONObject jsonResponse = new JSONObject(strResponse);
        String kdfsStatus = jsonResponse.getJSONObject("status").getString("code");
        if(!"OK".equals(kdfsStatus)) {
            jsonResponse = null;
        }
        return jsonResponse;
    }

}
