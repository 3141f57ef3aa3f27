/*
 * Turns the photo-print selection into order files and shows the order for payment. onCreate
 * parses the order data and the photo-print JSON and starts LongRunningBuildOrder. Its background
 * buildOrder prepares each photo in the order temp folder and writes copies, sizes, prices and
 * totals into datajsonobject. Its onPostExecute then calls showOrder, or shows an alert with the
 * number of the photo that failed. showOrder reads those totals back, sets "TotalAmt" and adds one
 * button per "PaymentOptions" entry, so it has to run after buildOrder has filled the data.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order summary. It builds the order from the photo-print JSON into the order temp folder (as
 * SendDirectOrderToXM does), shows its lines and total, and offers one button per PaymentOptions
 * entry; a button opens PaymentWebviewActivity, which pays, uploads and goes back home.
 */
public class PhotoprintsMyOrder extends Activity {
    /**
     * Supplies the order temp folder, the photo prints folder, the display currency and the image
     * resizing.
     */
    private CommonUtils comUtils;
    private JSONObject datajsonobject;
    /**
     * Read only. Each photo's values sit under keys ending in a three-digit index, such as
     * "PhotoPrintNoOfCopy002" for the third photo.
     */
    private JSONObject photoPrintDataJsonObject;
    private String userDetailsString;
    /**
     * Not used here beyond being passed on to payment.
     */
    private Serializable myStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoprints_my_order);
        Bundle bundle = getIntent().getExtras();
        comUtils = (CommonUtils) bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
        myStore = bundle.getSerializable("store");
        try {
            datajsonobject = new JSONObject(bundle.getString("datajsonobjectString"));
            // An invalid string in either parse ends the activity with 5101.
            photoPrintDataJsonObject = new JSONObject(bundle.getString("photoPrintDatajsonobjectString"));
            // Without the extra (DeliveryAddress sends none) the sign-in reply's UserDetails in the data serve.
            userDetailsString = bundle.getString("userDetailsJsonString");
            if (userDetailsString == null) {
                userDetailsString = datajsonobject.getJSONObject("UserDetails").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "5101 - Error : The Order JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CommonUtils.setLandscapeViewValue(this);
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The build runs off the main thread behind a progress dialog that can't be canceled.
        new LongRunningBuildOrder().execute();
    }

    /** A number from the photo-print JSON; a missing or bad value reads as 0. */
    private float photoPrintValue(String theKey, int theIndex) {
        try {
            // The key is used as the format, so ("PhotoPrintMinWidth", 7) reads
            // "PhotoPrintMinWidth007". A missing key reads as "0".
            return Float.parseFloat(CommonUtils.getStringFromJson(photoPrintDataJsonObject, String.format(theKey + "%03d", theIndex), "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 when done, otherwise the number of the photo that could not be prepared. Each photo
     * is cropped and sized for its print into the order temp folder as
     * "<nnn>-<size id>-<copies><ext>", beside the category's OrderColJson.txt.
     */
    private int buildOrder() {
        // A passport order arrives built: its screen filled the temp folder and set TotalFiles and the
        // price in the data.
        if (!CommonUtils.getStringFromJson(datajsonobject, "TotalFiles", "").isEmpty()) {
            return 0;
        }
        File orderTempFolder = new File(comUtils.myOrderTempFolderPath);
        // Clearing the temp folder first keeps files from an earlier order out of this one.
        CommonUtils.DeleteRecursiveFolder(orderTempFolder, false, true);
        // Gives the resizer's output a timestamp name down to the millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
        // A missing count reads as 0, which skips the loop and sets every total to 0.
        int totalFiles = Integer.parseInt(CommonUtils.getStringFromJson(photoPrintDataJsonObject, "TotalFiles", "0"));
        int totalCopies = 0;
        float totalOrderPrice = 0;
        for (int i = 0; i < totalFiles; i++) {
            try {
                String destinationFilePath = String.format("%s/%s.jpg", comUtils.myOrderTempFolderPath, sdf.format(new Date()));
                File photoFileObj = comUtils.getCorrectResolutionImageFile(this,
                        CommonUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintImageFilePathName%03d", i), ""),
                        (int) photoPrintValue("PhotoPrintMinWidth", i), (int) photoPrintValue("PhotoPrintMinHeight", i),
                        (int) photoPrintValue("PhotoPrintMaxWidth", i), (int) photoPrintValue("PhotoPrintMaxHeight", i),
                        photoPrintValue("PhotoPrintRatioWidth", i), photoPrintValue("PhotoPrintRatioHeight", i),
                        (int) photoPrintValue("PhotoPrintCropPosX", i), (int) photoPrintValue("PhotoPrintCropPosY", i),
                        (int) photoPrintValue("PhotoPrintCropWidth", i), (int) photoPrintValue("PhotoPrintCropHeight", i), destinationFilePath);
                // The number is parsed as a float and cast, so "2" and "2.0" both give 2 copies.
                int copies = (int) photoPrintValue("PhotoPrintNoOfCopy", i);
                // Padded to three digits: 2 becomes "002".
                String noOfCopy = String.format("%03d", copies);
                String diSizeId = CommonUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintDisSizeId%03d", i), "");
                // The price is kept as text for the data, while the total uses its parsed value.
                String price = CommonUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintNoOfCopyPrice%03d", i), "0");
                totalCopies += copies;
                // For example, 3 copies at 1.50 add 4.50 to the total.
                totalOrderPrice += copies * photoPrintValue("PhotoPrintNoOfCopyPrice", i);
                CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSize%03d", i),
                        CommonUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintDisSize%03d", i), ""));
                CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), diSizeId);
                CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), noOfCopy);
                CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), price);
                String name = photoFileObj.getName();
                // The extension includes its dot. It is "" when the name has no dot or its only
                // dot is the first character.
                String extension = name.lastIndexOf(".") > 0 ? name.substring(name.lastIndexOf(".")) : "";
                // For example, the first photo with size id "S4" and 2 copies, a ".jpg" file,
                // becomes "001-S4-002.jpg"; numbering starts at 1.
                File destFile = new File(String.format("%s/%03d-%s-%s%s", comUtils.myOrderTempFolderPath, i + 1, diSizeId, noOfCopy, extension));
                // A photo the resizer wrote into the temp folder is renamed; one it left in place is copied.
                if (photoFileObj.getAbsolutePath().equalsIgnoreCase(destinationFilePath)) {
                    photoFileObj.renameTo(destFile);
                } else {
                    CommonUtils.copyDirectoryOrFile(photoFileObj, destFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The first failure stops the build and returns the photo number counted from 1,
                // so a failure on the third photo returns 3 and later photos are not prepared.
                return i + 1;
            }
        }
        try {
            // A missing column file is only logged, and the order still goes ahead.
            CommonUtils.copyDirectoryOrFile(
                    new File(comUtils.myPhotoPrintsPath + "/" + CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId", "") + "OrderColJson.txt"),
                    new File(comUtils.myOrderTempFolderPath + "/OrderColJson.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The totals are written only after every photo has been prepared.
        CommonUtils.putStringToJson(datajsonobject, "TotalFiles", String.valueOf(totalFiles));
        CommonUtils.putStringToJson(datajsonobject, "TotalCopies", String.valueOf(totalCopies));
        // The total is formatted with the amount_string_format resource.
        CommonUtils.putStringToJson(datajsonobject, "TotalOrderPrice", String.format(getResources().getString(R.string.amount_string_format), totalOrderPrice));
        return 0;
    }

    /** Shows the order lines and total, and one button per payment option. */
    private void showOrder() {
        String totalOrderPrice = CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", "0");
        // "TotalAmt" gets the same value as "TotalOrderPrice" before any button can send the data.
        CommonUtils.putStringToJson(datajsonobject, "TotalAmt", totalOrderPrice);
        // The currency symbol is put in front of the display format, and the result is used for
        // every line and for the total.
        String amountFormat = comUtils.dispCurrency + getResources().getString(R.string.amount_display_format);
        StringBuilder lines = new StringBuilder();
        int totalFiles = Integer.parseInt(CommonUtils.getStringFromJson(datajsonobject, "TotalFiles", "0"));
        for (int i = 0; i < totalFiles; i++) {
            int copies = Integer.parseInt(CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), "0"));
            float price = Float.parseFloat(CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), "0"));
            // Each line's amount is copies times unit price; for example, 2 copies at 1.50 show
            // 3.00.
            lines.append(String.format("%d. %s x %d   " + amountFormat + "\n", i + 1,
                    CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintDisSize%03d", i), ""), copies, copies * price));
        }
        ((TextView) findViewById(R.id.textViewPhotoprintsMyOrderLines)).setText(lines.toString());
        ((TextView) findViewById(R.id.textViewPhotoprintsMyOrderTotal)).setText(String.format("Total   " + amountFormat, Float.parseFloat(totalOrderPrice)));
        LinearLayout paymentButtons = findViewById(R.id.linearLayoutPhotoprintsMyOrderPayment);
        // With no "PaymentOptions" array, no buttons are added.
        JSONArray paymentOptions = datajsonobject.optJSONArray("PaymentOptions");
        for (int i = 0; paymentOptions != null && i < paymentOptions.length(); i++) {
            // Final so each click listener keeps the option from its own pass of the loop.
            final JSONObject paymentOption = paymentOptions.optJSONObject(i);
            Button button = new Button(this);
            button.setText(CommonUtils.getStringFromJson(paymentOption, "DisplayText", ""));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PhotoprintsMyOrder.this, PaymentWebviewActivity.class);
                    // The data is serialized at click time and carries the totals that buildOrder
                    // wrote.
                    intent.putExtra("datajsonobjectString", datajsonobject.toString());
                    intent.putExtra("userDetailsJsonString", userDetailsString);
                    intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                    intent.putExtra("store", myStore);
                    intent.putExtra("displayOrder", CommonUtils.getStringFromJson(paymentOption, "DisplayOrder", ""));
                    intent.putExtra("title", CommonUtils.getStringFromJson(paymentOption, "DisplayText", ""));
                    // This screen isn't finished, so Back returns to the summary.
                    startActivity(intent);
                }
            });
            paymentButtons.addView(button);
        }
    }

    private class LongRunningBuildOrder extends AsyncTask<Void, Void, Integer> {
        protected ProgressDialog progressDlg = new ProgressDialog(PhotoprintsMyOrder.this, AlertDialog.THEME_HOLO_DARK);

        @Override
        protected void onPreExecute() {
            progressDlg.setMessage("Please wait, gathering Photos...");
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
            progressDlg.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns 0 when the order is built, or else the number of the photo that failed.
            return buildOrder();
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDlg.dismiss();
            // 0 means every photo was prepared and the totals are in the data.
            if (result == 0) {
                showOrder();
            } else {
                // A nonzero result is shown as 5102 with the photo number; for example, 3 reads
                // "photo number 3".
                CommonUtils.showAlertDialogWithFinishActivity(PhotoprintsMyOrder.this,
                        String.format("5102 - Error : While collecting photo number %d for order. Could not continue.", result), CommonUtils.ALERT_TITLE, true, -5, null);
            }
        }
    }
}
