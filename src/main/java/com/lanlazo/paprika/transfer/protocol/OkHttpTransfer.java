/*
 * Transfers a file as an HTTP client using OkHttp: upload PUTs the Uri's bytes from an offset, and
 * download GETs a URL into the Uri, resuming with a Range header. Both keep the in-flight Call in
 * a field so cancel can abort it from another thread. Both turn non-2xx answers into
 * HttpStatusException, and download also reports redirects that way, with the target URL, instead
 * of following them.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.util.UriFileUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OkHttpTransfer extends TransferProtocol {
    private Call call;
    
    @Override
    public final void cancel() {
        if(call != null) {
            call.cancel();
        }
    }
    
    @Override
    public final void upload(Context context, Uri uri, long offset, URL url) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        // The file time goes with the body so the receiving server can set it on its copy.
        builder.header("Last-Modified", formatHttpDate(UriFileUtils.getLastModified(context, uri)));
        long fileSize = UriFileUtils.getLength(context, uri);
        // Resuming from offset 400 of a 1000-byte file sends bytes 400-1000/1000 and, through
        // FileRequestBody, the last 600 bytes.
        if(offset > 0)
            builder.header("Content-Range", String.format("bytes %d-%d/%d", offset, fileSize, fileSize));
        MediaType contentType = MediaType.parse("application/octet-stream");
        builder.put(new FileRequestBody(this, contentType, context, uri, offset));
        
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        call = client.newCall(builder.build());
        Response response = call.execute();
        // Only the status is read, so the body is closed at once.
        response.body().close();
        
        if (!response.isSuccessful()) {
            throw new HttpStatusException(response.code());
        }
    }
    
    @Override
    public final void download(Context context, URL url, Uri uri, long offset) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", "paprika/1.0");
        builder.header("Accept-Encoding", "identity");  // disable GZIP
        if(offset > 0)
            builder.header("Range", "bytes=" + offset + "-");

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        // Redirects are not followed here; the Location comes back to the caller inside
        // HttpStatusException.
        client.setFollowRedirects(false);
        call = client.newCall(builder.build());
        Response response = call.execute();
        // A redirect without a Location header falls through to the status check below and throws
        // a plain HttpStatusException.
        if(response.isRedirect()) {
            String location = response.header("Location");
            if(location != null) {
                response.body().close();
                throw new HttpStatusException(response.code(), new URL(location));
            }
        }
        if (!response.isSuccessful()) {
            response.body().close();
            throw new HttpStatusException(response.code());
        }
        
        // Parse the byte offset
        long start = 0;
        String contentRange = response.header("Content-Range");
        // The server's Content-Range decides where writing starts, not the requested offset;
        // without it, as in a 200 reply, copyFromStream rewrites the file from 0.
        if(contentRange != null) {
            Pattern p = Pattern.compile("bytes (\\d+)-(\\d*).*");
            Matcher matcher = p.matcher(contentRange);
            if(matcher.find())
                start = Long.parseLong(matcher.group(1));
        }
        
        ResponseBody body = response.body();
        long contentLength = body.contentLength();
        long end = -1;
        // Content-Range bytes 500-999/1000 with a 500-byte body gives end 1000; an unknown length
        // of -1 disables the size check.
        if(contentLength > 0)
            end = start + contentLength;
        
        long size = copyFromStream(context, body.byteStream(), uri, start, contentLength);
        
        // A connection that ends early leaves the written size too small, and that is reported as
        // an error.
        if(end != -1 && end != start + size) {
            throw new IOException("Wrong transfer size.");
        }
        
        String lastModified = response.header("Last-Modified");
        if(lastModified != null) {
            // A failed timestamp update is only logged, and the download still completes normally.
            if(!UriFileUtils.setLastModified(uri, parseHttpDate(lastModified)))
                Log.e(getClass().getName(), "set modified time error: " + uri.getPath());
        }
    }
}
