/*
 * Holds the ten text fields that describe one size option: id, display name, size name, aspect
 * ratio width and height, maximum and minimum width and height, and price. The constructor fills
 * every field at once, and each field then has its own getter and setter. The class implements
 * Serializable, so an instance can be written out whole, for example to pass it between
 * components.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import java.io.Serializable;

/**
 * Every field is a String, which is itself serializable, so default serialization covers the whole
 * object without extra code.
 */
public class DescriptionIt implements Serializable{

    private String mId;
    private String mDisplayName;
    private String mSizeName;
    /**
     * The ratio and the size limits are kept as text and are never parsed here, so callers must
     * convert them to numbers themselves and handle malformed values.
     */
    private String mRatioWidth;
    private String mRatioHeight;
    private String mMaxWidth;
    private String mMaxHeight;
    private String mMinWidth;
    private String mMinHeight;
    /**
     * The price is stored exactly as given, with no format or currency check.
     */
    private String mSizePrice;

    /**
     * All ten parameters are Strings, so swapping two arguments still compiles and just stores
     * values in the wrong fields; keep the order id, display name, size name, ratio width, ratio
     * height, max width, max height, min width, min height, price.
     */
    public DescriptionIt(String theId, String theDisplayName, String theSizeName,
            String theRatioWidth, String theRatioHeight, String theMaxWidth,
            String theMaxHeight, String theMinWidth, String theMinHeight,
            String theSizePrice) {

        mId = theId;
        mDisplayName =  theDisplayName;
        mSizeName =  theSizeName;
        mRatioWidth =  theRatioWidth;
        mRatioHeight = theRatioHeight;
        mMaxWidth =  theMaxWidth;
        mMaxHeight =  theMaxHeight;
        mMinWidth =  theMinWidth;
        mMinHeight =  theMinHeight;
        mSizePrice =  theSizePrice;

    }

    public void setID(String id) {
        this.mId = id;
    }
    public String getID() {
        return mId;
    }
    
    public void setDisplayName(String descriptionName) {
        this.mDisplayName = descriptionName;
    }
    public String getDisplayName() {
        return mDisplayName;
    }
    
    public void setSizeName(String sizeName) {
        this.mSizeName = sizeName;
    }
    public String getSizeName() {
        return mSizeName;
    }
    
    public void setRatioWidth(String ratioWidth) {
        this.mRatioWidth = ratioWidth;
    }
    public String getRatioWidth() {
        return mRatioWidth;
    }
    
    public void setRatioHeight(String ratioHeight) {
        this.mRatioHeight = ratioHeight;
    }
    public String getRatioHeight() {
        return mRatioHeight;
    }
    
    public void setMaxWidth(String maxWidth) {
        this.mMaxWidth = maxWidth;
    }
    public String getMaxWidth() {
        return mMaxWidth;
    }
    
    public void setMaxHeight(String maxHeight) {
        this.mMaxHeight = maxHeight;
    }
    public String getMaxHeight() {
        return mMaxHeight;
    }
    
    public void setMinWidth(String minWidth) {
        this.mMinWidth = minWidth;
    }
    public String getMinWidth () {
        return mMinWidth;
    }
    
    public void setMinHeight(String minHeight) {
        mMinHeight = minHeight;
    }
    public String getMinHeight() {
        return mMinHeight;
    }
    
    public void setSizePrice(String sizePrice) {
        mSizePrice = sizePrice;
    }
    public String getSizePrice() {
        return mSizePrice;
    }

}
