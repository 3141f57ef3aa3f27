/*
 * Runs a JPEG rotation or a plain file copy off the UI thread behind a non-cancelable progress
 * dialog, then reports back to the hosting context. The constructor configures the dialog and
 * casts the context to the completion handler, and onPreExecute shows the dialog. doInBackground
 * tries the rotation only when isBrowsePhoto is set, and otherwise or on failure copies imagePath
 * to targetFile. onPostExecute dismisses the dialog and then either calls the handler or shows an
 * error toast, with the outcome passed between threads as the string "true" or "false".
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class LongRunningRotateBitmap extends AsyncTask<String, String, String> {

	protected Context ctx;
	protected ProgressDialog progressDlg;
	String imagePath = "";
	String targetFile = "";
	String filename = "";
	private LongRunningRotateBitmapHandler handler;
	boolean isBrowsePhoto = false;
	public interface LongRunningRotateBitmapHandler {
		void LongRunningRotateBitmapComplete(boolean isBrowsePhotos,String targetFile,String filename, String origFileName);
	}	
	public LongRunningRotateBitmap(Context ctx,String info,boolean theIsBrowsePhoto,String theImagePath,String theTargetFile,String theFilename) {
		this.ctx = ctx;
		this.progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
		this.progressDlg.setMessage(info);
		this.progressDlg.setIndeterminate(true);
		this.progressDlg.setCancelable(false);
		// The cast throws ClassCastException here if the context does not implement
		// LongRunningRotateBitmapHandler, so callers must pass an activity that does.
		this.handler = (LongRunningRotateBitmap.LongRunningRotateBitmapHandler)ctx;
		this.isBrowsePhoto = theIsBrowsePhoto;
		this.filename = theFilename;
		this.imagePath = theImagePath;
		this.targetFile = theTargetFile;
	}
	
	/**
	 * @param en
	 *            Entity
	 * @return String
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected String getASCIIContentFromEntity(HttpEntity en) throws IllegalStateException, IOException {
		InputStream in = en.getContent();
		StringBuffer out = new StringBuffer();
		// n starts at 1 only to enter the loop; reading stops once read returns 0 or -1 at end of
		// stream, and each chunk is decoded with the platform default charset.
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);

			if (n > 0)
				out.append(new String(b, 0, n));
		}

		return out.toString();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDlg.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String result;
		boolean success = false;
		// When isBrowsePhoto is false, success stays false, so the copy branch always runs.
		if (isBrowsePhoto) {
			success = CommonUtils.rotateJpegBitmap(imagePath,targetFile);
		}
		// Fall back to a plain copy when no rotation was done
		if (!success) {
			try {
				CommonUtils.copyDirectoryOrFile(new File(imagePath), new File(targetFile));
				result = "true";
			} catch (IOException e) {
				// On a failed copy, any partly written target is removed before "false" is
				// returned.
				CommonUtils.DeleteRecursiveFolder(new File(targetFile),true,true);
				result = "false";
			}
		}
		else {
			result = "true";
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(String... str) {
		super.onProgressUpdate(str);
	}

	@Override
	protected void onPostExecute(String results) {
		System.out.println("result:" + results);
		progressDlg.dismiss();

		// Any value other than "true", including null, leads to the toast; doInBackground itself
		// only returns "true" or "false".
		if (results != null && results.equals("true")) {
			handler.LongRunningRotateBitmapComplete(isBrowsePhoto,targetFile,filename,imagePath);
		} else {
			Toast.makeText(ctx, "8001 - Error : Unable to set image.", Toast.LENGTH_LONG).show();
		}

	}
}
