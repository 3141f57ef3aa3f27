/*
 * Shows every image in the device's external media store in a grid, and either returns one tapped
 * photo to the launching screen or lets the user check several and send them through the transfer
 * SDK's SendTask. A camera button can add a new photo, which is either returned at once or added
 * to the grid. onCreate reads the intent extras, builds the adapter and starts a loader whose
 * cursor is swapped into the adapter. As rows are drawn, getView copies each row's path, id and
 * check state into three parallel lists indexed by grid position. Click listeners and the send
 * button read and change those lists and the selection counter, and the send dialog reports
 * transfer progress through a task listener.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.sendanywhere.sdk.SendTask;
import com.lanlazo.android.sendanywhere.sdk.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the loader callback for the media-store cursor and as the handler the buttons fragment
 * calls back; button three opens the camera, button five sends the checked photos and the other
 * buttons do nothing.
 */
public class PhotoGallerySendPhotos extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>  ,
ButtonsFragment.FragmentButtonClickHandler{
    /**
     * Created once in loadGalleryElements; its cursor arrives later through onLoadFinished.
     */
    private ImageSimpleCursorAdapter imageAdapter;
    GridView myImageGrid;
    /**
     * This and myCoverPicturePosition are copied from the launching intent and put back unchanged
     * into every result intent.
     */
    private int mySelectedPosition = 0;
    /**
     * Zero means unlimited, because the click handler enforces the cap only when this is nonzero.
     */
    private int myMaxSelectionAllowed = 0 ;

    /**
     * Raised and lowered by item clicks, and reset to zero when the adapter is constructed.
     */
    private int myTotalSelectedImages = 0 ;
    /**
     * True gives multi-select-and-send mode; false makes a tap, or a new camera photo, return a
     * single image to the caller.
     */
    private boolean showCheckBox;
    /**
     * arrPath, arrId and thumbnailsselection are parallel lists indexed by grid position, grown by
     * getView as rows are first drawn, so entries exist only for positions already displayed.
     */
    private  ArrayList<String> arrPath;
    private  ArrayList<Long> arrId;
    private int myCoverPicturePosition;
    private  ArrayList<Boolean> thumbnailsselection;
    /**
     * File handed to the camera as its output; read back in onActivityResult and kept across
     * recreation.
     */
    private Uri myCameraFileUri;
    /**
     * Returned to the caller with its image list and id fields overwritten by one pipe-terminated
     * entry.
     */
    private  ImageDataListInfo myImageDataListInfo ;

    /**
     * Counts distinct files that have reported progress in the current send dialog.
     */
    private int myFileCounter = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery_send_photos);
        Bundle bundle = getIntent().getExtras();
        // Defaults to true when absent; the int extras below default to 0, so a missing
        // maxSelection means no limit.
        showCheckBox = bundle.getBoolean("showCheckBox", true);
        myCoverPicturePosition = bundle.getInt("Position");
        mySelectedPosition= bundle.getInt("selectedPosition");
        myMaxSelectionAllowed= bundle.getInt("maxSelection");
        // Must be supplied by the caller, since it is dereferenced whenever a result is returned.
        myImageDataListInfo= (ImageDataListInfo)bundle.getSerializable("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
        // The camera's output file outlives a recreation of this screen while the camera is open.
        if (savedInstanceState != null) {
            myCameraFileUri = savedInstanceState.getParcelable("myCameraFileUri");
        }
        CommonUtils.setLandscapeViewValue(this);
        myImageGrid = findViewById(R.id.gridViewPhotogallery);
        Button buttonPhotoGalleryBack = findViewById(R.id.buttonPhotogalleryBack);
        buttonPhotoGalleryBack.setText(getResources().getString(R.string.commontuils_back_title));
        buttonPhotoGalleryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created before loadGalleryElements, because getView writes into them once the cursor
        // arrives.
        arrPath = new ArrayList<String>();
        arrId = new ArrayList<Long>();
        thumbnailsselection = new ArrayList<Boolean>();
        loadGalleryElements();
        FrameLayout frameLayoutContainer=findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams frameLayoutParams=frameLayoutContainer.getLayoutParams();
        frameLayoutParams.height= CommonUtils.cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(frameLayoutParams);

        // Added only on first creation; after recreation the fragment manager restores the
        // fragment itself, so adding again would stack a second copy.
        if (savedInstanceState == null){
            String fragmentString =CommonUtils.readFileFromAssets("PhotoGallerySendPhotosFragmentJson.json",this) ;
            String updatedJson = fragmentString ;
            if(! showCheckBox){
                // In single-pick mode the JSON is passed through CommonUtils.updateView for the
                // entry with Id 5, changing its VisibleState from visible to invisible.
                updatedJson = CommonUtils.updateView(fragmentString,"Id","5","VisibleState","visible","invisible");
            }
            ButtonsFragment buttonsFragment = new ButtonsFragment();

            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("fragmentString", updatedJson);
            buttonsFragment.setArguments(fragmentBundle);
            // Uses the framework fragment manager, while the loader uses the support one.
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, buttonsFragment).commit();

        }
        // Locks portrait unless CommonUtils.MyIsLandscapeMode is set.
        setOrientation();

        if(CommonUtils.SendAnyWhereMode) {
            // The SDK is initialised here, before sendPhotosSendAnyWhereDialog creates a SendTask.
            Task.init("YOUR_SEND_ANYWHERE_API_KEY");
        }

    }


    void loadGalleryElements()
    {

        // DATA holds the file path and _ID the media id; the adapter copies them into the item's
        // two TextViews, from which getView reads them back into arrPath and arrId.
        String[]    fromColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        int[]        toControlId = { R.id.textViewPhotoGalleryItemPath,R.id.textViewPhotoGalleryItemId};


        // Starts with no cursor; rows appear only after the loader delivers one.
        imageAdapter = new ImageSimpleCursorAdapter (getBaseContext(), R.layout.photo_gallery_item_layout, null, fromColumn, toControlId, 0);

        myImageGrid.setAdapter(imageAdapter);

        // Loader id 0; initLoader reuses an existing loader after recreation instead of querying
        // again.
        getSupportLoaderManager().initLoader(0, null,this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onActivityResult still find the photo if the activity was recreated while the
        // camera was open.
        outState.putParcelable("myCameraFileUri", myCameraFileUri);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Records the new orientation in shared CommonUtils state before re-applying the
        // orientation lock.
        CommonUtils.Orientation = newConfig.orientation ;
        setOrientation();
    }

    void setOrientation()
    {
        if (!CommonUtils.MyIsLandscapeMode)
        {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every RESULT_OK is treated as a camera result, since the camera is the only activity
        // started for a result here; a cancelled capture changes nothing.
        if(resultCode == RESULT_OK)
        {
            // Corrects the JPEG's rotation in place, then registers the file with the media store
            // so the loader's cursor can include it.
            CommonUtils.rotateJpegBitmap(myCameraFileUri.getPath(), null);
            CommonUtils.updateMedia(this, myCameraFileUri.getPath());
            if(!showCheckBox)
            {
                // Single-pick mode returns the new photo directly, with id "0" in the same
                // pipe-terminated format an item tap uses.
                myImageDataListInfo.setImageList(myCameraFileUri.getPath() + "|");
                myImageDataListInfo.setImageId("0" + "|");

                // we have to call Activity back with new picture info
                Intent intent = new Intent();
                intent.putExtra("Position", myCoverPicturePosition);
                intent.putExtra("SelectedPosition", mySelectedPosition);
                intent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                setResult(RESULT_OK, intent);


                finish();//finishing activity
            }
            else {
                // Multi-select mode stays open and scrolls to the last item of the current cursor.
                myImageGrid.setSelection(imageAdapter.getCount() - 1);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_gallery, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId,View v) {

    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId,View v) {

    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId,View v) {
        Uri cameraFileUri = null;
        // A null file from CommonUtils.getOutputMediaFile stops here with a toast, before any
        // camera intent is sent.
        File cameraPhotoFile = CommonUtils.getOutputMediaFile(1);
        if (cameraPhotoFile == null) {
            Toast.makeText(this,
                    getResources().getString(R.string.photoUriError), Toast.LENGTH_LONG)
                    .show();
            return;
        } else {
            cameraFileUri = Uri.fromFile(cameraPhotoFile);
            // Kept in a field because onActivityResult finds the photo through this URI, not
            // through the result intent.
            myCameraFileUri = cameraFileUri;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);

        // Request code 1001; onActivityResult does not check it.
        startActivityForResult(intent, 1001);
    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId,View v) {

    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId,View v) {
        if(CommonUtils.isConnected(this)) {
            // Only positions already drawn by getView have entries, so this loop covers just the
            // rows the user has seen.
            int len = thumbnailsselection.size();
            ArrayList<File> imageFileList = new ArrayList<File>();

            for (int i = 0; i < len; i++) {
                if (thumbnailsselection.get(i)){
                    File imageFile = new File(arrPath.get(i));
                   if(imageFile != null) {
                       imageFileList.add(imageFile);
                   }
                }
            }
            // For example, three checked thumbnails give three files and open the send dialog;
            // none checked shows an alert instead.
            if(imageFileList.size() > 0 ){
                sendPhotosSendAnyWhereDialog(imageFileList);
            }else {
                CommonUtils.showAlertDialog(this,
                        "1301 - Please select at least one photo to send.", "Send Photos");
            }
        }else {
            Toast.makeText(this, "No Internet Connection.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri    allImagesUri    = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Null projection, selection and sort order: all columns of every external image, in the
        // provider's default order.
        return new CursorLoader(this, allImagesUri, null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // swapCursor leaves closing the old cursor to the loader, which owns it.
        imageAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Inner class, so it reads and writes the activity's parallel lists, selection counter and
     * mode flag.
     */
    public class ImageSimpleCursorAdapter extends SimpleCursorAdapter
    {
        /**
         * Loads each thumbnail from the path stored in arrPath.
         */
        public ImageLoader imageLoader;
        private Context myContext;

        public ImageSimpleCursorAdapter(Context context, int layout,Cursor c, String[] from, int[] to, int flags) {

            super(context, layout, c, from, to, flags);
            myContext = context;
            imageLoader=new ImageLoader(context,0,0,R.drawable.damaged_image,"");
            // Constructing the adapter resets the shared selection count to zero.
            myTotalSelectedImages = 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass binds the path and id text from the cursor row; the rest of this
            // method reads those views back.
            View view = super.getView(position, convertView, parent);
            if (view != null){
                // The position goes into the tag so the click listener knows which row was tapped,
                // because recycled views show different positions.
                view.setTag(String.valueOf(position));
                ImageView checkImageView = view.findViewById(R.id.imageViewPhotoGalleryItemChecked);
                int totalSize = thumbnailsselection.size();
                // A position already in the list restores its stored check mark.
                if((position + 1) <= totalSize) {
                if (thumbnailsselection.get(position)) {
                    checkImageView.setVisibility(View.VISIBLE);

                } else {
                    checkImageView.setVisibility(View.INVISIBLE);
                }
                }else {
                    // Pads the list with false up to this position; for example, size 3 and
                    // position 5 add indexes 3, 4 and 5.
                    for(int xtra = totalSize ; xtra<= position ; xtra ++ ){
                        thumbnailsselection.add(xtra ,false);
                    }
                    checkImageView.setVisibility(View.INVISIBLE);
                }

                totalSize = arrPath.size();
                if((position + 1) <= arrPath.size()) {
                    // The path is refreshed on every bind, so it follows the row the cursor
                    // currently shows.
                    arrPath.set(position,((TextView)view.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString());
                }else {
                    for(int xtra = totalSize ; xtra<= position ; xtra ++ ){
                        arrPath.add(xtra ,"");
                    }

                    arrPath.set(position,((TextView)view.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString());
                }

                totalSize = arrId.size();
                if((position + 1) <= arrId.size()) {
                    // Long.valueOf throws NumberFormatException if the id text is not numeric.
                    arrId.set( position,Long.valueOf(((TextView)view.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
                }else {
                    for(int xtra = totalSize ; xtra<= position ; xtra ++ ){
                        arrId.add(xtra ,Long.valueOf(0));
                    }
                    arrId.add(position,Long.valueOf(((TextView) view.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
                }

                ImageView imageViewPhotoGalleryItem = view.findViewById(R.id.imageViewPhotoGalleryItem);
                // After the padding above, arrPath always reaches this position, so the thumbnail
                // is loaded.
                if((position + 1) <= arrPath.size()) {
                    imageLoader.DisplayImage(arrPath.get(position), imageViewPhotoGalleryItem);
                }
                // A new listener is set on every bind; it reads the position from the tag instead
                // of capturing it.
                view.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String id = (String)v.getTag();
                                int intId = Integer.parseInt(id);
                                Log.d("id - intid", id + " : " + String.valueOf(intId));
                                if(showCheckBox) {
                                    ImageView checkImageView = v.findViewById(R.id.imageViewPhotoGalleryItemChecked);
                                    // Tapping a checked photo unchecks it and lowers the count.
                                    if (((intId + 1) <= thumbnailsselection.size()) && thumbnailsselection.get(intId)) {
                                        checkImageView.setVisibility(View.INVISIBLE);
                                        thumbnailsselection.set(
                                                intId,
                                                false);
                                        myTotalSelectedImages --;
                                    } else {
                                        // With a cap of 5 and 5 already checked, a sixth tap only
                                        // shows the toast and leaves the selection unchanged.
                                        if(myTotalSelectedImages >= myMaxSelectionAllowed && (myMaxSelectionAllowed != 0)){
                                            Toast.makeText(myContext,
                                                    getResources().getString(R.string.maxPhotoSelectionError),Toast.LENGTH_LONG).show();
                                        }else {
                                            checkImageView.setVisibility(View.VISIBLE);
                                            if((intId +1) <= thumbnailsselection.size()) {
                                                thumbnailsselection.set(
                                                        intId,
                                                        true);
                                                myTotalSelectedImages ++;
                                            }else {
                                                thumbnailsselection.add(intId ,true);
                                                myTotalSelectedImages ++;
                                            }
                                        }

                                    }
                                } else {
                                    // Single-pick mode returns one path and one id, each followed
                                    // by a pipe, the same format onActivityResult uses for a
                                    // camera photo.
                                    String selectImages = arrPath.get(intId) + "|";
                                    String selectImageIds = String.valueOf(arrId.get(intId)) + "|";
                                    Intent data = new Intent();
                                    data.putExtra("Position", myCoverPicturePosition);
                                    data.putExtra("SelectedPosition", mySelectedPosition);

                                    myImageDataListInfo.setImageList(selectImages);
                                    myImageDataListInfo.setImageId(selectImageIds);
                                    data.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);

                                    setResult(RESULT_OK, data);
                                    finish();//finishing activity
                                }
                            }
                        }
                );
            }

            return view;
        }

    }

    // A six-character key has each pair of characters swapped; any other key gets the extra key prepended.
    private String encryptKey(String theKey, String theExtraKey)
    {
            String returnString = "";
             // A null key returns an empty string.
             if(theKey != null && theKey != ""   ){
                 if (theKey.length() == 6)
                 {
                     // For example, "abcdef" becomes "badcfe".
                     returnString += theKey.substring(1, 2);
                     returnString += theKey.substring(0, 1);
                     returnString += theKey.substring(3, 4);
                     returnString += theKey.substring(2, 3);
                     returnString += theKey.substring(5, 6);
                     returnString += theKey.substring(4, 5);
                }
             else
                {

             // For example, key "12345" with extra key "7" gives "712345".
             returnString = theExtraKey + theKey;
                 }
             }

        return returnString;
        }
      /**
       * Shows a dialog that runs one SendTask for all given files, updates its code and message
       * text from the task listener, and offers a Done button that cancels the transfer while it
       * is active.
       */
      void sendPhotosSendAnyWhereDialog( ArrayList<File> theImageFileList) {

        final Dialog dialog = new Dialog(this);



        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_send_any_wherer_send);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Full width, height fitted to the content, centred.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        final Button buttonSendAnyWhereSendDialogDone = dialog.findViewById(R.id.buttonSendAnyWhereSendDialogDone);
        final  TextView textViewSendAnyWhereSendDialogCode = dialog.findViewById(R.id.textViewSendAnyWhereSendDialogCode);
        final  TextView textViewSendAnyWhereSendDialogMessage = dialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);

        File[] imageFileArray = new File[theImageFileList.size()];
        theImageFileList.toArray(imageFileArray);

        // One single-entry map per file, holding "1" until that file's first progress notice sets
        // it to "0", so myFileCounter counts each file once.
        final ArrayList<HashMap<String,String>> imageFilePathList = new ArrayList<HashMap<String,String>>();

        for (File file: imageFileArray) {
            HashMap<String,String> filePathMap = new HashMap<String,String>();
            filePathMap.put(file.getAbsolutePath(),"1");
            imageFilePathList.add(filePathMap);

        }
        // Reset for each dialog; the tag "0" means no state yet, so Done only closes the dialog.
        myFileCounter = 0 ;
        buttonSendAnyWhereSendDialogDone.setTag("0");

        // Created with every selected file; it is started only after the dialog is shown, so the
        // first notice finds the dialog showing.
        final SendTask sendTask = new SendTask(this,imageFileArray);

        sendTask.setOnTaskListener(new Task.OnTaskListener() {
            @Override
            public void onNotify(int state, int detailState, Object extraData) {
                // A dialog closed by the back key or with its screen cancels the task at its next notice.
                if (dialog.isShowing() && !isFinishing()) {

                    // The latest state is stored as the button's tag so the Done button can tell
                    // whether a transfer is still active.
                    buttonSendAnyWhereSendDialogDone.setTag(String.format("%d", state));
                    // 10: key issued, 100: file progress, 1: finished, 2: error
                    if (state == 10) {
                        // Only a notice with this detail state has its extraData read as the key
                        // string.
                        if (detailState == 2571) {
                            String key = (String)extraData;
                            if(key != null) {
                                textViewSendAnyWhereSendDialogMessage.setText("Process will be started, when the 'Xpress Key' will be entered by the receiver.");
                                // One random digit is passed as the extra key, which encryptKey
                                // uses only when the key is not six characters long.
                                String extraNumber = CommonUtils.generateRandomStringWithNumbersOnly(1);
                                String newKey = encryptKey(key,extraNumber);
                                // The user sees the transformed key, not the one the task issued.
                                textViewSendAnyWhereSendDialogCode.setText(newKey);
                            }
                        }
                    } else if (state == 100) {
                        Task.FileInfo fileState = (Task.FileInfo) extraData;
                        if (fileState != null) {

                            String filePath = fileState.getFile().getAbsolutePath();
                            // Every map is checked on each notice; the first notice for, say, the
                            // third of five files shows "3/5 - name => transferred/total".
                            for (HashMap<String,String> hashMap: imageFilePathList) {
                                if(hashMap.get(filePath) == "1") {
                                    myFileCounter ++ ;
                                    hashMap.put(filePath,"0");
                                }
                            }
                            textViewSendAnyWhereSendDialogMessage.setText(String.format("%d/%d - %s => %s/%s", myFileCounter ,imageFilePathList.size(), fileState.getFile().getName(), fileState.getTransferSize(), fileState.getTotalSize()));
                        }
                    } else if (state == 1) {
                        // Only these three detail states change the message; any other leaves it
                        // as it was.
                        switch (detailState) {
                            case 257:
                                textViewSendAnyWhereSendDialogMessage.setText("Files sent successfully.");
                                break;
                            case 258:
                                textViewSendAnyWhereSendDialogMessage.setText("Files sending cancelled.");
                                break;
                            case 259:
                                textViewSendAnyWhereSendDialogMessage.setText("1302 - Error in procsess of sending files.");
                                break;
                            default:
                                break;
                        }
                    } else if (state == 2) {
                        // Error detail states not listed here leave the message unchanged.
                        switch (detailState) {
                            case SendTask.DetailedState.ERROR_NO_REQUEST:
                                textViewSendAnyWhereSendDialogMessage.setText("1304 - Timeout for waiting recipient");
                                break;
                            case SendTask.DetailedState.ERROR_NO_EXIST_FILE:
                                textViewSendAnyWhereSendDialogMessage.setText("1305 - Files does not exist!");
                                break;
                            case Task.DetailedState.ERROR_NETWORK:
                                textViewSendAnyWhereSendDialogMessage.setText("1303 - Network or Server Error!");
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Once the dialog is gone or the activity is finishing, the next notice
                    // cancels the task.
                    sendTask.cancel();
                }
            }
        });


        buttonSendAnyWhereSendDialogDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = v.getTag().toString();
                // The task is cancelled only while waiting for the key to be entered ("10") or
                // while transferring ("100"); after a finish or an error, Done just closes the
                // dialog.
                if (tag.equals("10") || tag.equals("100")) {
                    sendTask.cancel();
                }
                dialog.cancel();
            }
        });
        dialog.show();
        // Started after show, so notices update a visible dialog.
        sendTask.start();

        }

}
