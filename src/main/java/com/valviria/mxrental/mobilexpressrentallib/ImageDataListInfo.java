/*
 * Holds an image id, a destination path and two pipe-separated path lists, and is Serializable.
 * The setters split each list string into a list used for lookups. setImageList keeps the raw
 * string and also splits it, while setListFileList stores only the split list. Lookups by position
 * return "" when out of range, and lookups by path return -1 when the path is absent, including
 * when a list is null because its source string was empty.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ImageDataListInfo implements Serializable
{
   public static final String EXTRA = "com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA";

   private String myImageId;
   private String myImageList;
   private String myImageDestPath;
   private List<String> myImagePathList;
   private List<String> myListFilePathList;

    public ImageDataListInfo()
   {
   }

   public String getImageList()
   {
      return myImageList;
   }

   public void setImageList(String theImageList)
   {
      myImageList = theImageList;
      convertStringtoList(myImageList);
   }
   public void setListFileList(String theListFileList)
   {
       this.convertStringtoListFileList(theListFileList);
   }

   public int getImageCount()
   {
      return myImagePathList != null ? myImagePathList.size() : 0;
   }
   
   public String getImagesDestPath()
   {
      return myImageDestPath;
   }
   
   public void setImagesDestPath(String theDestPath)
   {
      myImageDestPath = theDestPath;
   }
   
   public String getImageId()
   {
      return myImageId;
   }
   
   public void setImageId(String theImageId)
   {
      myImageId = theImageId;
   }

   public String getImageFilePath(int thePosition)
   {
      String returnString = "";
      // The position must be within 0 to count-1. A null list gives count 0, so every position
      // returns "".
      if((thePosition >= 0) && (getImageCount() > thePosition))
      {
         returnString = myImagePathList.get(thePosition);
      }
      return returnString;
   }

    public String getListFilePathList(int thePosition)
    {
        String returnString = "";
        // An out-of-range position, or no list-file list, returns "" as getImageFilePath does.
        if((thePosition >= 0) && (myListFilePathList != null) && (myListFilePathList.size() > thePosition))
        {
            returnString = myListFilePathList.get(thePosition);
        }
        return returnString;
    }

    public int getImageFileIndex(String theImagePath)
   {
      return myImagePathList != null ? myImagePathList.indexOf(theImagePath) : -1;
   }
    public int getListFileIndex(String theListFilePath)
    {
          return myListFilePathList != null ? myListFilePathList.indexOf(theListFilePath) : -1;
    }

   /**
    * Splits on a literal '|', escaped because split takes a regex. "a.jpg|b.jpg" gives two
    * entries, a trailing '|' adds none, and an empty string sets the list to null. The result is a
    * fixed-size view over the array, so it supports get and indexOf but not add or remove.
    */
   private void convertStringtoList(String theImageList)
   {
      if(!theImageList.isEmpty())
      {
         String[] imagePathArray = theImageList.split("\\|");
         myImagePathList = Arrays.asList(imagePathArray);
      }
      else
      {
         myImagePathList = null;
      }
   }

    private void convertStringtoListFileList(String theListFileList)
    {
        // Same splitting and empty-string rule as convertStringtoList, applied to the list-file
        // paths.
        if(!theListFileList.isEmpty())
        {
            String[] listFilePathArray = theListFileList.split("\\|");
            myListFilePathList = Arrays.asList(listFilePathArray);
        }
        else
        {
            myListFilePathList = null;
        }
    }

}
