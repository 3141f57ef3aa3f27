/*
 * Base for the HTTP transfer implementations: subclasses perform upload, download and cancel. This
 * class supplies the shared stream copies between a content Uri and a network stream, the HTTP
 * date helpers, and progress reporting through a listener set by the caller. Both copy methods
 * report absolute byte positions starting at the offset, so a resumed transfer counts the bytes
 * already present.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpException;

public abstract class TransferProtocol {
    /**
     * Carries a non-2xx HTTP status, plus the target URL for a redirect, up the same IOException
     * path as network errors.
     */
    public final class HttpStatusException extends IOException {
        private URL redirectUrl;
        public int statusCode;
        
        HttpStatusException(int statusCode) {
            this.statusCode = statusCode;
        }
        
        HttpStatusException(int statusCode, URL redirectUrl) {
            this(statusCode);
            this.redirectUrl = redirectUrl;
        }
    }
    
    public interface TransferProgressListener {
        /**
         * current is an absolute position that includes any resume offset; total is the file size
         * or whatever the caller passed, possibly -1.
         */
        void onProgress(Uri uri, long current, long total);
    }
    
    protected TransferProgressListener listener;
    
    public abstract void cancel();
    public abstract void upload(Context context, Uri uri, long offset, URL url) throws IOException, HttpException;
    public abstract void download(Context context, URL url, Uri uri, long offset) throws IOException, HttpException;
    
    public final void setListener(TransferProgressListener listener) {
        this.listener = listener;
    }
    
    protected static long parseHttpDate(String dateString) {
        // Returns 0 when the text does not parse, which HttpServerTransfer treats as no date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        long value = 0;
        try {
            value = simpleDateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }
    
    protected static String formatHttpDate(long time) {
        // The zone is fixed to GMT and the suffix appended literally, so the result does not
        // depend on the device time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(new Date(time)) + " GMT";
    }
    
    protected final long copyToStream(Context context, Uri uri, long offset, OutputStream outstream) throws IOException {
        ContentResolver cr = context.getContentResolver();
        InputStream inputStream = cr.openInputStream(uri);
        long size = offset;
        try {
            // Skipping before buffering means the skip is done on the raw stream. skip may skip
            // fewer bytes than asked, so it is repeated until offset is reached.
            for(long left = offset; left > 0; ) {
                long skipped = inputStream.skip(left);
                // skip can return 0 without being at the end, so reading one byte tells the two
                // cases apart; offset 100 on a 60-byte file throws EOFException.
                if(skipped <= 0) {
                    if(inputStream.read() < 0)
                        throw new EOFException("File is shorter than offset " + offset);
                    skipped = 1;
                }
                left -= skipped;
            }
            inputStream = new BufferedInputStream(inputStream, 8192);
            byte[] buffer = new byte[2048];
            // With offset 100 on a 250-byte file, progress starts at 100/250 and rises to 250/250,
            // and the method returns 150.
            long fileSize = UriFileUtils.getLength(context, uri);
            if(listener != null)
                listener.onProgress(uri, offset, fileSize);
            int readlen = -1;
            while((readlen = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outstream.write(buffer, 0, readlen);
                size += readlen;
                if(listener != null)
                    listener.onProgress(uri, size, fileSize);
            }
        } finally {
            inputStream.close();
            // Closing outstream here ends the response or request body for the caller.
            outstream.close();
        }
        return size - offset;
    }
    
    protected final long copyFromStream(Context context, InputStream inputStream, Uri uri, long offset, long fileSize) throws IOException {
        ContentResolver cr = context.getContentResolver();
        
        // A missing target is created first so the length check and openOutputStream below have a
        // file to work on.
        if(!UriFileUtils.exists(context, uri))
            UriFileUtils.createFile(context, uri);
        // Resuming is allowed only when the local file ends exactly at offset: a 200-byte file
        // accepts offset 200, and anything else closes the input and fails.
        if(offset > 0 && UriFileUtils.getLength(context, uri) != offset) {
            inputStream.close();
            throw new IOException();
        }
        
        // wa appends to the existing bytes when resuming; w truncates and rewrites from the start.
        OutputStream outputStream = cr.openOutputStream(uri, offset > 0 ? "wa" : "w");
        outputStream = new BufferedOutputStream(outputStream, 8192);
        byte[] buffer = new byte[2048];
        long size = offset;
        try {
            if(listener != null)
                listener.onProgress(uri, offset, fileSize);
            int readlen = -1;
            while((readlen = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, readlen);
                size += readlen;
                if(listener != null)
                    listener.onProgress(uri, size, fileSize);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
        // Returns only the bytes read from inputStream, not counting offset.
        return size - offset;
    }
}
