package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.net.Uri;
import android.support.v4.print.PrintHelper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Prints one picture through the system print service, by way of the support library's
 * PrintHelper. A plain file path passed as a Uri is turned into a file Uri first.
 */
public class DgPrintHelperKitkat {
    private final PrintHelper myPrintHelper;

    public DgPrintHelperKitkat(Context context) {
        myPrintHelper = new PrintHelper(context);
    }

    /**
     * 1 fits the whole picture on the page, 2 fills the page.
     */
    public void setScaleMode(int scaleMode) {
        myPrintHelper.setScaleMode(scaleMode);
    }

    public void printBitmap(String jobName, Uri imageFile) throws FileNotFoundException {
        if (imageFile.getScheme() == null) {
            imageFile = Uri.fromFile(new File(imageFile.toString()));
        }
        myPrintHelper.printBitmap(jobName, imageFile);
    }
}
