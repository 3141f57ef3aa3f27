/*
 * Builds a cropped thumbnail through CommonUtils on a background thread and shows it in the given
 * ImageView through ImageLoader. The constructor only stores the photo path, size, ratio and crop
 * values, which doInBackground passes unchanged to getThumbFileWithRedRect. doInBackground returns
 * the thumbnail's absolute path, or "" when no file was produced. onPostExecute clears that path
 * from the loader and then displays it, unless discardUpdate was called first.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

public class LongRunningThumbBitmap extends AsyncTask<String, String, String> {

	protected Context ctx;
	private CommonUtils myComUtils;
	private String myPhotoFilePathName;
	private int myMinWidth;
	private int myMinHeight;
	private int myThumbWidth;
	private int myThumbHeight;
	private float myRatioWidth;
	private float myRatioHeight;
	private int myCropPosX;
	private int myCropPosY;
	private int myCropWidth;
	private int myCropHeight;
	private String myTempFolderDestFilePath;
	private ImageLoader myImageLoader;
	private ImageView myImageViewPhotoprintItemImage;
	/**
	 * Read only in onPostExecute, so setting it after the result has been delivered has no effect.
	 */
	private Boolean myDiscardUpdate;

	public LongRunningThumbBitmap(Context theCtx, CommonUtils theComUtils, String thePhotoFilePathName, int theMinWidth, int theMinHeight, int theThumbWidth, int theThumbHeight, float theRatioWidth, float theRatioHeight, int theCropPosX, int theCropPosY, int theCropWidth, int theCropHeight, String theTempFolderDestFilePath,
			ImageLoader theImageLoader,ImageView theImageViewPhotoprintItemImage) {
		this.ctx = theCtx;
		myComUtils = theComUtils;
		myPhotoFilePathName = thePhotoFilePathName;
		myMinWidth = theMinWidth;
		myMinHeight = theMinHeight;
		myThumbWidth = theThumbWidth;
		myThumbHeight = theThumbHeight;
		myRatioWidth = theRatioWidth;
		myRatioHeight = theRatioHeight;
		myCropPosX = theCropPosX;
		myCropPosY = theCropPosY;
		myCropWidth = theCropWidth;
		myCropHeight = theCropHeight;
		myTempFolderDestFilePath = theTempFolderDestFilePath;
		myImageLoader = theImageLoader;
		myImageViewPhotoprintItemImage = theImageViewPhotoprintItemImage;
		myDiscardUpdate = false;
	}

	@Override
	protected String doInBackground(String... params) {
		String destThumbFilePath;
		File destThumbFile = myComUtils.getThumbFileWithRedRect(ctx, myPhotoFilePathName, myMinWidth, myMinHeight, myThumbWidth, myThumbHeight, myRatioWidth, myRatioHeight, myCropPosX, myCropPosY, myCropWidth, myCropHeight,
				myTempFolderDestFilePath);
		// A null result or a file that does not exist both become "", which onPostExecute treats
		// as nothing to display.
		if (destThumbFile != null && destThumbFile.exists()) {
			destThumbFilePath = destThumbFile.getAbsolutePath();
		}
		else {
			destThumbFilePath = "";
		}		
		return destThumbFilePath;
	}

	@Override
	protected void onPostExecute(String theDestThumbFilePath) {
		if (!myDiscardUpdate) {
			if (myImageLoader != null) {
				// Runs before DisplayImage, and also runs when the path is empty.
				myImageLoader.clearSingleFile(theDestThumbFilePath);
				// The non-short-circuit & evaluates both sides, which here have no side effects;
				// the image is shown only for a non-empty path and a non-null view.
				if (!theDestThumbFilePath.isEmpty() & myImageViewPhotoprintItemImage !=null)
					myImageLoader.DisplayImage(theDestThumbFilePath, myImageViewPhotoprintItemImage); 
			}
		}
	}
	
	/**
	 * Only suppresses the UI update; the background thumbnail work is not cancelled and still runs
	 * to completion.
	 */
	public void discardUpdate() {
		myDiscardUpdate = true;
	}
}
