/*
 * Pairs a bitmap with an integer status that starts at zero.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.graphics.Bitmap;

public class DgImageInformation {

	int bitmapStatus = 0;
	Bitmap bitmap;
	public DgImageInformation ()
	{
		bitmapStatus = 0;
	}
}
