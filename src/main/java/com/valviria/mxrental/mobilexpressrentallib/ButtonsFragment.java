/*
 * Fills a bar of buttons from a JSON string passed in the fragment arguments under
 * "fragmentString", and forwards taps to the hosting activity. onActivityCreated reads that
 * string, casts the activity to FragmentButtonClickHandler, finds the parent layout and then calls
 * initializeFragment. initializeFragment treats the parent's child 0 as an optional caption.
 * Children 1 onward are buttons, each matched by position to one entry of
 * "BarButtonInitJsonArray". Each button stores its 1-based position as its plain tag, and the
 * click listener reads that tag to choose which of the five handler methods to call.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonsFragment extends Fragment {    
	/**
	 * Found through the activity's view hierarchy. Child 0 must be the caption TextView and the
	 * following children must be RelativeLayout buttons.
	 */
	LinearLayout  myLinearLayoutFragmentParent;
	
	/**
	 * Stays "" when the fragment has no arguments, and initializeFragment then leaves the inflated
	 * layout untouched.
	 */
	String myFragmentString = "";
	
	/**
	 * Child indexes inside each button RelativeLayout: the title text, the image, and the symbol
	 * text that is shown instead of the image.
	 */
	int TEXT_VIEW_ITEM_TITLE_POSITION = 0;
	int IMAGE_VIEW_ITEM_IMAGE_POSITION = 1;
	int TEXT_VIEW_ITEM_SYMBOL_POSITION = 2;
	
	/**
	 * The host activity must implement this. The One to Five method is chosen by the tapped
	 * button's position, and each receives the whole JSON string, the entry's "Id" and the tapped
	 * view.
	 */
	public interface FragmentButtonClickHandler{
        public void FragmentButtonClickOneComplete(String theFragment, String ButtonId, View v);
        public void FragmentButtonClickTwoComplete(String theFragment, String ButtonId, View v);
        public void FragmentButtonClickThreeComplete(String theFragment, String ButtonId, View v);
        public void FragmentButtonClickFourComplete(String theFragment, String ButtonId, View v);
        public void FragmentButtonClickFiveComplete(String theFragment, String ButtonId, View v);
        }
	private FragmentButtonClickHandler handler;
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buttons, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = this.getArguments();
		
		if (bundle != null) {
			myFragmentString = bundle.getString("fragmentString", "");
		}
		
		// Throws ClassCastException if the hosting activity does not implement
		// FragmentButtonClickHandler.
		this.handler = (FragmentButtonClickHandler) getActivity();
		
		myLinearLayoutFragmentParent = getActivity().findViewById(R.id.linearLayoutFragmentParent);
			
		initializeFragment(myFragmentString);
	}
    
	void initializeFragment(final String theFragmentString) {

		JSONArray fragmentArray = null;
		String packageName = getActivity().getApplicationContext().getPackageName();
		int resId;
		
		// An empty string skips all setup, so the caption and buttons keep their layout defaults.
		if (!theFragmentString.isEmpty()) {
			try {
				JSONObject myFragmentObject = new JSONObject(theFragmentString);
				String showTextView = CommonUtils.getStringFromJson(myFragmentObject, "ShowTextView", "false");
				
				// The caption is shown only when "ShowTextView" is exactly "true"; a missing key
				// defaults to "false" and hides it with GONE.
				TextView textViewFragment = (TextView) myLinearLayoutFragmentParent.getChildAt(0);
				
				if (showTextView.equals("true")) {
					textViewFragment.setVisibility(View.VISIBLE);
					textViewFragment.setText(CommonUtils.getStringFromJson(myFragmentObject, "TextViewString", ""));
				} else {
					textViewFragment.setVisibility(View.GONE);
				}

				// getJSONArray throws if the key is missing. The catch below then prints the
				// error, so the caption is already set but no button is touched.
				fragmentArray = myFragmentObject.getJSONArray("BarButtonInitJsonArray");

				for (int i = 0; i < fragmentArray.length(); i++) {
					JSONObject fragmentObject = fragmentArray.getJSONObject(i);

					// Entry i goes to child i + 1 because child 0 is the caption. getChildAt
					// returns null past the last child, so surplus entries are skipped.
					RelativeLayout relativeLayoutFragmentView = (RelativeLayout) myLinearLayoutFragmentParent.getChildAt(i + 1);
						
					if (relativeLayoutFragmentView != null) {
						// The plain tag holds the 1-based position; for example, entry i = 2 gets
						// tag 3, which leads to FragmentButtonClickThreeComplete. The keyed tags
						// below are separate slots, so they do not overwrite it.
						relativeLayoutFragmentView.setTag(i + 1);
						
						final String viewId = CommonUtils.getStringFromJson(fragmentObject, "Id", "");
						relativeLayoutFragmentView.setTag(R.string.view_id, viewId);
						final String click = CommonUtils.getStringFromJson(fragmentObject, "Tag", "");
						relativeLayoutFragmentView.setTag(R.string.view_click, click);

						TextView textViewFragmentViewName = (TextView) relativeLayoutFragmentView.getChildAt(TEXT_VIEW_ITEM_TITLE_POSITION);
						ImageView imageViewFragmentView = (ImageView) relativeLayoutFragmentView.getChildAt(IMAGE_VIEW_ITEM_IMAGE_POSITION);
						TextView textViewFragmentView = (TextView) relativeLayoutFragmentView.getChildAt(TEXT_VIEW_ITEM_SYMBOL_POSITION);

						// "visible" configures the button and wires its click. "invisible" hides
						// it but keeps its space. Any other value, or a missing key, removes it
						// with GONE.
						if (CommonUtils.getStringFromJson(fragmentObject, "VisibleState", "gone").equals("visible")) {
							relativeLayoutFragmentView.setVisibility(View.VISIBLE);

							String backgroundImage = CommonUtils.getStringFromJson(fragmentObject, "BackgroundImage", "");
							if (!backgroundImage.isEmpty()) {
								// Resolves the drawable by name in the app's package.
								// getIdentifier returns 0 when no drawable has that name.
								resId = getResources().getIdentifier(packageName + ":drawable/" + backgroundImage, null, null);
								relativeLayoutFragmentView.setBackgroundResource(resId);
							}

							String titleString = CommonUtils.getStringFromJson(fragmentObject, "ButtonTitle", "");
							if (titleString.isEmpty()) {
								textViewFragmentViewName.setVisibility(View.GONE);
							} else {
								textViewFragmentViewName.setVisibility(View.VISIBLE);

								textViewFragmentViewName.setText(titleString);
							}

							// With no "ButtonImage", the "ButtonSymbol" text takes the image's
							// place. Its size depends on CommonUtils.cuBottomViewHeight: for
							// example, 120 gives 20dip and 80 gives 15dip.
							String imageName = CommonUtils.getStringFromJson(fragmentObject, "ButtonImage", "");
							if (imageName.isEmpty()) {
								imageViewFragmentView.setVisibility(View.GONE);
								textViewFragmentView.setVisibility(View.VISIBLE);
								
								textViewFragmentView.setText(CommonUtils.getStringFromJson(fragmentObject, "ButtonSymbol", ""));
								
								if (CommonUtils.cuBottomViewHeight >= 100) {
									textViewFragmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);									
								} else {
									textViewFragmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);									
								}
								
							} else {
								resId = getResources().getIdentifier(packageName + ":drawable/" + imageName, null, null);
								imageViewFragmentView.setImageResource(resId);
								imageViewFragmentView.setVisibility(View.VISIBLE);
								textViewFragmentView.setVisibility(View.GONE);
							}

							// The listener reads the position and id back from the view's tags
							// rather than capturing i. A tag above 5 matches no branch, so the tap
							// calls nothing.
							relativeLayoutFragmentView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String viewId = v.getTag(R.string.view_id).toString();
										
									if(Integer.parseInt(v.getTag().toString()) == 1 )
									{
										handler.FragmentButtonClickOneComplete(theFragmentString, viewId, v);        	
									}
									else if(Integer.parseInt(v.getTag().toString()) == 2)
									{
										handler.FragmentButtonClickTwoComplete(theFragmentString, viewId, v);        	
									}
									else if(Integer.parseInt(v.getTag().toString()) == 3)
									{
										handler.FragmentButtonClickThreeComplete(theFragmentString, viewId, v);        	
									}
									else if(Integer.parseInt(v.getTag().toString()) == 4)
									{
										handler.FragmentButtonClickFourComplete(theFragmentString, viewId, v);        	
									}
									else if(Integer.parseInt(v.getTag().toString()) == 5)
									{
										handler.FragmentButtonClickFiveComplete(theFragmentString, viewId, v);        	
									}
								}
							});

						} else if (CommonUtils.getStringFromJson(fragmentObject, "VisibleState", "gone").equals("invisible")) {
							relativeLayoutFragmentView.setVisibility(View.INVISIBLE);
						} else {
							relativeLayoutFragmentView.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {
				// Any JSON or cast failure ends the loop here. Buttons configured before the
				// failure keep their settings.
				e.printStackTrace();
			}

		}
		
	}
	
}
