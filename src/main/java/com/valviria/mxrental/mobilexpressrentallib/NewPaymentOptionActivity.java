/*
 * Builds a payment-choice screen from product JSON passed in the intent extras. Each entry of the
 * "PaymentOptions" array adds one selector button to the button row and one page to the
 * ViewFlipper at the same index. GATEWAY entries get a WebView opening the payment start URL, COD
 * a Confirm button, COUPON a code input with an APPLY button, and any other code a blank view.
 * Pressing a selector button flips to its page. Unparsable extras or a missing options array show
 * a toast and close the screen.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPaymentOptionActivity extends Activity {
    /**
     * Parsed product data; it supplies both the "PaymentOptions" array and the "Content" object
     * that holds the gateway start URL.
     */
    JSONObject datajsonobject;
    CommonUtils comUtils;
    Button myButtonPaymentOptionBack;
    LinearLayout myLinearLayoutPaymentOptionsButtons;
	JSONArray myPaymentOptionArray;
	ViewFlipper myViewFlipperPaymentOptions;
	
    private JSONObject photoPrintDatajsonobject;
    Store myStoreDetail=null;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_payment_option);
        Bundle bundle = getIntent().getExtras();
        String datajsonobjectString = bundle.getString("datajsonobjectString");
        // On a parse failure the method returns right after finish(), so no later step runs with a
        // null object.
        try {
            datajsonobject = new JSONObject(datajsonobjectString);
          
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "3301 - Error : The Product JSON Object creation error in Sign-in. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String photoPrintDatajsonobjectString = bundle.getString("photoPrintDatajsonobjectString");
        // This second extra is checked the same way, so malformed print data also closes the
        // screen before any view is built.
        try {
            photoPrintDatajsonobject = new JSONObject(photoPrintDatajsonobjectString);
            
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "2206 - Error : The PhotoPrint List JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The helper object and the store below come from the same extras bundle by key.
        comUtils = (CommonUtils)bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");

        myStoreDetail = (Store) getIntent().getExtras().get("store");
        
        myButtonPaymentOptionBack = findViewById(R.id.buttonPaymentOptionBack);
        myButtonPaymentOptionBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
	    myLinearLayoutPaymentOptionsButtons = findViewById(R.id.relativeLayoutPaymentOptionsButtons);

	    myViewFlipperPaymentOptions = findViewById(R.id.viewFlipperPaymentOptions);

        // A missing "PaymentOptions" array leaves nothing to choose, so the screen says so and closes.
        try {
            myPaymentOptionArray = datajsonobject.getJSONArray("PaymentOptions");
            
		    // Every branch below adds exactly one child to the flipper before the button is added,
		    // so button i always maps to flipper page i.
		    for(int i = 0;i<myPaymentOptionArray.length();i++){
			
				JSONObject paymentOptionObject  = myPaymentOptionArray.optJSONObject(i);
				String displayText=CommonUtils.getStringFromJson(paymentOptionObject, "DisplayText" ,  "");
				// Missing fields default to empty strings, so an entry without a "Code" falls
				// through to the blank page but still gets a selector button.
				String code=CommonUtils.getStringFromJson(paymentOptionObject, "Code" ,  "");
				
				
				if(code.equals("GATEWAY")){
					WebView paymentWebView = new WebView(this);
					// Every link is loaded inside this WebView, and returning true marks the
					// navigation as handled, so the payment pages never leave the screen.
					paymentWebView.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
						 view.loadUrl(url);
						 return true;
						}
					});
					myViewFlipperPaymentOptions.addView(paymentWebView);
					// The start URL comes from the top-level "Content" object, not from the option
					// entry, so every GATEWAY option loads the same page.
					paymentWebView.loadUrl(CommonUtils.getStringFromJson(datajsonobject.optJSONObject("Content"), "PaymentStartUrl", ""));
					
				}else if(code.equals("COD")){
					Button confirmButton=new Button(this);
					confirmButton.setText("Confirm");
					myViewFlipperPaymentOptions.addView(confirmButton);
				}else if(code.equals("COUPON")){
					LinearLayout linearPaymentLayoutCouponCode = new LinearLayout(this);
					linearPaymentLayoutCouponCode.setOrientation(LinearLayout.HORIZONTAL);
					
					EditText couponCodeEditText=new EditText(this);
					// The option's display text serves as the placeholder hint for the coupon
					// code.
					couponCodeEditText.setHint(displayText);
					
					Button couponCodeButton = new Button(this); 
					couponCodeButton.setText("APPLY");
				
					
					linearPaymentLayoutCouponCode.addView(couponCodeEditText);
					linearPaymentLayoutCouponCode.addView(couponCodeButton);
					
					myViewFlipperPaymentOptions.addView(linearPaymentLayoutCouponCode);
				}else{

					View paymentOptionView = new View(this);

					myViewFlipperPaymentOptions.addView(paymentOptionView);
				}

				Button paymentoptionButton = new Button(this); 
				// The loop index is stored as the button tag; for the third option the tag is 2,
				// and a click shows flipper child 2.
				paymentoptionButton.setTag(R.string.paymentposition,i);
				paymentoptionButton.setText(displayText);
				paymentoptionButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						int position=Integer.parseInt(v.getTag(R.string.paymentposition).toString());

						myViewFlipperPaymentOptions.setDisplayedChild(position);
					}
				});
				myLinearLayoutPaymentOptionsButtons.addView(paymentoptionButton);
		    
		    }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error : The payment options are missing. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_payment_option, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
