package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DgExtendedImageView extends ImageView{

	/**
	 * Callback for the finished bitmap. This class never invokes it itself.
	 */
	public interface DgExtendedImageViewBitmapHandler
	{
		public void DgExtendedImageViewBitmapComplete(Bitmap bitmap);
	}
	
	//Touch params.
	private float myTouchX, myTouchY;
	
	//Cropper rect.
	int							myPadding = 0;

	float 						myWidthR = 0;
	float 						myHeightR = 0;

	//Paddings if it does not fit.
	int myExtraPaddingWidth = 0;
	int myExtraPaddingHeight = 0;
	
	//Adjust positions so you can move the screen around.
	int myCurXPosAdjust = 0;
	int myCurYPosAdjust = 0;
	
	//State variables.
	boolean 					myReset = true;
	boolean 					mySetCropRect = false;
	int 						myFullImageWidth = 0;
	int 						myFullImageHeight = 0;
	float 						myFullImageCropLeft = 0;
	float 						myFullImageCropTop = 0;

	//Actual cropper rect.
	float 						myLeftx = 0;
	float 						myRightx = 0;
	float 						myTopy = 0;
	float 						myBottomy = 0;
	
	//Paints.
	Paint						myCropPaint = null;

	Context myContext = null;

	//Our spare bitmap, for resource recycling.
	Bitmap						mySpareBitmap = null;

	public DgExtendedImageView(Context context) {
		super(context);
		myContext = context;
		myCropPaint = new Paint();
		// Keeps drawing on a software layer, where the DIFFERENCE and REPLACE clip operations used
		// by drawCrop are supported.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DgExtendedImageView(Context context, AttributeSet attrs) {    
		super(context, attrs);
		myContext = context;
		myCropPaint = new Paint();
		
		//Turn off hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public DgExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myContext = context;
		myCropPaint = new Paint();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	
	/**
	 * Swaps the ratio so its orientation matches the image. Example: ratio 4:6 with a 3000x2000
	 * image becomes 6:4. Equal sides count as portrait. Setting myReset makes the next draw
	 * recompute the crop size and position.
	 */
	public void setCropRectRatioWH (float WidthF, float HeightF, int imageWidth, int imageHeight)
	{
		boolean RatioIsPortrait = (WidthF <= HeightF);
		boolean ImageIsPortrait = (imageWidth <= imageHeight);
		
		//we might be passed the wrong way around. Compensate.
		boolean SameOrientation = (RatioIsPortrait == ImageIsPortrait);
		
		if (SameOrientation)
		{
			myWidthR = WidthF;
			myHeightR = HeightF;
		}
		else
		{
			myWidthR = HeightF;
			myHeightR = WidthF;
		}
		
		myReset = true;
		invalidate ();
	}
	
	/**
	 * Only stored. It takes effect at the next draw that has myReset set, for example after
	 * setCropRectRatioWH. theRight and theBottom are not used.
	 */
	public void setCropRect (float theLeft, float theTop, float theRight, float theBottom, int theFullImageWidth, int theFullImageHeight)
	{
		mySetCropRect = true;
		myFullImageWidth = theFullImageWidth;
		myFullImageHeight = theFullImageHeight;
		
		myFullImageCropLeft = theLeft;
		myFullImageCropTop = theTop;
	}

	public RectF getCropRect (){
		return new RectF(myLeftx , myTopy , myRightx , myBottomy);
	}
	/** Touch listener. */
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			myTouchX = event.getX();
			myTouchY = event.getY();
			break;
		// On release, the offset is clamped to plus or minus the padding, so the frame cannot
		// leave the view. With zero padding, the offset is set to 0.
		case MotionEvent.ACTION_UP:
			//Limit x and y so no gap.
			if (Math.abs(myCurXPosAdjust) >= myExtraPaddingWidth)
				myCurXPosAdjust = (int)(myExtraPaddingWidth * Math.signum(myCurXPosAdjust)); 

			if (Math.abs(myCurYPosAdjust) >= myExtraPaddingHeight)
				myCurYPosAdjust = (int)(myExtraPaddingHeight * Math.signum(myCurYPosAdjust)); 
			
			invalidate ();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = myTouchX;
			float y = myTouchY;

			// Moves only along an axis that has spare padding. On the other axis x or y stays at
			// myTouchX or myTouchY, so its delta is 0.
			if (myExtraPaddingWidth > 0)
				x = event.getX();

			if (myExtraPaddingHeight > 0)
				y = event.getY();

			myCurXPosAdjust -= (int) (myTouchX - x);
			myCurYPosAdjust -= (int) (myTouchY -y);
			
			myTouchX = x;
			myTouchY = y;

			invalidate ();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		try
		{
			// setSpareImageBitmap must be called before drawing. If it was not, the exception is
			// caught and nothing is drawn, crop frame included.
			if (mySpareBitmap.isRecycled())
			{
				setVisibility (View.GONE);
			}
			else
				super.onDraw(canvas);

		} catch (Exception ex)
		{
			return;
		}
		
		if (myWidthR <= 0 || myHeightR <= 0)
			return;

		if (myReset)
		{
			myReset = false;

			/**Image view width and height to draw and calculate cropp rectangle.*/
			/*Resize cropper.*/
			float xScale = getWidth() / myWidthR;
			float yScale = getHeight() / myHeightR;
			float scale;

			// Example: a 600x800 view with ratio 4:6 gives xScale 150 and yScale 133.3. The scale
			// is 133.3, so the crop is 533x800, extra padding width is 33 and extra padding height
			// is 0.
			if (xScale <= yScale) //Use the smaller scale so the ratio fits the view.
				scale = xScale;
			else
				scale = yScale;

			//	Set default size.
			int cropWidth = (int) (myWidthR * scale);
			int cropHeight = (int) (myHeightR * scale);

			//	Set width, height, and padding.
			myExtraPaddingWidth = (getWidth()-cropWidth)/2;
			myExtraPaddingHeight = (getHeight()-cropHeight)/2;
			
			//Set cropping area. 
			if (mySetCropRect)
			{
				mySetCropRect = false;
				
				// Maps full-image coordinates to view coordinates with the smaller fit scale. The
				// adjust is then chosen so that myLeftx and myTopy land on the requested crop
				// corner.
				float xFullScale =  (float) ((1.0 * getWidth()) / myFullImageWidth);
				float yFullScale = (float) ((1.0 * getHeight()) / myFullImageHeight);
				
				if (xFullScale <= yFullScale)
					scale = xFullScale;
				else
					scale = yFullScale;
				
				int requiredCropX = (int) (myFullImageCropLeft * scale);
				int requiredCropY = (int) (myFullImageCropTop * scale);
				
				myCurXPosAdjust = requiredCropX - myPadding - myExtraPaddingWidth;
				myCurYPosAdjust = requiredCropY - myPadding - myExtraPaddingHeight;
				
			}
			else
			{
				// The default is horizontally centred, and Y is shifted so that the frame's top
				// sits at myPadding.
				myCurXPosAdjust = 0;
				myCurYPosAdjust = - myExtraPaddingHeight;
			}
		}

		//Set left,top, right, bottom...
		myLeftx = myCurXPosAdjust + myPadding + myExtraPaddingWidth;
		myRightx = myCurXPosAdjust + getWidth() - myPadding * 2 - myExtraPaddingWidth;
		myTopy = myCurYPosAdjust + myPadding + myExtraPaddingHeight;
		myBottomy = myCurYPosAdjust + getHeight() - myPadding * 2 - myExtraPaddingHeight;
		
		Log.d("imageView", String.format("Ratio=%f:%f  Width=%d  height=%d  LTRB=%f,%f,%f,%f", myWidthR, myHeightR, getWidth(), getHeight(), myLeftx, myTopy, myRightx, myBottomy));

		//Draw... This needs coordinates.
		drawCrop (canvas, myLeftx, myTopy, myRightx, myBottomy, myCropPaint);
	}
	
	public void setSpareImageBitmap (Bitmap theBitmap)
	{
		mySpareBitmap = theBitmap;
	}
	
	private void drawCrop (Canvas canvas, float left, float top, float right, float bottom, Paint paint)
	{
		RectF rHole = new RectF(left, top, right, bottom);

		/** Dark transparent out the frame area when cropping.*/
		// Draw Trasparent are around cropping area.
		canvas.clipRect(rHole, Region.Op.DIFFERENCE);
		canvas.drawARGB(150, 0, 0, 0);
		canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), Region.Op.REPLACE);
		
		//Draw white rectangle.
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		
		float h = (bottom-top);
		float w = (right - left);
		
		canvas.drawRect(left, top,right, bottom, paint);
		
		//Draw Horizontal line1 and line 2
		canvas.drawLine(left, top+(h)/3, right, top+(h)/3, paint);
		canvas.drawLine(left, top+(h)/3*2, right, top+(h)/3*2, paint);
				
		//Draw vertical line1 and line 2
		canvas.drawLine(left+w/3, top, left+w/3, bottom, paint);
		canvas.drawLine(left+w/3*2, top, left+w/3*2, bottom, paint);
		
		//Draw black rectangle.
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		
		canvas.drawRect(left, top,right, bottom, paint);
		
		//Draw Horizontal line1 and line 2
		canvas.drawLine(left, top+(h)/3, right, top+(h)/3, paint);
		canvas.drawLine(left, top+(h)/3*2, right, top+(h)/3*2, paint);
		
		//Draw vertical line1 and line 2
		canvas.drawLine(left+w/3, top, left+w/3, bottom, paint);
		canvas.drawLine(left+w/3*2, top, left+w/3*2, bottom, paint);
	}
}
