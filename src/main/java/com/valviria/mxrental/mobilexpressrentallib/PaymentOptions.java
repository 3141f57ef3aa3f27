/*
 * Presents a checkout choice between up to four ways to pay for and receive an order, all handled
 * by one fragment inside the activity. The fragment reads the order JSON, the photo-print JSON, a
 * serialized CommonUtils and a Store from the activity's intent extras. It sums the print cost and
 * compares it with a minimum order value from string resources. Each option button records a
 * payment method code, processing fee and delivery charge into the order JSON. The two delivery
 * options then hand everything to DeliveryAddress, while the store-collection options go through
 * callOrderSingInActivity; string resources decide which options appear, and a single enabled
 * option is clicked automatically.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts PlaceholderFragment, which does all the work; the activity itself only supplies the
 * container, a menu that is not shown, and back handling.
 */
public class PaymentOptions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);

        // Adds the fragment only on a fresh start; after recreation the FragmentManager restores
        // the existing fragment, and adding it again would stack a second copy that reruns its
        // setup.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_options, menu);
        // Returning false keeps the inflated menu from being displayed, so the action bar shows
        // none of its items.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; any other item falls through to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Holds the state of one payment choice: the parsed order and photo-print JSON, the computed
     * order total, and the fee and delivery values that a clicked button fills in before the order
     * JSON is updated.
     */
    public static class PlaceholderFragment extends Fragment {

        JSONObject datajsonobject;
        Store myStoreDetail = null;
        Button buttonHomeDelivery;
        Button buttonPayHomeDeliveryAtHome;
        TextView myTextViewPaymentOptionPayNow;
        TextView myTextViewPayHomeOptionHomeDelivery;
        TextView myTextViewPaymentOptionPayAtShop;
        /**
         * Running sum of copies times per-copy price over all photo-print files; compared against
         * minimumOrderValue to enable or disable the paid options.
         */
        Double totalOrderPrice = 0.0;
        Button buttonPaymentOptionBack;
        Button buttonPaymentOptionPayAtShop;
        TextView myTextViewPaymentOptionHomeDelivery;
        Button buttonPaymentOptionPayNow;
        CommonUtils comUtils;
        /**
         * processingFees and deliveryCharge are set by each option's click handler just before
         * they are written into datajsonobject; an empty string means none applies.
         */
        String processingFees;
        String deliveryCharge;

        private JSONObject photoPrintDatajsonobject;
        private int myTotalPhotoPrintFiles = 0;
        float myTotalPrice = 0;
        Double minimumOrderValue;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Only inflates the layout; views are looked up later through the activity in
            // onActivityCreated, once this view is part of the activity's hierarchy.
            View rootView = inflater.inflate(R.layout.fragment_payment_options, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // All inputs arrive as extras on the hosting activity's intent, not as fragment
            // arguments, so this fragment depends on the activity being started with those four
            // extras.
            Bundle bundle = getActivity().getIntent().getExtras();

            String datajsonobjectString = bundle.getString("datajsonobjectString");
            // A parse failure ends the activity straight away, since every option below writes
            // into this object.
            try {
                datajsonobject = new JSONObject(datajsonobjectString);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(
                        getActivity(),
                        "3301 - Error : The Product JSON Object creation error in Sign-in. Could not continue.",
                        Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }

            String photoPrintDatajsonobjectString = bundle.getString("photoPrintDatajsonobjectString");
            try {
                photoPrintDatajsonobject = new JSONObject(photoPrintDatajsonobjectString);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(
                        getActivity(),
                        "2206 - Error : The PhotoPrint List JSON Object creation error. Could not continue.",
                        Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }

            // The CommonUtils instance is shared state: handlers set isDeliveryRequired and
            // shippingDetails on it and pass it on to the next activity.
            comUtils = (CommonUtils) bundle
                    .getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");

            myStoreDetail = (Store) getActivity().getIntent()
                    .getExtras().get("store");

            // TotalFiles defaults to 0 when absent, so a missing count leaves the total at 0.0 and
            // skips the loop.
            myTotalPhotoPrintFiles = Integer.parseInt(comUtils.getStringFromJson(photoPrintDatajsonobject, "TotalFiles", "0"));

            // Per-file keys use a three-digit zero-padded index, e.g. i = 7 reads
            // PhotoPrintNoOfCopy007 and PhotoPrintNoOfCopyPrice007. With two files of 3 copies at
            // 1.5 and 1 copy at 4.0, the total becomes 4.5 + 4.0 = 8.5. A missing key defaults to
            // zero copies or a zero price and adds nothing.
            for (int i = 0; i < myTotalPhotoPrintFiles; i++) {
                int noOfCopy = Integer.parseInt(comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), "0"));
                float perCopyPrice = Float.parseFloat(comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), "0.0"));
                totalOrderPrice += (noOfCopy * perCopyPrice);
            }

            minimumOrderValue = Double.parseDouble(getResources().getString(R.string.OrderSignIn_minimumOrderValue));

            myTextViewPaymentOptionPayAtShop = getActivity().findViewById(R.id.textViewPaymentOptionPayAtShop);
            myTextViewPaymentOptionPayNow = getActivity().findViewById(R.id.textViewPaymentOptionPayNow);
            myTextViewPaymentOptionHomeDelivery = getActivity().findViewById(R.id.textViewPaymentOptionHomeDelivery);
            myTextViewPayHomeOptionHomeDelivery = getActivity().findViewById(R.id.textViewPayHomeOptionHomeDelivery);

            // Three info texts are built from the resource settings. The minimum-order note goes
            // into all three, and the processing-fee note goes only into the two pay-now texts,
            // because the pay-at-home option records a fee of "0".
            String payNowMsg = "";
            String homeDeliveryMsg = "";
            String payHomeDeliveryHomeMsg = "";
            String msg;

            String minOrderValue = getResources().getString(R.string.OrderSignIn_minimumOrderValue);
            // Only a non-empty value above zero adds the minimum-order line; the raw resource text
            // is inserted into the message format.
            if (minOrderValue.isEmpty() == false) {
                if (Float.parseFloat(minOrderValue) > 0.0) {
                    msg = String.format(getResources().getString(R.string.msg_order_above_value), getResources().getString(R.string.OrderSignIn_minimumOrderValue));
                    payNowMsg += msg + " ";
                    homeDeliveryMsg += msg + " ";
                    payHomeDeliveryHomeMsg += msg + " ";
                }
            }

            String procFees = getResources().getString(R.string.processingFessRate);
            if (procFees.isEmpty() == false) {
                if (Float.parseFloat(procFees) > 0.0) {
                    msg = String.format(getResources().getString(R.string.msg_processing_fees_value), getResources().getString(R.string.processingFessRate));
                    payNowMsg += msg + " ";
                    homeDeliveryMsg += msg + " ";
                }
            }

            String delivCharges = getResources().getString(R.string.deliveryCharges);
            if (delivCharges.isEmpty() == false) {
                if (Float.parseFloat(delivCharges) > 0.0) {
                    // The message here is empty, so each delivery text gains only a trailing space
                    // and no delivery-charge wording.
                    msg = "";
                    homeDeliveryMsg += msg + " ";
                    payHomeDeliveryHomeMsg += msg + " ";
                }
            }

            myTextViewPaymentOptionPayNow.setText(payNowMsg);
            myTextViewPaymentOptionHomeDelivery.setText(homeDeliveryMsg);
            myTextViewPayHomeOptionHomeDelivery.setText(payHomeDeliveryHomeMsg);

            // Back simply closes the activity without writing anything into the order JSON.
            buttonPaymentOptionBack = getActivity().findViewById(R.id.buttonPaymentOptionBack);
            buttonPaymentOptionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            // Pay and collect at the store has no minimum-order check and is never made
            // unclickable; it sends method code 1 with no fee and no delivery charge.
            buttonPaymentOptionPayAtShop = getActivity().findViewById(R.id.buttonPaymentOptionPayAtShop);
            buttonPaymentOptionPayAtShop.setText("Pay & Collect @ store.");
            buttonPaymentOptionPayAtShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processingFees = "";
                    deliveryCharge = "";
                    comUtils.isDeliveryRequired = false;
                    callOrderSingInActivity("1");
                }
            });

            buttonPaymentOptionPayNow = getActivity().findViewById(R.id.buttonPaymentOptionPayNow);
            // Below the minimum the button gets no listener and is greyed out, so a tap does
            // nothing; the check inside the listener repeats the same comparison.
            if (totalOrderPrice < minimumOrderValue) {
                buttonPaymentOptionPayNow.setClickable(false);
                buttonPaymentOptionPayNow.setTextColor(getActivity().getResources().getColor(R.color.button_disabled_color));
            } else {
                buttonPaymentOptionPayNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (totalOrderPrice < minimumOrderValue) {
                            Toast.makeText(getActivity(), "3302 :  You can only 'Pay & collect @store' as your order is less than " + comUtils.dispCurrency + getResources().getString(R.string.OrderSignIn_minimumOrderValue) + " ", Toast.LENGTH_SHORT).show();
                        } else {
                            // The fee is the percentage rate applied to the order total, rounded
                            // to the nearest whole unit. Total 250 at rate 2 gives 5.0, stored as
                            // "5"; total 150 at rate 2.5 gives 3.75, stored as "4".
                            float processingFeesRate = Float.parseFloat(getResources().getString(R.string.processingFessRate));
                            double procfee = ((totalOrderPrice) * processingFeesRate) / 100;
                            long roundProcFees = Math.round(procfee);
                            processingFees = String.valueOf(roundProcFees);
                            comUtils.isDeliveryRequired = false;
                            deliveryCharge = "";
                            // Method code 2 means paid now and collected at the store, so no
                            // delivery charge is recorded.
                            callOrderSingInActivity("2");
                        }
                    }
                });
            }

            buttonHomeDelivery = getActivity().findViewById(R.id.buttonPaymentOptionHomeDelivery);
            // Same gating as pay-now: below the minimum the delivery button is greyed out and gets
            // no listener.
            if (totalOrderPrice < minimumOrderValue) {
                buttonHomeDelivery.setClickable(false);
                buttonHomeDelivery.setTextColor(getResources().getColor(R.color.button_disabled_color));
            } else {
                buttonHomeDelivery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (totalOrderPrice < minimumOrderValue) {
                            Toast.makeText(getActivity(), "3303 :  You can only 'Pay & collect @store' as your order is less than " + comUtils.dispCurrency + getResources().getString(R.string.OrderSignIn_minimumOrderValue) + " ", Toast.LENGTH_SHORT).show();
                        } else {
                            comUtils.isDeliveryRequired = true;
                            // For home delivery the fee rate also applies to the delivery charge:
                            // total 200 plus charge 50 at rate 2 gives 250 * 2 / 100 = 5, stored
                            // as "5".
                            deliveryCharge = getResources().getString(R.string.deliveryCharges);
                            float processingFeesRate = Float.parseFloat(getResources().getString(R.string.processingFessRate));
                            double procfee = ((totalOrderPrice + Float.parseFloat(deliveryCharge)) * processingFeesRate) / 100;
                            long roundProcFees = Math.round(procfee);
                            processingFees = String.valueOf(roundProcFees);

                            // Method code 3 is written straight into the JSON rather than through
                            // callOrderSingInActivity. This path continues to DeliveryAddress with
                            // the updated order and the same CommonUtils, store and photo-print
                            // data.
                            comUtils.putStringToJson(datajsonobject, "PaymentMethod", "3");
                            comUtils.putStringToJson(datajsonobject, "ProcessingFees", processingFees);
                            comUtils.putStringToJson(datajsonobject, "DeliveryCharge", deliveryCharge);
                            Intent intent = new Intent(getActivity(), DeliveryAddress.class);
                            intent.putExtra("datajsonobjectString", datajsonobject.toString());
                            intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                            intent.putExtra("store", myStoreDetail);
                            intent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobject.toString());
                            startActivity(intent);
                        }
                    }
                });
            }

            buttonPayHomeDeliveryAtHome = getActivity().findViewById(R.id.buttonPayHomeOptionHomeDelivery);
            if (totalOrderPrice < minimumOrderValue) {
                buttonPayHomeDeliveryAtHome.setClickable(false);
                buttonPayHomeDeliveryAtHome.setTextColor(getResources().getColor(R.color.button_disabled_color));
            } else {
                buttonPayHomeDeliveryAtHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Method code 4 is pay on delivery: the delivery charge is recorded but
                        // the processing fee is fixed at "0". This listener does not recheck the
                        // minimum, because it is only attached when the total meets it.
                        comUtils.isDeliveryRequired = true;
                        deliveryCharge = getResources().getString(R.string.deliveryCharges);
                        processingFees = "0";

                        comUtils.putStringToJson(datajsonobject, "PaymentMethod", "4");
                        comUtils.putStringToJson(datajsonobject, "ProcessingFees", processingFees);
                        comUtils.putStringToJson(datajsonobject, "DeliveryCharge", deliveryCharge);

                        Intent intent = new Intent(getActivity(), DeliveryAddress.class);
                        intent.putExtra("datajsonobjectString", datajsonobject.toString());
                        intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                        intent.putExtra("store", myStoreDetail);
                        intent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobject.toString());
                        startActivity(intent);
                    }
                });
            }


            // showOptionCount counts the enabled options, and nextOption keeps the code of the
            // last one enabled, which matters only when the count is 1. An option is enabled only
            // by the exact resource text "true", and these blocks only make views visible; they
            // never hide them.
            int showOptionCount = 0;
            int nextOption = 0;
            if (getResources().getString(R.string.showPayAndCollectAtStore).equals("true")) {
                showOptionCount++;
                nextOption = 1;

                buttonPaymentOptionPayAtShop.setVisibility(View.VISIBLE);
                myTextViewPaymentOptionPayAtShop.setVisibility(View.VISIBLE);
            }

            if (getResources().getString(R.string.showPayNowAndCollectAtStore).equals("true")) {
                showOptionCount++;
                nextOption = 2;

                myTextViewPaymentOptionPayNow.setVisibility(View.VISIBLE);
                buttonPaymentOptionPayNow.setVisibility(View.VISIBLE);
            }

            if (getResources().getString(R.string.showPayNowAndDeliveryAtHome).equals("true")) {
                showOptionCount++;
                nextOption = 3;

                myTextViewPaymentOptionHomeDelivery.setVisibility(View.VISIBLE);
                buttonHomeDelivery.setVisibility(View.VISIBLE);
            }

            if (getResources().getString(R.string.showPayAtHomeAndDeliveryAtHome).equals("true")) {
                showOptionCount++;
                nextOption = 4;

                myTextViewPayHomeOptionHomeDelivery.setVisibility(View.VISIBLE);
                buttonPayHomeDeliveryAtHome.setVisibility(View.VISIBLE);
            }

            // With exactly one enabled payment option, select it automatically.
            if (showOptionCount < 1) {
                // With no option enabled there is nothing to choose, so an error dialog is shown
                // instead.
                CommonUtils.showAlertDialogWithFinishActivity(getActivity(), "Error - Due to unexpected error, could not continue. Please contact support.", CommonUtils.ALERT_TITLE, true, -5, null);
            } else if (showOptionCount == 1) {
                if (nextOption == 1) {
                    // performClick runs the same handler a tap would, and the activity is then
                    // closed because nothing is left to choose here.
                    buttonPaymentOptionPayAtShop.performClick();
                    getActivity().finish();
                } else if (nextOption == 2) {
                    // A below-minimum total means the button has no listener, so a click would do
                    // nothing; the dialog states the minimum instead.
                    if (totalOrderPrice < minimumOrderValue) {
                        CommonUtils.showAlertDialogWithFinishActivity(getActivity(), "Error - " + String.format(getResources().getString(R.string.msg_minimum_order_value), getResources().getString(R.string.OrderSignIn_minimumOrderValue)), CommonUtils.ALERT_TITLE, true, -5, null);
                    } else {
                        buttonPaymentOptionPayNow.performClick();
                        getActivity().finish();
                    }
                } else if (nextOption == 3) {
                    if (totalOrderPrice < minimumOrderValue) {
                        CommonUtils.showAlertDialogWithFinishActivity(getActivity(), "Error - " + String.format(getResources().getString(R.string.msg_minimum_order_value), getResources().getString(R.string.OrderSignIn_minimumOrderValue)), CommonUtils.ALERT_TITLE, true, -5, null);

                    } else {
                        // The handler starts DeliveryAddress, and finishing afterwards removes
                        // this screen from the back stack, so going back from the address step
                        // skips it.
                        buttonHomeDelivery.performClick();
                        getActivity().finish();
                    }
                } else if (nextOption == 4) {
                    if (totalOrderPrice < minimumOrderValue) {
                        CommonUtils.showAlertDialogWithFinishActivity(getActivity(), "Error - " + String.format(getResources().getString(R.string.msg_minimum_order_value), getResources().getString(R.string.OrderSignIn_minimumOrderValue)), CommonUtils.ALERT_TITLE, true, -5, null);
                    } else {
                        buttonPayHomeDeliveryAtHome.performClick();
                        getActivity().finish();
                    }
                }
            }
        } // onActivityCreated() ends.

        /**
         * Records the chosen method code together with the fee and delivery values the caller has
         * just set. It then replaces the shipping details on comUtils with a blank name, address
         * and city serialized as JSON, since store collection needs no address. Only the store
         * options call it, with codes 1 and 2.
         */
        protected void callOrderSingInActivity(String PaymentMethod) {
            comUtils.putStringToJson(datajsonobject, "PaymentMethod", PaymentMethod);
            comUtils.putStringToJson(datajsonobject, "ProcessingFees", processingFees);
            comUtils.putStringToJson(datajsonobject, "DeliveryCharge", deliveryCharge);

            // ShippingDetails is an inner class of CommonUtils, so the instance is created through
            // comUtils.
            CommonUtils.ShippingDetails shippingDetails = comUtils.new ShippingDetails();
            shippingDetails.Address = "";
            shippingDetails.City = "";
            shippingDetails.Name = "";
            comUtils.shippingDetails = comUtils.getShippingDetailsJson(shippingDetails).toString();

            Toast.makeText(getActivity(), "Uploading order", Toast.LENGTH_LONG).show();
        }
    }
}
