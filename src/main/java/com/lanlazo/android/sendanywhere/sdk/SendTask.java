/*
 * Wraps an UploadTask for the given files and rewrites two of its error notifications so listeners
 * receive this SDK's detailed codes.
 */
package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;

import com.lanlazo.paprika.transfer.UploadTask;

import java.io.File;

public class SendTask extends Task {
    public SendTask(Context context, File[] files) {
        super(context);
        task = new UploadTask(context, files);
    }

    @Override
    protected void onNotify(int pState, int pDetailedState, Object data) {
        int state = 0, detailedState = 0;
        // Map the upload task's codes onto this SDK's codes
        if(pState == UploadTask.State.ERROR) {
            state = UploadTask.State.ERROR;
            if(pDetailedState == UploadTask.DetailedState.ERROR_NO_REQUEST) {
                detailedState = DetailedState.ERROR_NO_REQUEST;
            } else if(pDetailedState == UploadTask.DetailedState.ERROR_NO_EXIST_FILE) {
                detailedState = DetailedState.ERROR_NO_EXIST_FILE;
            }
        }

        // The listener is called directly only for an ERROR that carries one of the two mapped
        // detailed codes. Every other notification, including errors with other detailed codes,
        // goes to Task's default handling with the original values.
        if(taskListener != null && state != 0 && detailedState != 0) {
            taskListener.onNotify(state, detailedState, data);
        } else {
            super.onNotify(pState, pDetailedState, data);
        }
    }

    public class DetailedState extends Task.DetailedState {
        public static final int ERROR_NO_REQUEST = 532;
        public static final int ERROR_NO_EXIST_FILE = 533;
    }
}
