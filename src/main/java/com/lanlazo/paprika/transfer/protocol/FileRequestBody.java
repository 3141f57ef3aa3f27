/*
 * Supplies the PUT body for OkHttpTransfer.upload: it reports the part of a content Uri after a
 * byte offset as the request length and streams that part through the owning transfer, whose
 * listener then gets progress.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.UriFileUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.BufferedSink;

final class FileRequestBody extends RequestBody {
    final MediaType mediaType;
    final Context context;
    final Uri uri;
    final long offset;
    final OkHttpTransfer owner;
    
    FileRequestBody(OkHttpTransfer owner, MediaType mediaType, Context context, Uri uri, long offset) {
        this.owner = owner;
        this.mediaType = mediaType;
        this.context = context;
        this.uri = uri;
        this.offset = offset;
    }
    
    @Override
    public final long contentLength() throws IOException {
        // A 1000-byte file sent from offset 400 reports 600, which matches what copyToStream
        // writes after skipping.
        return UriFileUtils.getLength(context, uri) - offset;
    }

    @Override
    public final MediaType contentType() {
        return mediaType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        // copyToStream closes the sink's stream when it finishes.
        owner.copyToStream(context, uri, offset, sink.outputStream());
    }
}
