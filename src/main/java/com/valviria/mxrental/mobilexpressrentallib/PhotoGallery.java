/*
 * Shows the device's MediaStore images in a grid and returns the user's choice to the caller as
 * pipe-terminated path and id strings stored in the ImageDataListInfo passed in the launch intent.
 * A CursorLoader feeds the cursor to an inner SimpleCursorAdapter subclass. Its getView fills
 * three lists indexed by grid position (paths, ids, selection flags) as rows are drawn. In
 * single-pick mode a tap returns that image at once. In multi-select mode taps toggle flags up to
 * a limit, and the fifth bottom-fragment button returns all flagged images. The third button
 * captures a new photo with the camera.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PhotoGallery extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ButtonsFragment.FragmentButtonClickHandler
{
	GridView myImageGrid;
	private ImageSimpleCursorAdapter imageAdapter;
	/**
	 * Passed through unchanged, with myCoverPicturePosition, in every result this screen returns
	 * so the caller can tell which slot the images belong to.
	 */
	private int mySelectedPosition = 0;
	/**
	 * Zero means no limit on how many images can be checked.
	 */
	private int myMaxSelectionAllowed = 0;
	private int myTotalSelectedImages = 0;
	private boolean showCheckBox;	
	private int myCoverPicturePosition;
	/**
	 * arrPath, arrId and thumbnailsselection are kept parallel, all indexed by adapter position,
	 * so index i in each describes the same grid cell.
	 */
	private ArrayList<String> arrPath;
	private ArrayList<Long> arrId;
	private ArrayList<Boolean> thumbnailsselection;
    private String mySendAnyWhereFolderPath;
    /**
     * Set just before the camera starts and read again in onActivityResult to locate the captured
     * file.
     */
    private Uri myCameraFileUri;
    private ImageDataListInfo myImageDataListInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);
		Bundle bundle = getIntent().getExtras();
        // A missing flag defaults to multi-select mode, where tapping toggles a check mark instead
        // of returning at once.
        showCheckBox = bundle.getBoolean("showCheckBox", true);
        myCoverPicturePosition = bundle.getInt("Position");
        mySelectedPosition = bundle.getInt("selectedPosition");
        myMaxSelectionAllowed = bundle.getInt("maxSelection");
        mySendAnyWhereFolderPath = bundle.getString("mySendAnyWhereFolderPath", "");
        myImageDataListInfo = (ImageDataListInfo)bundle.getSerializable("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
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

        arrPath = new ArrayList<String>();
		arrId = new ArrayList<Long>();
		thumbnailsselection = new ArrayList<Boolean>();

        loadGalleryElements();

        FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams frameLayoutParams = frameLayoutContainer.getLayoutParams();
        frameLayoutParams.height = CommonUtils.cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(frameLayoutParams);

        // After recreation the fragment manager restores the button fragment itself, so it is only
        // built and added on first creation; adding it again would stack a second copy.
        if(savedInstanceState == null)
        {
            String updatedJson = CommonUtils.readFileFromAssets("PhotoGalleryFragmentJson.json", this);

            // Each updateView call rewrites the JSON, changing VisibleState from visible to
            // invisible for the button with the given Id. Button 4 (the wallet call) is hidden
            // without a folder path, button 5 (done) outside multi-select, and buttons 3 and 4 in
            // NewStudioMode.
            if ( mySendAnyWhereFolderPath.isEmpty() ) {
                updatedJson = CommonUtils.updateView(updatedJson, "Id", "4", "VisibleState", "visible","invisible");
            }

            if(!showCheckBox)
            {
                updatedJson = CommonUtils.updateView(updatedJson, "Id", "5", "VisibleState", "visible","invisible");
            }

            if(CommonUtils.NewStudioMode)
            {
                updatedJson = CommonUtils.updateView(updatedJson, "Id", "3", "VisibleState", "visible","invisible");
                updatedJson = CommonUtils.updateView(updatedJson, "Id", "4", "VisibleState", "visible","invisible");
            }

            ButtonsFragment bf = new ButtonsFragment();
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("fragmentString", updatedJson);
            bf.setArguments(fragmentBundle);
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, bf).commit();
        }

        setOrientation();
	}

    // Function to load elements to grid adapter
	void loadGalleryElements()
    {
        // The adapter starts with a null cursor and shows nothing until onLoadFinished swaps in
        // the MediaStore cursor. The two bound columns fill hidden text views, which getView then
        // reads back for the path and id.
        imageAdapter = new ImageSimpleCursorAdapter(getBaseContext(), R.layout.photo_gallery_item_layout, null, new String[] {android.provider.MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media._ID}, new int[] { R.id.textViewPhotoGalleryItemPath, R.id.textViewPhotoGalleryItemId}, 0);
        myImageGrid.setAdapter(imageAdapter);
        getSupportLoaderManager().initLoader(0, null, this);
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("myCameraFileUri", myCameraFileUri);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }
    void setOrientation()
    {
        // Portrait is locked unless landscape mode is enabled; otherwise the screen may rotate
        // freely.
        if(!CommonUtils.MyIsLandscapeMode)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK)
        {
            // Request 103 returns an image list from another screen; it is forwarded only if
            // non-empty, otherwise this screen stays open. Any other successful request is treated
            // as the camera result.
            if (requestCode == 103) {

                ImageDataListInfo imageDataListInfo = (ImageDataListInfo)data.getSerializableExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");

                if(imageDataListInfo.getImageCount() > 0)
                {
                    Intent returnData = new Intent();
                    returnData.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", imageDataListInfo);
                    setResult(RESULT_OK, returnData);
                    finish();
                }
            } else {

                // Relies on myCameraFileUri still being set, which the saved-state restore in
                // onCreate covers if this screen was recreated while the camera was open.
                CommonUtils.rotateJpegBitmap(myCameraFileUri.getPath(), null);

                CommonUtils.updateMedia(this, myCameraFileUri.getPath());

                if (!showCheckBox) {

                    // In single-pick mode the new photo is returned on its own, with id "0|"
                    // because it has no MediaStore id read from the grid.
                    myImageDataListInfo.setImageList(myCameraFileUri.getPath() + "|");
                    myImageDataListInfo.setImageId("0|");

                    Intent intent = new Intent();
                    intent.putExtra("Position", myCoverPicturePosition);
                    intent.putExtra("SelectedPosition", mySelectedPosition);
                    intent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;

                } else {

                    myImageGrid.setSelection(imageAdapter.getCount() - 1); // take user to last photo (still selecting photos)
                }
            }
        }
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_gallery, menu);
		// Returning false keeps the options menu from being shown even though it is inflated.
		return false;
	}
	public class ImageSimpleCursorAdapter extends SimpleCursorAdapter
	{
        private Context myContex;
		public ImageLoader imageLoader;
		public ImageSimpleCursorAdapter(Context context, int layout, Cursor c,String[] from, int[] to, int flags) 
		{
			super(context, layout, c, from, to, flags);
            myContex = context;
            imageLoader = new ImageLoader(context,0,0,R.drawable.damaged_image,"");
			// Constructing the adapter clears the selection count, so the count always starts from
			// zero for a fresh grid.
			myTotalSelectedImages = 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
			View view = super.getView(position, convertView, parent);
			if(view!=null)
			{
				// The position is stored as a string tag so the shared click listener can recover
				// which cell was tapped.
				view.setTag(String.valueOf(position));
				ImageView image = view.findViewById(R.id.imageViewPhotoGalleryItemChecked);
				int totalSize = thumbnailsselection.size();
				// The selection list grows only as far as positions have been drawn. Example: size
				// 3 and position 5 pads indices 3, 4 and 5 with false, leaving size 6.
				if(position+1 <=totalSize)
				{
					if(thumbnailsselection.get(position))
					{
						image.setVisibility(View.VISIBLE);						
					}
					else
					{
						image.setVisibility(View.INVISIBLE);	
					}
				}
				else
				{
					for(int xtra = totalSize;xtra<=position;xtra++)
					{
						thumbnailsselection.add(xtra, false);
					}
					image.setVisibility(View.INVISIBLE);
				}
				totalSize = arrPath.size();
				// The path list is padded with empty strings up to this position, and then the
				// cell's path text replaces the slot.
				if(position + 1 <= arrPath.size())
				{
					arrPath.set(position,((TextView)view.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString());
				}
				else 
				{
					for(int xtra = totalSize;xtra<=position;xtra++)
					{
						arrPath.add(xtra, "");
					}
					arrPath.set(position,((TextView)view.findViewById(R.id.textViewPhotoGalleryItemPath)).getText().toString());
				}
				totalSize = arrId.size();
				// The id is parsed from the hidden id text view, so that view must hold a numeric
				// value.
				if(position+1 <= arrId.size())
				{
					arrId.set(position,Long.valueOf(((TextView)view.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
				}
				else
				{
					for(int xtra = totalSize;xtra<=position;xtra++)
					{
						arrId.add(xtra, Long.valueOf(0));
					}
					arrId.add(position,Long.valueOf(((TextView)view.findViewById(R.id.textViewPhotoGalleryItemId)).getText().toString()));
				}
				ImageView imageViewPhotoGalleryItem = view.findViewById(R.id.imageViewPhotoGalleryItem);
				// The thumbnail is drawn only when a path entry exists at this position.
				if(position+1 <= arrPath.size())
				{
					imageLoader.DisplayImage(arrPath.get(position), imageViewPhotoGalleryItem);
				}
				view.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
                    {
						String id = (String)v.getTag();
						int intId = Integer.parseInt(id);
						Log.d("Dev - id - intid", id + " : " + String.valueOf(intId));

						// Multi-select mode: a tap on a checked cell unchecks it and lowers the
						// count. A tap on an unchecked cell checks it unless the limit is reached.
						// Example: limit 3 with 3 selected shows the error toast and changes
						// nothing.
						if(showCheckBox)
						{
							ImageView image = v.findViewById(R.id.imageViewPhotoGalleryItemChecked);
							if( intId + 1 <= thumbnailsselection.size() && thumbnailsselection.get(intId) )
							{
								image.setVisibility(View.INVISIBLE);
								thumbnailsselection.set(intId, false);
								myTotalSelectedImages--;
							}
							else
							{
								if(myTotalSelectedImages >= myMaxSelectionAllowed && myMaxSelectionAllowed != 0)
								{
									Toast.makeText(myContex, getResources().getString(R.string.maxPhotoSelectionError), Toast.LENGTH_LONG).show();
								}
								else
								{
									image.setVisibility(View.VISIBLE);
									if(intId + 1 <= thumbnailsselection.size())
									{
										thumbnailsselection.set(intId, true);
										myTotalSelectedImages++;
									}
									else
									{
										thumbnailsselection.add(intId, true);
										myTotalSelectedImages++;
									}
								}
							}					
						}
						else
						{
                            // Single-pick mode: the result holds only the tapped image, as "path|"
                            // and "id|", and the screen closes.
                            String selectImages = arrPath.get(intId) + "|";
                            String selectImageIds = arrId.get(intId) + "|";

                            Intent data = new Intent();
							data.putExtra("Position", myCoverPicturePosition);
							data.putExtra("SelectedPosition", mySelectedPosition);
                            myImageDataListInfo.setImageList(selectImages);
                            myImageDataListInfo.setImageId(selectImageIds);
                            data.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
							setResult(RESULT_OK,data);
							finish();
						}

					}
				});				
			}	
			return view;
		}
		
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // All columns of the external image store are queried, with no filter or sort order.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        return new CursorLoader(this, uri, null,null,null,null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Swapping hands the new cursor to the adapter, which then redraws the grid and refills
        // the position lists through getView.
        imageAdapter.swapCursor(data);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		
	}

    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {

        Uri CameraFileUri = null;
        // The returned file becomes the camera's output target through EXTRA_OUTPUT, so the photo
        // is written straight to that path.
        File cameraPhotoFile = CommonUtils.getOutputMediaFile(1);
        // On failure only the message shows; the camera is not started without an output file.
        if (cameraPhotoFile == null) {
            Toast.makeText(this, getResources().getString(R.string.photoUriError), Toast.LENGTH_LONG).show();
            return;
        }
        else {
            CameraFileUri = Uri.fromFile(cameraPhotoFile);
            myCameraFileUri = CameraFileUri;
        }

        // launch camera to take a photo
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
        // The result arrives in onActivityResult, which treats any request code other than 103 as
        // a camera result.
        startActivityForResult(intent, 1001);
    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v) {
        CommonUtils.callToMyWallet(this, mySendAnyWhereFolderPath, true);
    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v)
    {
        // Only positions already drawn have entries, so a cell never displayed is never counted as
        // selected.
        int len = thumbnailsselection.size();
        int cnt = 0;
        String selectImages = "";
        String selectImageIds = "";

        // Selected entries are joined in grid order, each followed by a pipe. Example: flags
        // [false, true, true] with paths a, b, c give "b|c|", and the ids are joined the same way.
        for(int i=0; i<len; i++)
        {
            if(thumbnailsselection.get(i))
            {
                cnt++;
                selectImages += arrPath.get(i) + "|";
                selectImageIds += arrId.get(i) + "|";
            }
        }

        Intent data = new Intent();
        myImageDataListInfo.setImageList(selectImages);
        myImageDataListInfo.setImageId(selectImageIds);
        data.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
        setResult(RESULT_OK,data);
        finish();
    }
}
