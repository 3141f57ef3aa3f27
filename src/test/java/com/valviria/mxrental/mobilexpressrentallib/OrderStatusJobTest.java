/*
 * Tests the order-status feature. Status entries are written through the app's own CommonUtils
 * writer, then "My orders" is opened from the home popup menu. The tests check the order list, a
 * store's detail dialog, the map screen, and removing an order by swiping it and confirming. They
 * then read the status file back. A second test checks when the menu item is visible and the error
 * path for a store with no Uri. Each test runs between Jobs.startServers and Jobs.stopServers.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** See order status: home's "My orders", the list of uploaded orders, a store's detail on the map, and swiping an order away. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusJobTest {

    @Before
    public void setUp() throws Exception {
        Jobs.startServers();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stopServers();
    }

    @Test
    public void ordersAreListedAStoreShownAndAnOrderSwipedAway() throws Exception {
        // Two entries with different dates and stores. Both entries are written before home is
        // built, so the home screen already sees a non-empty status file.
        addStatus("83-2345-0001-3F", "25-03-14-10:20:30", PendingOrderJobTest.storeUri("S100"));
        addStatus("83-2345-0002-A1", "25-03-15-09:00:00", PendingOrderJobTest.storeUri("S200"));
        StandardMainActivity home = Jobs.home();
        MenuItem myOrders = myOrdersItem(home);
        assertTrue(myOrders.isVisible());
        // The click is delivered straight to the popup's listener, because myOrdersItem only opens
        // the menu and returns the item.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(myOrders);

        OrderStatusListNewActivity orders = Jobs.next(home, OrderStatusListNewActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.listViewOrderStatusNew);
        // Idling the main looper lets queued work run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The two entries give three children. Positions 1 and 2 carry the order numbers, with the
        // later-dated order first.
        assertEquals(3, list.getChildCount());
        assertEquals("83-2345-0002-A1", cell(list, 1, R.id.textViewOrderstatusNewListItemOrderNo));
        assertEquals("83-2345-0001-3F", cell(list, 2, R.id.textViewOrderstatusNewListItemOrderNo));

        // Tapping the store cell of the earlier order opens a dialog with the store details
        // written by addStatus.
        list.getChildAt(2).findViewById(R.id.textViewOrderstatusNewListItemStore).performClick();
        AlertDialog storeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Central Photo Store", ((TextView) storeDialog.findViewById(R.id.textViewStoreItemName)).getText().toString());
        storeDialog.findViewById(R.id.imageViewStoreItemGotoMap).performClick();
        // The map opens asynchronously, so the test polls until the orders screen has started
        // another activity.
        Jobs.waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        StoreMapActivity map = Jobs.next(orders, StoreMapActivity.class);
        assertFalse(map.isFinishing());
        CameraPosition camera = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.fragmentStoreMap)).getMap().getCameraPosition();
        // The camera must be centred on these coordinates to within 1e-9 degrees.
        assertEquals(18.5204, camera.target.latitude, 1e-9);
        assertEquals(73.8567, camera.target.longitude, 1e-9);

        // Swipes position 1, the later-dated order, which is the one expected to be removed.
        swipeAway(list, 1);
        // The confirmation dialog's message must start with 1601 before the positive button is
        // pressed.
        assertTrue(message().startsWith("1601"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        orders.findViewById(R.id.buttonOrderStatusNewBack).performClick();

        // The status file is read back with the app's own reader. Only the earlier order remains,
        // which shows the swipe removed exactly one entry.
        ArrayList<CommonUtils.OrderItemforStatus> status = new CommonUtils().ReadOrderStatusJsonFile(orders);
        assertEquals(1, status.size());
        assertEquals("83-2345-0001-3F", status.get(0).OrderId);
        assertTrue(orders.isFinishing());
    }

    /** "My orders" is offered only while the status file has entries; a store whose detail can't be had gives error 1602. */
    @Test
    public void myOrdersNeedsEntriesAndAStoreWithoutDetailGivesAnError() throws Exception {
        // With no status entries written yet, the menu item is hidden.
        assertFalse(myOrdersItem(Jobs.home()).isVisible());

        // An empty store Uri is what triggers the 1602 error after the map button is tapped.
        addStatus("83-2345-0003-7C", "25-03-16-12:00:00", "");
        StandardMainActivity home = Jobs.home();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(myOrdersItem(home));
        OrderStatusListNewActivity orders = Jobs.next(home, OrderStatusListNewActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.listViewOrderStatusNew);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one order exists, so it sits at position 1, just as the orders did in the first
        // test.
        list.getChildAt(1).findViewById(R.id.textViewOrderstatusNewListItemStore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageViewStoreItemGotoMap).performClick();
        Jobs.waitFor(() -> message().startsWith("1602"));
        // No activity is started, so the map never opens for this store.
        assertNull(shadowOf(orders).peekNextStartedActivity());
    }

    /** Opens home's popup menu and returns its "My orders" item. */
    static MenuItem myOrdersItem(StandardMainActivity home) {
        // The settings button is what creates the popup, so getLatestPopupMenu returns the menu
        // just opened rather than an older one.
        home.findViewById(R.id.imageButtonMXSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup.getMenu().findItem(R.id.menuitem_my_orders);
    }

    /**
     * The status entry an upload adds, through the program's own writer, with the Central Photo Store's
     * details as PaymentWebviewActivity takes them from the chosen store and the given store Uri.
     */
    private static void addStatus(String order, String date, String uri) throws Exception {
        // The entry is written through the application context, so it lands in the same status
        // file the activities read.
        Context ctx = RuntimeEnvironment.getApplication();
        CommonUtils cu = new CommonUtils();
        CommonUtils.OrderItemforStatus item = cu.new OrderItemforStatus();
        item.OrderId = order;
        item.LabOrderNumber = order;
        // The date string must match the two-digit-year pattern, or parse throws ParseException
        // and the test errors out.
        item.OrderDate = new SimpleDateFormat("yy-MM-dd-HH:mm:ss", Locale.US).parse(date);
        item.TotalCopies = "2";
        item.TotalOrderPrice = "30.00";
        item.Store = cu.new OrderItemStoreStatus();
        item.Store.StoreId = "B100";
        item.Store.StoreName = "Central Photo Store";
        item.Store.City = "Pune";
        item.Store.StoreAddress = "1 Station Road";
        item.Store.Telephone = "5550201";
        // The Uri is the only store field the tests vary: PendingOrderJobTest.storeUri gives a
        // store with detail, and an empty string gives one without.
        item.Store.Uri = uri;
        item.Store.Zip = "411001";
        cu.AddOrderStatusToJsonFile(ctx, item);
    }

    /**
     * Reads the text of one TextView in the list row at the given child position; a row that is
     * not laid out gives a NullPointerException.
     */
    private static String cell(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Message text of the latest alert dialog. It returns "" when there is no dialog or the dialog
     * has no message, so startsWith checks simply fail, and waitFor keeps polling instead of
     * throwing.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Drags the row at this position sideways across the list, as a finger does, and lets the row's animation run. */
    private static void swipeAway(ListView list, int position) {
        View row = list.getChildAt(position);
        // The touch runs along the vertical middle of the row, measured in the list's coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts and ends 5 px inside the list's edges. For a 480 px wide list, the drag runs from
        // x 5 to 475.
        float from = 5, to = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart. Each move advances a tenth of the distance, so for a 480 px
            // list the first move is at x 52 and the tenth at 475.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        // Two seconds of looper time let the row's dismiss animation finish and the confirmation
        // dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
