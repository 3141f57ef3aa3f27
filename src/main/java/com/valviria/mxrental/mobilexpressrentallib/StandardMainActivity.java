/*
 * Hosts the start screen of the photo-print app. onCreate reads a JSON profile passed in the
 * launching intent under "appdata", creates the working folders on external storage, finds a short
 * device id and counts saved and pending orders. setOrientation then builds one image button per
 * listed product and lays out the buttons and footer for the current orientation. It runs again on
 * each configuration change. Product buttons, the pending-order button and the settings popup
 * start other activities with request codes. The profile JSON and the CommonUtils instance are
 * handed to them, and onActivityResult refreshes the order state when they return.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the profile JSON as the one shared piece of state: onCreate stamps it, product clicks
 * write the chosen category into it, and every launched screen receives its current text form.
 */
public class StandardMainActivity extends Activity
{
    /**
     * Profile parsed from the "appdata" extra; later steps add keys to it and pass it on through
     * toString().
     */
    private JSONObject myDataJSONObejct = null;
    /**
     * Products from "DisplayProducts" that have both a Name and an Image; rebuilt on every
     * setOrientation pass.
     */
    private JSONArray myProductCategoryArray = null;
    String root_sd = "";
    ImageLoader myImageLoader;
    /**
     * Image list handed to the print screen; its destination path is set to the images folder in
     * onCreate.
     */
    private ImageDataListInfo myImageDataListInfo;
    /**
     * Separate image list shared by the wallet and send-photos galleries, so their picks never mix
     * with the print list.
     */
    private ImageDataListInfo myImageDataListInfoForSendPhotos;

