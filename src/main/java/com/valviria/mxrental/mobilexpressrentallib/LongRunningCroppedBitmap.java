/*
 * Crops an image off the UI thread and saves it as a JPEG, then reports the outcome to the hosting
 * Context. All input comes through the constructor, and the arguments passed to execute are
 * ignored. onPreExecute shows a non-cancelable progress dialog; doInBackground calls
 * CommonUtils.createCroppedBitmap and writes the result to the target file; onPostExecute
 * dismisses the dialog and calls back through LongRunningCroppedBitmapHandler.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class LongRunningCroppedBitmap extends AsyncTask<String, String, Boolean> {
    protected Context ctx;
    protected ProgressDialog progressDlg;
    private LongRunningCroppedBitmapHandler handler;
    String mySourceFile = "";
    int myCreateSmaller = 0;
    String myInputType = "";
	ScaleImageView myScaleImageViewField;
    String myTargetFile = "";
    String myFilename = "";
    int myCurrentRow = 0;
    int myMinWidth = 0;
    int myMinHeight = 0;

    public LongRunningCroppedBitmap(Context ctx, String info, String theSourceFile, int theCreateSmaller, String theInputType,
    		ScaleImageView theScaleImageViewField, String theTargetFile, String theFilename, int theCurrentRow, int theMinWidth, int theMinHeight) {
        this.ctx = ctx;
        this.progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
        this.progressDlg.setMessage(info);
        this.progressDlg.setIndeterminate(true);
        this.progressDlg.setCancelable(false);

        // The Context must implement LongRunningCroppedBitmapHandler, or this cast throws
        // ClassCastException during construction.
        handler = (LongRunningCroppedBitmapHandler)ctx;

        mySourceFile = theSourceFile;
        myCreateSmaller = theCreateSmaller;
        myInputType = theInputType;
        myScaleImageViewField = theScaleImageViewField;
		myTargetFile = theTargetFile;
		myFilename = theFilename;
		myCurrentRow = theCurrentRow;
		myMinWidth = theMinWidth;
		myMinHeight = theMinHeight;
    }

    protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
    	InputStream in = entity.getContent();
    	StringBuffer out = new StringBuffer();
    	int n = 1;
    	while (n>0) {
    	byte[] b = new byte[4096];
    	n =  in.read(b);
    	if (n>0) out.append(new String(b, 0, n));
    	}
    	return out.toString();
    	}
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDlg.show();
    }


    
    @Override
    protected Boolean doInBackground(final String... args) {
    	// Starts true and turns false when cropping throws or returns null, or when the target
    	// file cannot be opened; a failed close does not change it.
    	Boolean resultSuccess = true;

    	Bitmap croppedBitmap = null;
    	// Passed to the crop helper as its canvas width.
    	int canvasWidth = 900;
    	try {
    		croppedBitmap = CommonUtils.createCroppedBitmap(ctx, mySourceFile, myCreateSmaller, myInputType,
    				myScaleImageViewField, myMinWidth, myMinHeight, canvasWidth);
    	} catch (Exception e) {
    		croppedBitmap = null;
    		e.printStackTrace();
    	}

    	// if resultant Bitmap is Obtained then save the file
    	if(croppedBitmap != null) {
			FileOutputStream out = null;
			
				try {
					out = new FileOutputStream(myTargetFile);
					// 80 is the JPEG quality on the 0 to 100 scale.
					croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (FileNotFoundException e) {
		    		resultSuccess = false;
					e.printStackTrace();
				}

			    if(out != null) {
					try {
						out.close();
				    } catch (IOException e) {
						e.printStackTrace();
					}
			    }
    	}
    	else {
    		resultSuccess = false;
    	}
    	
    	//free the bitmap memory
        if(croppedBitmap != null) croppedBitmap.recycle();

        Log.d("outMp","12345");
        return resultSuccess;
    }

    @Override
    protected void onProgressUpdate(final String... values) {
        super.onProgressUpdate(values);
    }

	@Override
	protected void onPostExecute(final Boolean results) {
		// show any error
		if (!results) {
			Toast.makeText(ctx, "7023 - Error : Due to unexpected error, unable set Image.",
                    Toast.LENGTH_LONG).show();
		}
		
		progressDlg.dismiss();
		// Source, target, filename and row are passed back unchanged so the caller can tell which
		// request finished.
		handler.LongRunningCroppedBitmapComplete(mySourceFile, myTargetFile, myFilename, myCurrentRow, results);
	}
	
	
    public interface LongRunningCroppedBitmapHandler {

        void LongRunningCroppedBitmapComplete(String theSourceFile, String theTargetFile, String theFilename, int theCurrentRow, boolean theResultBoolean);

    }
}
