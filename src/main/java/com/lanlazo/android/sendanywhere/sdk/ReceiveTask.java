package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.DownloadTask;

import java.io.File;

/**
 * Receives the files sent under a key into destDir through a DownloadTask.
 */
public class ReceiveTask extends Task {
    public ReceiveTask(Context context, String key, File destDir) {
        super(context);
        task = new DownloadTask(context, key, Uri.fromFile(destDir));
    }
}
