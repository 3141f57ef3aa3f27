package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.TransferTask;

import java.io.File;

/**
 * Runs a transfer task and passes its notices on to the listener, with each file state handed over
 * as a FileInfo.
 */
public class Task {
    protected BaseTask task;
    protected OnTaskListener taskListener;

    public Task(Context context) {
    }

    /**
     * Sets the API key every task sends. Without it, start() ends in state 2 with code 513.
     */
    public static void init(String apiKey) {
        BaseTask.setApiKey(apiKey);
    }

    public interface OnTaskListener {
        void onNotify(int state, int detailedState, Object obj);
    }

    public void setOnTaskListener(OnTaskListener listener) {
        taskListener = listener;
    }

    /**
     * Call on a thread with a Looper: the notices arrive on it.
     */
    public void start() {
        task.setOnTaskListener(new BaseTask.OnTaskListener() {
            @Override
            public void onNotify(int state, int detailedState, Object data) {
                Task.this.onNotify(state, detailedState, data);
            }
        });
        task.start();
    }

    public void cancel() {
        task.cancel();
    }

    /**
     * Errors of the network, of the server or of its protocol all become ERROR_NETWORK (553).
     */
    protected void onNotify(int state, int detailedState, Object data) {
        if (state == TransferTask.State.ERROR) {
            switch (detailedState) {
                case TransferTask.DetailedState.ERROR_SERVER_WRONG_PROTOCOL:
                case TransferTask.DetailedState.ERROR_SERVER_NETWORK:
                case TransferTask.DetailedState.ERROR_SERVER_AUTHENTICATAION:
                case TransferTask.DetailedState.ERROR_FILE_NETWORK:
                case TransferTask.DetailedState.ERROR_FILE_WRONG_PROTOCOL:
                    detailedState = DetailedState.ERROR_NETWORK;
            }
        }
        if (data instanceof TransferTask.FileState) {
            data = new FileInfo((TransferTask.FileState) data);
        } else if (data instanceof TransferTask.FileState[]) {
            TransferTask.FileState[] states = (TransferTask.FileState[]) data;
            FileInfo[] infos = new FileInfo[states.length];
            for (int i = 0; i < states.length; i++) {
                infos[i] = states[i] == null ? null : new FileInfo(states[i]);
            }
            data = infos;
        }
        if (taskListener != null) {
            taskListener.onNotify(state, detailedState, data);
        }
    }

    public class DetailedState {
        public static final int ERROR_NETWORK = 553;
    }

    public static class FileInfo {
        private final TransferTask.FileState fileState;

        FileInfo(TransferTask.FileState fileState) {
            this.fileState = fileState;
        }

        public File getFile() { return new File(fileState.getFile().getPath()); }
        public String getPathName() { return fileState.getPathName(); }
        public long getTransferSize() { return fileState.getTransferSize(); }
        public long getTotalSize() { return fileState.getTotalSize(); }
    }
}
