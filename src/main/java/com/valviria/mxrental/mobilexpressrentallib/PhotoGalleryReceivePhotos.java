/*
 * Shows the files of one folder as a grid of thumbnails and fetches more into it by key.
 * loadWalletPhotos fills arrPath, which the grid's adapter reads directly; it runs at start and
 * again when a receive finishes. receivePhotos converts the typed key with decryptKey and starts a
 * ReceiveTask that writes into the same folder, and its listener reports progress in the message
 * view. A tap writes the photo's path into the caller's ImageDataListInfo and returns it with the
 * position extras that were passed in.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.sendanywhere.sdk.ReceiveTask;
import com.lanlazo.android.sendanywhere.sdk.Task;
import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * My wallet: the photos received by key, in the folder given as "mySendAnyWhereFolderPath". The
 * Receive button fetches the files sent under the typed key into that folder. Unless
 * "myNoSelection" is set, a tap returns that photo as PhotoGallery does in single-pick mode.
 */
public class PhotoGalleryReceivePhotos extends Activity {
    private String mySendAnyWhereFolderPath;
    private boolean myNoSelection;
    /**
     * This and mySelectedPosition come from the caller and go back unchanged in the result, so the
     * caller can tell which slot the photo fills.
     */
    private int myCoverPicturePosition;
    private int mySelectedPosition;
    private ImageDataListInfo myImageDataListInfo;
    /**
     * The adapter's only data. It is final and refilled in place, so the adapter keeps reading the
     * same list.
     */
    private final ArrayList<String> arrPath = new ArrayList<String>();
    private GridView myImageGrid;
    private BaseAdapter imageAdapter;
    private TextView myTextViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery_receive_photos);
        Bundle bundle = getIntent().getExtras();
        myNoSelection = bundle.getBoolean("myNoSelection", false);
        myCoverPicturePosition = bundle.getInt("Position");
        mySelectedPosition = bundle.getInt("selectedPosition");
        mySendAnyWhereFolderPath = bundle.getString("mySendAnyWhereFolderPath", "");
        myImageDataListInfo = (ImageDataListInfo) bundle.getSerializable("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
        CommonUtils.setLandscapeViewValue(this);
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        myTextViewMessage = findViewById(R.id.textViewPhotoGalleryReceivePhotosMessage);
        myImageGrid = findViewById(R.id.gridViewPhotoGalleryReceivePhotos);
        final ImageLoader imageLoader = new ImageLoader(this, 0, 150, R.drawable.damaged_image, "");
        imageAdapter = new BaseAdapter() {
            public int getCount() {
                return arrPath.size();
            }

            public Object getItem(int position) {
                return arrPath.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(PhotoGalleryReceivePhotos.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The height is the grid's column width and the width fills the cell, so each
                    // thumbnail is square.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, myImageGrid.getColumnWidth()));
                }
                // Called for recycled views too, so a reused view is given the image for its new
                // position.
                imageLoader.DisplayImage(arrPath.get(position), imageView);
                return imageView;
            }
        };
        myImageGrid.setAdapter(imageAdapter);
        myImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With myNoSelection set, the grid only displays photos and a tap does nothing.
                if (!myNoSelection) {
                    // Same result as a single pick in PhotoGallery: "path|" with the id "0|".
                    myImageDataListInfo.setImageList(arrPath.get(position) + "|");
                    myImageDataListInfo.setImageId("0|");
                    Intent data = new Intent();
                    data.putExtra("Position", myCoverPicturePosition);
                    data.putExtra("SelectedPosition", mySelectedPosition);
                    data.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        findViewById(R.id.buttonPhotoGalleryReceivePhotosReceive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receivePhotos(((EditText) findViewById(R.id.editTextPhotoGalleryReceivePhotosKey)).getText().toString().trim());
            }
        });
        loadWalletPhotos();
    }

    private void loadWalletPhotos() {
        arrPath.clear();
        // listFiles returns null when the folder is missing or isn't a directory, and the grid
        // then shows nothing.
        File[] files = new File(mySendAnyWhereFolderPath).listFiles();
        if (files != null) {
            // Files sort by path name, so the grid is in file-name order.
            Arrays.sort(files);
            for (File file : files) {
                // Subfolders are skipped; only plain files are shown.
                if (file.isFile()) {
                    arrPath.add(file.getAbsolutePath());
                }
            }
        }
        // Needed because the list changed under the existing adapter.
        imageAdapter.notifyDataSetChanged();
    }

    /** The sender shows the key with each pair of characters swapped, or with one digit in front. */
    private String decryptKey(String theKey) {
        // For example, "ab12cd" becomes "ba21dc".
        if (theKey.length() == 6) {
            return "" + theKey.charAt(1) + theKey.charAt(0) + theKey.charAt(3) + theKey.charAt(2) + theKey.charAt(5) + theKey.charAt(4);
        }
        // Any other length drops the first character, so "7123456" gives "123456".
        return theKey.substring(1);
    }

    private void receivePhotos(String theKey) {
        // An empty key does nothing, so decryptKey is never called with "".
        if (theKey.isEmpty()) {
            return;
        }
        myTextViewMessage.setText("Please wait, for starting the process of receiving files.");
        // The SDK is initialised before the task is created.
        Task.init("YOUR_SENDANYWHERE_API_KEY");
        // Received files go into the folder the grid lists, so the reload on finish shows them.
        ReceiveTask recvTask = new ReceiveTask(this, decryptKey(theKey), new File(mySendAnyWhereFolderPath));
        recvTask.setOnTaskListener(new Task.OnTaskListener() {
            @Override
            public void onNotify(int status, int detailStatus, Object result) {
                if (status == BaseTask.State.FINISHED) {
                    // Finished: files already written are shown whatever the outcome.
                    if (detailStatus == BaseTask.DetailedState.FINISHED_SUCCESS) {
                        myTextViewMessage.setText("Files received successfully.");
                    }
                    loadWalletPhotos();
                } else if (status == BaseTask.State.ERROR) {
                    // An invalid key shows 1203, a network error 1202 and any other error 1201. An
                    // error doesn't reload the grid.
                    myTextViewMessage.setText(detailStatus == DownloadTask.DetailedState.ERROR_NO_EXIST_KEY ? "1203 - Invalid Key!"
                            : detailStatus == Task.DetailedState.ERROR_NETWORK ? "1202 - Network or Server Error!" : "1201 - Error in process of receiving files.");
                }
            }
        });
        // The task runs asynchronously; its outcome arrives only through the listener.
        recvTask.start();
    }
}
