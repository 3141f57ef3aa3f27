/*
 * Holds plain field values for one photo print: its ids, size name and price, image file path,
 * crop rectangle, size limits, aspect ratio, copy count and thumbnail and selection flags.
 */
package com.valviria.mxrental.mobilexpressrentallib;

public class NewPhotoPrintItem {
	String PhotoPrintId;
	String SizeId;
	String SizeName;
	String SizePrice;
	String DisplayName;
	
	String PhotoPrintImageFilePath;
	
	String CropWidth;
	String CropHeight;
	String CropPosX;
	String CropPosY;

	String minWidth;
	String minHeight;
	String maxWidth;
	String maxHeight;
	
	boolean createThumb;
	boolean selected;
	String NoOfCopy;
	
	
	String ratioWidth;
	String ratioHeight;

}
