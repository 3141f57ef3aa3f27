/*
 * Moves a batch of files into one destination folder on a background thread while a progress
 * dialog blocks the UI, then hands the saved paths to the hosting context. Source paths are the
 * keys of each map in the list, and the map values are never read. Each file is copied under a new
 * name, its source deleted, and the absolute destination path appended to mySavedPath.
 * onPostExecute dismisses the dialog and calls the handler only when the result is true; otherwise
 * nothing is reported.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LongRunningSendAnyWhere extends AsyncTask<String, String, Boolean> {

	protected ProgressDialog progressDlg;
	private ArrayList<HashMap<String, String>> myArrayListImagePathList = null;
	private LongRunningSendAnyWhereHandler handler;
	private Context myContext = null;
	private String myDestPath = "";
	private String mySavedPath = "";

	public interface LongRunningSendAnyWhereHandler {
		void LongRunningSendAnyWhereComplete(Boolean theSuccess, String theSavedPath);
	}

	public LongRunningSendAnyWhere(Context ctx, ArrayList<HashMap<String, String>> theImageFilePathList, String theDestPath) {
		myContext = ctx;
		myArrayListImagePathList = theImageFilePathList;
		myDestPath = theDestPath;
		// Throws ClassCastException at construction if ctx does not implement
		// LongRunningSendAnyWhereHandler.
		handler = (LongRunningSendAnyWhere.LongRunningSendAnyWhereHandler) ctx;
		this.progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
		this.progressDlg.setMessage("Please wait...");
		this.progressDlg.setIndeterminate(true);
		this.progressDlg.setCancelable(false);
	}

	/**
	 * Moves every source file (the map keys) into the destination folder
	 * under a timestamped, numbered name of its own.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// Holds the outcome of the most recent file only, since each iteration overwrites it; an
		// empty list returns true.
		Boolean result = true;
		int number = 0;
		for (HashMap<String, String> tempHashMap : myArrayListImagePathList) {
			for (String tempSourcePath : tempHashMap.keySet()) {
				File sourceFile = new File(tempSourcePath);
				String filename = sourceFile.getName();
				String ext = CommonUtils.getExtension(filename);
				// DateTime Stamp
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
				Date date = new Date();
				String timestamp = dateFormat.format(date);
				// The name is "DgPhotoPrint" + yyMMddHHmmss + a two-digit counter + "." +
				// extension, so the fourth file gets counter "03"; the counter keeps files copied
				// within the same second distinct and widens past 99.
				File destinationFile = new File(myDestPath + "/DgPhotoPrint" + timestamp + String.format(Locale.US, "%02d", number++) + "." + ext);
				try {
					CommonUtils.copyDirectoryOrFile(sourceFile, destinationFile);
					// Reached only when the copy did not throw, so a source is never deleted after
					// a failed copy.
					if (sourceFile.exists()) {
						CommonUtils.DeleteRecursiveFolder(sourceFile, true,false);
					}
					// Every path, including the last, is followed by "|", e.g. "a.jpg|b.jpg|".
					mySavedPath += destinationFile.getAbsolutePath() + "|";
					result = true;
					Log.d("destPath", myDestPath);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean theSuccess) {
		progressDlg.dismiss();

		// When false, the dialog is dismissed and the handler is not called.
		if (theSuccess) {
			handler.LongRunningSendAnyWhereComplete(theSuccess, mySavedPath);
		}

	}
}
