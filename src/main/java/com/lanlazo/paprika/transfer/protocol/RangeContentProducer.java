/*
 * Lets HttpServerTransfer stream a file as a response entity from a byte offset, handing the copy
 * to the owning transfer so that its listener sees progress.
 */
package com.lanlazo.paprika.transfer.protocol;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

final class RangeContentProducer implements ContentProducer {
    final HttpServerTransfer.FileRequestHandler handler;
    final Context context;
    final Uri uri;
    final long offset;
    
    RangeContentProducer(HttpServerTransfer.FileRequestHandler handler, Context context, Uri uri, long offset) {
        this.handler = handler;
        this.context = context;
        this.uri = uri;
        this.offset = offset;
    }
    
    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        // copyToStream closes outstream when done, so nothing can be written after it.
        handler.transfer.copyToStream(context, uri, offset, outstream);
    }
}
