/*
 * Shows each pending order as a list row and opens the resend screen for the tapped order. The
 * orders come from the CommonUtils instance the caller passes in. They are kept in
 * myPendingOrderArrayList so that a row's position maps to its order, and the list is rebuilt
 * whenever the resend screen returns.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the pending orders (uploads that failed, left in the zip folder). A tap opens
 * PendingOrderSignInActivity to send that order again.
 */
public class PendingOrderListActivity extends Activity {
    private CommonUtils comUtils;
    private String datajsonobjectString;
    private ListView myListViewPendingOrderList;
    /**
     * Entry i backs row i of the list view; both are rebuilt together in loadPendingOrders.
     */
    private ArrayList<CommonUtils.OrderItemforStatus> myPendingOrderArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_order_list);
        Bundle bundle = getIntent().getExtras();
        // Not read here; it is handed on unchanged to the resend screen.
        datajsonobjectString = bundle.getString("datajsonobjectString");
        comUtils = (CommonUtils) bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
        CommonUtils.setLandscapeViewValue(this);
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        myListViewPendingOrderList = findViewById(R.id.listViewPendingOrderList);
        myListViewPendingOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PendingOrderListActivity.this, PendingOrderSignInActivity.class);
                intent.putExtra("datajsonobjectString", datajsonobjectString);
                intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                intent.putExtra("PendingOrderNumber", myPendingOrderArrayList.get(position).OrderId);
                // The request code isn't checked on return, because any result reloads the list.
                startActivityForResult(intent, 1);
            }
        });
        loadPendingOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads whatever the result code, so a canceled resend also refreshes it.
        super.onActivityResult(requestCode, resultCode, data);
        // An order sent again leaves the pending list, so the list is read again.
        loadPendingOrders();
    }

    private void loadPendingOrders() {
        myPendingOrderArrayList = comUtils.getPendingOrderItemforStatusArrayList();
        // Day/month/two-digit year, then 24-hour time. The second line of a row is the date, then
        // for example "4 prints", then the currency and the total price.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
        ArrayList<String> rows = new ArrayList<String>();
        for (CommonUtils.OrderItemforStatus item : myPendingOrderArrayList) {
            rows.add(item.OrderId + "\n" + formatter.format(item.OrderDate) + "   " + item.TotalCopies + " prints   " + comUtils.dispCurrency + item.TotalOrderPrice);
        }
        // A new adapter on each load replaces every row along with the list behind it.
        myListViewPendingOrderList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