    ImageView myImageViewStandardMainScreen;
    RelativeLayout myRelativeLayoutStandardButtons;
    LinearLayout myLinearLayoutButtonsTop;
    LinearLayout myLinearLayoutButtonsBottom;
    RelativeLayout myRelativeLayoutFooter;
    private Button myButtonMXPendingOrder;
    private Button myButtonMXFooterReceivePhotosFromDevice;
    private ImageView myImageViewMXFooterDgLogo;
    private CommonUtils comUtils;
    /**
     * Number of entries read from the order status file; the "my orders" popup item is hidden
     * while it is zero.
     */
    int myOrdersforStatusCount;
    /**
     * Pending orders; a non-empty list shows the pending-order button.
     */
    private ArrayList<CommonUtils.OrderItemforStatus> myPendingOrderArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_standard_main);
        this.root_sd = Environment.getExternalStorageDirectory().toString();
        // Loader for product button images; the damaged_image drawable is its fallback image.
        this.myImageLoader = new ImageLoader(this, 1, 300, R.drawable.damaged_image, "");
        String appDataString = "";
        // The launcher must supply the profile as a JSON string extra named "appdata"; without it
        // the empty string fails to parse.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            appDataString = bundle.getString("appdata");
        }
        try {
            this.myDataJSONObejct = new JSONObject(appDataString);
        } catch (JSONException e) {
            // A bad profile shows an alert whose flag asks for the activity to finish; the code
            // below still runs in the meantime.
            CommonUtils.showAlertDialogWithFinishActivity(this, "2003 - Error : Unable to load profile file, please try again after reinstalling app.", CommonUtils.ALERT_TITLE, true, -5, null);
        }
        // One CommonUtils instance collects the paths, version, screen size and device id set
        // below, and is passed as an extra to the child screens.
        this.comUtils = new CommonUtils();
        this.comUtils.clearApplicationData();
        CommonUtils.setLandscapeViewValue(this);
        final TextView textViewMXHeader = this.findViewById(R.id.textViewMXHeader);
        textViewMXHeader.setVisibility(View.INVISIBLE);
        (this.myButtonMXFooterReceivePhotosFromDevice = this.findViewById(R.id.buttonMXFooterReceivePhotosFromDevice)).setVisibility(View.GONE);
        this.myImageViewMXFooterDgLogo = this.findViewById(R.id.imageViewMXFooterDgLogo);
        // A "ValviRiaLogo" value of exactly "0" hides the footer logo; a missing key reads as ""
        // and keeps it visible.
        final String showValviRiaLogo = CommonUtils.getStringFromJson(this.myDataJSONObejct, "ValviRiaLogo", "");
        if (showValviRiaLogo.equals("0")) {
            this.myImageViewMXFooterDgLogo.setVisibility(View.INVISIBLE);
        }
        else {
            this.myImageViewMXFooterDgLogo.setVisibility(View.VISIBLE);
        }
        this.myImageViewMXFooterDgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CommonUtils.callUrl(StandardMainActivity.this, StandardMainActivity.this.getResources().getString(R.string.valviriaURL));
            }
        });
        // Sets a static theme that later alert dialogs use.
        CommonUtils.ALERT_DAILOG_THEME = AlertDialog.THEME_HOLO_DARK;
        try {
            // Reads the installed versionName; if the lookup fails, myAppVersionNo keeps its
            // earlier value and that is still written into the profile.
            final PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            this.comUtils.myAppVersionNo = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stamps the version, Quuid and App name into the profile, so every screen that gets the
        // profile string also gets them.
        CommonUtils.putStringToJson(this.myDataJSONObejct, "VersionNumber", this.comUtils.myAppVersionNo);
        CommonUtils.putStringToJson(this.myDataJSONObejct, "Quuid", CommonUtils.QuuId);
        CommonUtils.putStringToJson(this.myDataJSONObejct, "App", CommonUtils.AppName);
        this.myImageDataListInfo = new ImageDataListInfo();
        this.myImageDataListInfoForSendPhotos = new ImageDataListInfo();
        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size class bits (small, normal,
        // large, xlarge).
        int screenSize = this.getResources().getConfiguration().screenLayout;
        screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
        this.comUtils.ScreenSize = screenSize;
        String languageCode = Locale.getDefault().getLanguage();
        if (languageCode != null) {
            languageCode.isEmpty();
        }
        // Each call gets a folder name and a parent path and returns the full path, which is
        // stored on comUtils for other screens.
        this.comUtils.mySendAnyWhereFolderPath = CommonUtils.createExDirectory(CommonUtils.SendAnyWhereFolder, this, this.root_sd);
        // The app folder is made first because every following call builds its parent path from
        // root_sd plus AppFolderName.
        this.comUtils.myDestFullPath = CommonUtils.createExDirectory(CommonUtils.AppFolderName, this, this.root_sd);
        this.comUtils.myDestZipPath = CommonUtils.createExDirectory("zip", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myDestDirectSendZipPath = CommonUtils.createExDirectory("directSendZip", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myImagesDestFullPath = CommonUtils.createExDirectory("images", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myThumbFullPath = CommonUtils.createExDirectory("Thumb", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myOrderTempFolderPath = CommonUtils.createExDirectory("orderTemp", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myEventsPath = CommonUtils.createExDirectory("Event", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myPhotoPrintsPath = CommonUtils.createExDirectory("photoprints", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myValviRiaAviaryPath = CommonUtils.createExDirectory("AviaryDg", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myInputImageFolderPath = CommonUtils.createExDirectory("InputImage", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.myPhotoPrintSrcPath = CommonUtils.createExDirectory("PhotoPrintSrc", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        this.comUtils.mySendAnyWhereTempFolderPath = CommonUtils.createExDirectory("SendAnyWhereTemp", this, this.root_sd + "/" + CommonUtils.AppFolderName);
        // PassPort sits under InputImage, so it comes after the InputImage call; its path is not
        // stored.
        CommonUtils.createExDirectory("PassPort", this, this.root_sd + "/" + CommonUtils.AppFolderName + "/InputImage");
        // Remove leftover edited print images from the previous session
        final File dgAviaryFolder = new File(this.comUtils.myValviRiaAviaryPath);
        // Only names that start with "DgPhotoPrint" pass the filter; other files in the folder are
        // kept.
        final FilenameFilter photoPrintFilter = new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith("DgPhotoPrint");
            }
        };
        // listFiles returns null when the folder is missing or cannot be read, hence the null
        // check; failed deletes are ignored.
        final File[] childrenFiles = dgAviaryFolder.listFiles(photoPrintFilter);
        if (childrenFiles != null) {
            for (final File file : childrenFiles) {
                file.delete();
            }
        }
        this.myImageDataListInfo.setImagesDestPath(this.comUtils.myImagesDestFullPath);
        // The device id ends up in mylastIMEI as just its last four characters, for example
        // "356938035643809" gives "3809".
        final TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        final String IMEI_Number = manager.getDeviceId();
        // A null id, or one shorter than four characters that substring could not cut, falls back
        // to DeviceUuidFactory's short string.
        if (IMEI_Number == null || IMEI_Number.length() < 4) {
            final DeviceUuidFactory duf = new DeviceUuidFactory(this);
            this.comUtils.mylastIMEI = duf.getShortString();
        }
        else {
            this.comUtils.mylastIMEI = IMEI_Number.substring(IMEI_Number.length() - 4);
        }
        // Clears the order temp folder left by the previous session, then refreshes the media
        // index for that path.
        CommonUtils.DeleteRecursiveFolder(new File(this.comUtils.myOrderTempFolderPath), false, true);
        CommonUtils.updateMedia(this, this.comUtils.myOrderTempFolderPath);
        // A null result, such as when there is no status file, leaves the order count at zero.
        ArrayList<CommonUtils.OrderItemforStatus> orderItemforStatusList = this.comUtils.ReadOrderStatusJsonFile(this);
        this.myOrdersforStatusCount = 0;
        if (orderItemforStatusList != null) {
            this.myOrdersforStatusCount = orderItemforStatusList.size();
        }
        this.myButtonMXPendingOrder = this.findViewById(R.id.buttonMXPendingOrder);
        // The pending-order button is shown only while at least one pending order exists;
        // onActivityResult repeats this check.
        this.myPendingOrderArrayList = this.comUtils.getPendingOrderItemforStatusArrayList();
        if (this.myPendingOrderArrayList.size() > 0) {
            this.myButtonMXPendingOrder.setVisibility(View.VISIBLE);
        }
        else {
            this.myButtonMXPendingOrder.setVisibility(View.GONE);
        }
        // Opens the pending order list with request code 50; its return goes through the refresh
        // in onActivityResult.
        this.myButtonMXPendingOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent newintent = new Intent(StandardMainActivity.this, PendingOrderListActivity.class);
                newintent.putExtra("datajsonobjectString", StandardMainActivity.this.myDataJSONObejct.toString());
                // The CommonUtils object goes as an intent extra, so the child receives the paths
                // and device values set above.
                newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", StandardMainActivity.this.comUtils);
                StandardMainActivity.this.startActivityForResult(newintent, 50);
            }
        });
        this.findViewById(R.id.imageButtonMXSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                StandardMainActivity.this.onPopupButtonClick(v);
            }
        });
        this.myImageViewStandardMainScreen = this.findViewById(R.id.imageViewStandardMainScreen);
        this.myRelativeLayoutStandardButtons = this.findViewById(R.id.relativeLayoutStandardButtons);
        this.myLinearLayoutButtonsTop = this.findViewById(R.id.linearLayoutButtonsTop);
        this.myLinearLayoutButtonsBottom = this.findViewById(R.id.linearLayoutButtonsBottom);
        this.myRelativeLayoutFooter = this.findViewById(R.id.relativeLayoutFooter);
        // Orientation is kept in a static field because setOrientation reads it from there rather
        // than from a parameter.
        CommonUtils.Orientation = this.getResources().getConfiguration().orientation;
        this.setOrientation();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the options menu, but returning false keeps it from being shown.
        this.getMenuInflater().inflate(R.menu.menu_standard_main, menu);
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation before setOrientation, which reads the static value,
        // recomputes sizes and rebuilds the buttons.
        CommonUtils.Orientation = newConfig.orientation;
        this.setOrientation();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The settings action is consumed without doing anything; other items go to the default
        // handling.
        final int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<CommonUtils.OrderItemforStatus> orderItemforStatusList;
        // Every request code except 102, the send-photos gallery, reloads the pending list and the
        // order count, since any other screen may have placed or finished an order.
        if (requestCode != 102) {
            this.myPendingOrderArrayList = this.comUtils.getPendingOrderItemforStatusArrayList();
            if (this.myPendingOrderArrayList.size() > 0) {
                this.myButtonMXPendingOrder.setVisibility(View.VISIBLE);
            }
            else {
                this.myButtonMXPendingOrder.setVisibility(View.GONE);
            }
            // Same count logic as onCreate; the count decides whether "my orders" shows in the
            // popup.
            orderItemforStatusList = this.comUtils.ReadOrderStatusJsonFile(this);
            this.myOrdersforStatusCount = 0;
            if (orderItemforStatusList != null) {
                this.myOrdersforStatusCount = orderItemforStatusList.size();
            }
        }
    }

    /**
     * Sizes and places the product buttons and footer for the current screen and orientation, and
     * rebuilds the buttons from the profile each time it runs.
     */
    void setOrientation() {
        // Design sizes in dp turned into pixels: 125 for one button side and 526 for the full
        // button area.
        final int BUTTON_WIDTH_HEIGHT = CommonUtils.dpsToPixal(this, 125);
        final int BUTTONVIEW_WIDTH = CommonUtils.dpsToPixal(this, 526);
        int cuTotalWidthAvailableForButtons = 0;
        int cuButtonWidthHeight = 0;
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int widthPixels = metrics.widthPixels;
        final int heightPixels = metrics.heightPixels;
        // Using the smaller side gives the same button size in portrait and landscape.
        final int availableWidthForButtons = Math.min(widthPixels, heightPixels) - 20;
        // Caps the button area at its design width plus 6 px. For example, on a 1080x1920 screen
        // with a 1000 px design width, available is 1060, so the area is 1006.
        cuTotalWidthAvailableForButtons = Math.min(BUTTONVIEW_WIDTH, availableWidthForButtons) + 6;
        // Fits four buttons with 24 px of spacing: in the example (1006 - 24) / 4 = 245, which the
        // 125 dp button size then caps.
        cuButtonWidthHeight = Math.min(BUTTON_WIDTH_HEIGHT, (cuTotalWidthAvailableForButtons - 24) / 4);
        // The footer shrinks by the same ratio as the button: if buttons come out at half their
        // design size, the footer gets half of 100 dp, and it never exceeds 100 dp.
        CommonUtils.cuBottomViewHeight = Math.min(CommonUtils.dpsToPixal(this, 100), CommonUtils.dpsToPixal(this, 100) * cuButtonWidthHeight / BUTTON_WIDTH_HEIGHT);
        try {
            this.myProductCategoryArray = new JSONArray();
            // getJSONArray throws when "DisplayProducts" is missing; the catch below then skips
            // the rebuild and only the layout params are applied.
            final JSONArray displayProductArray = this.myDataJSONObejct.getJSONArray("DisplayProducts");
            for (int counter = 0; counter < displayProductArray.length(); ++counter) {
                final JSONObject productObject = displayProductArray.getJSONObject(counter);
                final String productName = CommonUtils.getStringFromJson(productObject, "Name", "");
                final String productImage = CommonUtils.getStringFromJson(productObject, "Image", "");
                // Products lacking a Name or an Image are dropped, because each button needs both.
                if (!productName.isEmpty() && !productImage.isEmpty()) {
                    this.myProductCategoryArray.put(productObject);
                }
            }
            // With no valid products, the old button views are left in place; otherwise both rows
            // are cleared first so repeated calls do not add duplicates.
            if (this.myProductCategoryArray.length() > 0) {
                this.myLinearLayoutButtonsTop.removeAllViews();
                this.myLinearLayoutButtonsBottom.removeAllViews();
                // Size the buttons and split them between the top and bottom rows by product count
                int singleRowItemsCount = 0;
                int buttonWidth = 0;
                int buttonHeight = 0;
                // A single product gets a full-width, half-height button. Because
                // singleRowItemsCount stays 0, it is placed in the bottom row.
                if (this.myProductCategoryArray.length() == 1) {
                    buttonWidth = cuTotalWidthAvailableForButtons / this.myProductCategoryArray.length();
                    buttonHeight = buttonWidth / 2;
                }
                else if (this.myProductCategoryArray.length() < 4) {
                    // Two or three products share one row equally: with a 1006 px area, three
                    // buttons are 335 px square, all in the top row.
                    buttonWidth = cuTotalWidthAvailableForButtons / this.myProductCategoryArray.length();
                    buttonHeight = buttonWidth;
                    singleRowItemsCount = this.myProductCategoryArray.length();
                }
                else if (this.myProductCategoryArray.length() == 5 || this.myProductCategoryArray.length() == 6) {
                    // Five or six products use three columns: three in the top row, the remaining
                    // two or three in the bottom row.
                    buttonWidth = cuTotalWidthAvailableForButtons / 3;
                    buttonHeight = buttonWidth;
                    singleRowItemsCount = 3;
                }
                else {
                    // Four products, or seven and more, use four columns. Four fill the top row;
                    // with nine, the top holds four and the bottom the other five.
                    buttonWidth = cuTotalWidthAvailableForButtons / 4;
                    buttonHeight = buttonWidth;
                    singleRowItemsCount = 4;
                }
                for (int i = 0; i < this.myProductCategoryArray.length(); ++i) {
                    final JSONObject productObject = this.myProductCategoryArray.getJSONObject(i);
                    final String productImage = CommonUtils.getStringFromJson(productObject, "Image", "");
                    final String arrayName = CommonUtils.getStringFromJson(productObject, "ArrayName", "");
                    final String productName = CommonUtils.getStringFromJson(productObject, "Name", "");
                    final ImageView categoryImageView = new ImageView(this);
                    categoryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // ArrayName and Name are stored as view tags under resource-id keys, so the
                    // shared click listener reads them from the clicked view.
                    categoryImageView.setTag(R.string.array_name_holder, arrayName);
                    categoryImageView.setTag(R.string.product_name_holder, productName);
                    // Image names in the profile are loaded relative to "AppData/".
                    this.myImageLoader.DisplayImage("AppData/" + productImage, categoryImageView);
                    categoryImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Only views carrying an ArrayName tag act on a click; an ArrayName
                            // matching neither group does nothing.
                            if (v.getTag(R.string.array_name_holder) != null) {
                                final String arrayName = v.getTag(R.string.array_name_holder).toString();
                                final String productName = v.getTag(R.string.product_name_holder).toString();
                                // Print, canvas and poster sizes open the print screen with
                                // request code 1, after recording the chosen category name and id
                                // in the profile.
                                if (arrayName.equals("PrintSizeOptions") || arrayName.equals("CanvasSizeOptions") || arrayName.equals("PosterFrameSizeOptions")) {
                                    CommonUtils.putStringToJson(StandardMainActivity.this.myDataJSONObejct, "CategoryTextName", productName);
                                    CommonUtils.putStringToJson(StandardMainActivity.this.myDataJSONObejct, "CategoryTextId", arrayName);
                                    final Intent newintent = new Intent(StandardMainActivity.this, NewStudioModePhotoPrintActivity.class);
                                    newintent.putExtra("isSetting", false);
                                    newintent.putExtra("regionRelatedMsg", "");
                                    newintent.putExtra("datajsonobjectString", StandardMainActivity.this.myDataJSONObejct.toString());
                                    newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", StandardMainActivity.this.comUtils);
                                    newintent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", StandardMainActivity.this.myImageDataListInfo);
                                    StandardMainActivity.this.startActivityForResult(newintent, 1);
                                }
                                else if (arrayName.equals("PassPortSizeOptions") || arrayName.equals("OldPassPortSizeOptions")) {
                                    // Both passport option sets open the passport crop screen with
                                    // request code 2, with the same category keys written first.
                                    CommonUtils.putStringToJson(StandardMainActivity.this.myDataJSONObejct, "CategoryTextName", productName);
                                    CommonUtils.putStringToJson(StandardMainActivity.this.myDataJSONObejct, "CategoryTextId", arrayName);
                                    final Intent intent = new Intent(StandardMainActivity.this, PassPortOptionCrop.class);
                                    intent.putExtra("datajsonobjectString", StandardMainActivity.this.myDataJSONObejct.toString());
                                    intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", StandardMainActivity.this.comUtils);
                                    StandardMainActivity.this.startActivityForResult(intent, 2);
                                }
                            }
                        }
                    });
                    // A 1 px margin on each side of every button.
                    final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                    parms.setMargins(1, 1, 1, 1);
                    categoryImageView.setLayoutParams(parms);
                    // The first singleRowItemsCount products go to the top row and the rest to the
                    // bottom row.
                    if (i < singleRowItemsCount) {
                        this.myLinearLayoutButtonsTop.addView(categoryImageView);
                    }
                    else {
                        this.myLinearLayoutButtonsBottom.addView(categoryImageView);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The button area is exactly as wide as computed above, and its height wraps the two rows.
        final RelativeLayout.LayoutParams paramsButtonLayout = new RelativeLayout.LayoutParams(cuTotalWidthAvailableForButtons, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams paramsFooterLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.cuBottomViewHeight);
        // When landscape mode is not enabled, portrait is requested instead.
        // In that pass the button layout gets no position rules and the background image is not
        // changed.
        if (CommonUtils.Orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape is used only when CommonUtils.MyIsLandscapeMode is set: the buttons sit
            // right-aligned and vertically centred on the horizontal background.
            if (CommonUtils.MyIsLandscapeMode) {
                this.myImageViewStandardMainScreen.setImageResource(R.drawable.stand_horizontal_backround);
                paramsButtonLayout.setMargins(0, 0, 20, 0);
                paramsButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            else {
                // Asking for portrait rotates the screen; the portrait branch then runs on the
                // next setOrientation pass.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else {
            // In portrait the button area is centred just above the footer, which is why the
            // footer id is needed as an anchor.
            this.myImageViewStandardMainScreen.setImageResource(R.drawable.stand_vertial_background);
            paramsButtonLayout.addRule(RelativeLayout.ABOVE, this.myRelativeLayoutFooter.getId());
            paramsButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        // The footer always stays at the bottom, with the height scaled above.
        paramsFooterLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.myRelativeLayoutFooter.setLayoutParams(paramsFooterLayout);
        this.myRelativeLayoutStandardButtons.setLayoutParams(paramsButtonLayout);
    }

    /**
     * Builds the settings popup, hiding items whose feature is off or that have nothing to show.
     */
    public void onPopupButtonClick(final View button) {
        final PopupMenu popup = new PopupMenu(this, button);
        final Menu popupMenu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.popup, popupMenu);
        final MenuItem menuStoreOwnerSignInItem = popupMenu.findItem(R.id.menuitem_store_owner_signin);
        // The store owner sign-in item is always hidden, so its branch below is reached only if it
        // is made visible again.
        menuStoreOwnerSignInItem.setVisible(false);
        // The profile item is shown only in studio mode.
        if (!CommonUtils.StudioMode) {
            final MenuItem menuMyProfileItem = popupMenu.findItem(R.id.menuitem_profile);
            menuMyProfileItem.setVisible(false);
        }
        // Wallet and send photos are both tied to the same mode flag.
        if (!CommonUtils.SendAnyWhereMode) {
            final MenuItem menuMyWalletItem = popupMenu.findItem(R.id.menuitem_my_wallet);
            menuMyWalletItem.setVisible(false);
            final MenuItem menuSendPhotosItem = popupMenu.findItem(R.id.menuitem_send_photos);
            menuSendPhotosItem.setVisible(false);
        }
        final MenuItem menuMyOrderItem = popupMenu.findItem(R.id.menuitem_my_orders);
        // "My orders" needs at least one entry from the order status file.
        if (this.myOrdersforStatusCount <= 0) {
            menuMyOrderItem.setVisible(false);
        }
        final MenuItem menuCompanyWebsiteItem = popupMenu.findItem(R.id.menuitem_lab_website);
        final String companyWebsite = this.getResources().getString(R.string.action_lab_website);
        // An empty lab website string hides that item.
        if (companyWebsite == null || companyWebsite.isEmpty()) {
            menuCompanyWebsiteItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Items are matched by comparing their title to string resources, so menu titles
                // must equal these strings exactly; the profile item matches no branch and only
                // closes the menu.
                if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.menu_settings))) {
                    final Intent i = new Intent(StandardMainActivity.this, SettingsActivity.class);
                    i.putExtra("datajsonobjectString", StandardMainActivity.this.myDataJSONObejct.toString());
                    StandardMainActivity.this.startActivityForResult(i, 101);
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.action_my_wallet))) {
                    final Intent myIntent = new Intent(StandardMainActivity.this, PhotoGalleryReceivePhotos.class);
                    myIntent.putExtra("showCheckBox", true);
                    myIntent.putExtra("myNoSelection", true);
                    myIntent.putExtra("mySendAnyWhereFolderPath", StandardMainActivity.this.comUtils.mySendAnyWhereFolderPath);
                    myIntent.putExtra("headerText", "");
                    myIntent.putExtra("maxSelection", 0);
                    myIntent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", StandardMainActivity.this.myImageDataListInfoForSendPhotos);
                    // The wallet gallery shares myImageDataListInfoForSendPhotos with send photos;
                    // code 103 takes the normal refresh on return.
                    StandardMainActivity.this.startActivityForResult(myIntent, 103);
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.action_send_photos))) {
                    final Intent myIntent = new Intent(StandardMainActivity.this, PhotoGallerySendPhotos.class);
                    myIntent.putExtra("showCheckBox", true);
                    myIntent.putExtra("headerText", "");
                    myIntent.putExtra("maxSelection", 0);
                    myIntent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", StandardMainActivity.this.myImageDataListInfoForSendPhotos);
                    // Send photos uses request code 102, the one code onActivityResult skips.
                    StandardMainActivity.this.startActivityForResult(myIntent, 102);
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.action_store_signin))) {
                    final Intent i = new Intent(StandardMainActivity.this, StoreOwnerSignIn.class);
                    StandardMainActivity.this.startActivity(i);
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.action_my_orders))) {
                    final Intent data = new Intent(StandardMainActivity.this, OrderStatusListNewActivity.class);
                    data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", StandardMainActivity.this.comUtils);
                    // My orders returns with code 1011, which reloads the order count.
                    StandardMainActivity.this.startActivityForResult(data, 1011);
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.action_lab_website))) {
                    // The same string resource both matches the item title and is opened as the
                    // URL.
                    CommonUtils.callUrl(StandardMainActivity.this, StandardMainActivity.this.getResources().getString(R.string.action_lab_website));
                }
                else if (item.getTitle().equals(StandardMainActivity.this.getResources().getString(R.string.menu_support))) {
                    StandardMainActivity.this.callSupport();
                }
                // Returning true marks the click handled for every item, matched or not.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Opens the support screen without waiting for a result, so nothing is refreshed on return.
     */
    private void callSupport() {
        final Intent intent = new Intent(this, Support.class);
        this.startActivity(intent);
    }

}
