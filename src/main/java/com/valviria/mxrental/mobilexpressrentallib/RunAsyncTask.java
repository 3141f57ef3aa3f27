/*
 * Base AsyncTask that shows a modal, non-cancelable, indeterminate progress dialog with the given
 * message while a subclass's background work runs, and dismisses it when the task completes or is
 * cancelled. Subclasses that override these callbacks must call super to keep the dialog shown and
 * dismissed.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class RunAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    protected Context ctx;
    protected ProgressDialog progressDlg;

    public RunAsyncTask(Context ctx, String info) {
        this.ctx = ctx;
        progressDlg = new ProgressDialog(ctx, AlertDialog.THEME_HOLO_DARK);
        progressDlg.setMessage(info);
        progressDlg.setIndeterminate(true);
        progressDlg.setCancelable(false);
    }


    @Override
    protected void onPreExecute() {
        progressDlg.show();
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected void onPostExecute(Result result) {
        progressDlg.dismiss();
    }


    @Override
    protected void onCancelled() {
        progressDlg.dismiss();
    }
}
