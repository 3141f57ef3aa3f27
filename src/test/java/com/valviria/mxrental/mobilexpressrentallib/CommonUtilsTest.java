/*
 * Checks the CommonUtils helpers directly, without any screen, under native graphics so bitmaps
 * are really drawn, compressed and decoded. Covered are JSON reads and writes with defaults,
 * button-bar JSON updates, store parsing from two key sets, company and order-status files,
 * pending orders found in a zip folder, and folder copy and delete. It also covers sample sizing,
 * cropping and resizing of photos. Plain files live in a per-test TemporaryFolder, while company
 * and order-status files go to the application context's storage. The photo helper writes
 * red-left, blue-right JPEGs, so a crop's origin shows in a pixel's colour.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes Bitmap, Canvas and JPEG coding real, which the size and colour checks rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilsTest {
	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The instance methods run on cu, which also carries myDestZipPath, set by the pending-orders
	 * test.
	 */
	private final CommonUtils cu = new CommonUtils();

	@Test
	public void jsonReadsFallBackToTheDefaultAndWritesIgnoreANullObject() throws Exception {
		JSONObject o = new JSONObject("{\"Name\":\"A\",\"Lat\":12.5}");
		assertEquals("A", CommonUtils.getStringFromJson(o, "Name", "x"));
		// A JSON number is read back as its string form: 12.5 gives "12.5".
		assertEquals("12.5", CommonUtils.getStringFromJson(o, "Lat", "x"));
		assertEquals("x", CommonUtils.getStringFromJson(o, "Missing", "x"));
		// A missing key or a null object both give the default rather than throwing.
		assertEquals("x", CommonUtils.getStringFromJson(null, "Name", "x"));

		// A JSONObject value is stored as an object, since getJSONObject reads it back.
		CommonUtils.putStringToJson(o, "Store", new JSONObject("{\"Id\":\"1\"}"));
		CommonUtils.putStringToJson(o, "Name", "B");
		assertEquals("1", o.getJSONObject("Store").getString("Id"));
		assertEquals("B", o.getString("Name"));
		// With a null object it returns null and does not throw.
		assertNull(CommonUtils.putStringToJson(null, "Name", "B"));
	}

	@Test
	public void updateViewChangesOnlyTheAddressedButtonHoldingTheOldValue() throws Exception {
		String bar = "{\"BarButtonInitJsonArray\":[{\"Id\":\"3\",\"VisibleState\":\"visible\"},{\"Id\":\"4\",\"VisibleState\":\"invisible\"}]}";
		String updated = CommonUtils.updateView(bar, "Id", "3", "VisibleState", "visible", "gone");
		// Button 4 holds "invisible", not the expected "visible", so it keeps that value.
		updated = CommonUtils.updateView(updated, "Id", "4", "VisibleState", "visible", "gone");
		JSONArray buttons = new JSONObject(updated).getJSONArray("BarButtonInitJsonArray");
		assertEquals("gone", buttons.getJSONObject(0).getString("VisibleState"));
		assertEquals("invisible", buttons.getJSONObject(1).getString("VisibleState"));

		// With an old value of "", the key ButtonSymbol, which button 4 does not have, is set to
		// "2".
		updated = CommonUtils.updateView(bar, "Id", "4", "ButtonSymbol", "", "2");
		assertEquals("2", new JSONObject(updated).getJSONArray("BarButtonInitJsonArray").getJSONObject(1).getString("ButtonSymbol"));
		// A null bar string gives null.
		assertNull(CommonUtils.updateView(null, "Id", "4", "ButtonSymbol", "", "2"));
	}

	@Test
	public void json2StoreReadsProfileAndServerStores() throws Exception {
		Store profile = CommonUtils.json2Store(new JSONObject(
				"{\"LabID\":\"L1\",\"StoreID\":\"B7\",\"StoreName\":\"Lab\",\"StoreAddress\":\"1 Road\",\"StoreTelephone\":\"555\",\"StoreEmail\":\"a@b.c\",\"StoreContactPerson\":\"Ann\"}"));
		assertEquals("L1", profile.getId());
		assertEquals("B7", profile.getRetailerStoreId());
		assertEquals("Lab", profile.getName());
		assertEquals("1 Road", profile.getAddress1());
		assertEquals("555", profile.getPhone());
		assertEquals("Ann", profile.getContactPerson());
		// The profile has no City, and a missing field comes back as "".
		assertEquals("", profile.getCity());

		Store server = CommonUtils.json2Store(new JSONObject(
				"{\"StoreSrNo\":\"9\",\"RetailerStoreId\":\"B9\",\"Name\":\"Shop\",\"Address\":\"2 Road\",\"City\":\"Pune\",\"State\":\"21\",\"StateName\":\"Maharashtra\","
				+ "\"Telephone\":\"666\",\"ContactPerson\":\"Meera\",\"Lat\":\"18.5\",\"Lon\":73.8,\"Distance\":\"3.25\",\"FTPHost\":\"127.0.0.1\",\"FTPPort\":\"2121\"}"));
		assertEquals("9", server.getId());
		assertEquals("B9", server.getRetailerStoreId());
		assertEquals("21", server.getState());
		assertEquals("Maharashtra", server.getStateName());
		assertEquals("Meera", server.getContactPerson());
		// Distance and Lat arrive as strings and Lon as a JSON number, and all three come back as
		// doubles.
		assertEquals(3.25, server.getDistance(), 1e-9);
		assertEquals("Shop", server.getName());
		assertEquals("2 Road", server.getAddress1());
		assertEquals("666", server.getPhone());
		assertEquals(18.5, server.getLat(), 1e-9);
		assertEquals(73.8, server.getLon(), 1e-9);
		assertEquals("2121", server.getFTPPort());
	}

	@Test
	public void companyJsonIsSavedAndLoadedBack() throws Exception {
		assertTrue(CommonUtils.saveCompanyJsonFileToPreference(ctx, "company.json", "{\"CameraType\":\"In-Place\"}"));
		assertEquals("In-Place", CommonUtils.loadCompanyJsonFile(ctx, "company.json").getString("CameraType"));
		// companyFile resolves to company.json inside the app's private Company directory.
		assertEquals(new File(ctx.getDir("Company", Context.MODE_PRIVATE), "company.json"), CommonUtils.companyFile(ctx, "company.json"));

		// Text that is not JSON still gets saved, and loading then returns null instead of
		// throwing.
		CommonUtils.saveCompanyJsonFileToPreference(ctx, "company.json", "not json");
		assertNull(CommonUtils.loadCompanyJsonFile(ctx, "company.json"));
	}

	@Test
	public void orderStatusIsWrittenAndReadBack() throws Exception {
		// Before any write, reading gives an empty list, not an error.
		assertEquals(0, cu.ReadOrderStatusJsonFile(ctx).size());

		// OrderItemforStatus is an inner class, so it is created through cu.
		CommonUtils.OrderItemforStatus first = cu.new OrderItemforStatus();
		first.OrderId = "83-1234-0001-0A";
		first.LabOrderNumber = "LAB-1";
		first.OrderDate = CommonUtils.parseDate("24-05-01-10:20:30", null);
		first.TotalCopies = "3";
		first.TotalOrderPrice = "45.50";
		first.Store.StoreName = "Lab";
		first.Store.Uri = "http://127.0.0.1:8085/StoreService.svc/Store?Id=1";
		cu.AddOrderStatusToJsonFile(ctx, first);
		CommonUtils.OrderItemforStatus second = cu.new OrderItemforStatus();
		second.OrderId = "83-1234-0002-0B";
		// The second order leaves date, price and store empty to check the values the reader fills
		// in.
		second.OrderDate = null;
		second.TotalOrderPrice = "";
		second.Store = null;
		cu.AddOrderStatusToJsonFile(ctx, second);

		ArrayList<CommonUtils.OrderItemforStatus> read = cu.ReadOrderStatusJsonFile(ctx);
		assertEquals(2, read.size());
		assertEquals("83-1234-0001-0A", read.get(0).OrderId);
		assertEquals("LAB-1", read.get(0).LabOrderNumber);
		assertEquals(first.OrderDate, read.get(0).OrderDate);
		assertEquals("3", read.get(0).TotalCopies);
		assertEquals("45.50", read.get(0).TotalOrderPrice);
		assertEquals("Lab", read.get(0).Store.StoreName);
		assertEquals(first.Store.Uri, read.get(0).Store.Uri);
		// what the order list sorts, parses and shows must never be missing
		assertEquals(new Date(0), read.get(1).OrderDate);
		assertEquals("0", read.get(1).TotalOrderPrice);
		assertEquals("", read.get(1).Store.StoreName);

		read.remove(0);
		// Rewrites the file from the list, so the order removed from the list is gone on the next
		// read.
		cu.createAndWriteOrderStatusJsonFile(ctx, read);
		assertEquals("83-1234-0002-0B", cu.ReadOrderStatusJsonFile(ctx).get(0).OrderId);
		assertEquals(1, cu.ReadOrderStatusJsonFile(ctx).size());
	}

	@Test
	public void pendingOrdersAreTheCompleteFilesLeftInTheZipFolder() throws Exception {
		File zip = tmp.newFolder("zip");
		cu.myDestZipPath = zip.getAbsolutePath();
		// An empty zip folder gives no pending orders.
		assertEquals(0, cu.getPendingOrderItemforStatusArrayList().size());

		// Of the three files only 83-1234-0007-1F.complete counts. The .zip and the backup_ one
		// are skipped, and the order id is the file name without ".complete".
		CommonUtils.writeFile(new File(zip, "83-1234-0007-1F.complete"),
				"{\"LabOrderNumber\":\"LAB-7\",\"OrderDate\":\"24-05-01-10:20:30\",\"TotalCopies\":\"2\",\"TotalOrderPrice\":\"20.00\",\"Store\":{\"StoreName\":\"Lab\",\"StoreCity\":\"Pune\"}}");
		CommonUtils.writeFile(new File(zip, "83-1234-0007-1F.zip"), "zip");
		CommonUtils.writeFile(new File(zip, "backup_83-1234-0007-1F.complete"), "{}");

		ArrayList<CommonUtils.OrderItemforStatus> pending = cu.getPendingOrderItemforStatusArrayList();
		assertEquals(1, pending.size());
		assertEquals("83-1234-0007-1F", pending.get(0).OrderId);
		assertEquals("LAB-7", pending.get(0).LabOrderNumber);
		assertEquals(CommonUtils.parseDate("24-05-01-10:20:30", null), pending.get(0).OrderDate);
		assertEquals("20.00", pending.get(0).TotalOrderPrice);
		assertEquals("Lab", pending.get(0).Store.StoreName);
		// Store fields come from the nested Store object, with StoreCity read into City.
		assertEquals("Pune", pending.get(0).Store.City);
	}

	@Test
	public void foldersAreCreatedCopiedAndDeleted() throws Exception {
		String root = tmp.getRoot().getAbsolutePath();
		// Returns the path it made, root/App.
		assertEquals(root + "/App", CommonUtils.createExDirectory("App", ctx, root));
		assertTrue(new File(root, "App").isDirectory());
		File aFile = tmp.newFile("plain");
		// A folder cannot be made under a plain file, so the result is "".
		assertEquals("", CommonUtils.createExDirectory("x", ctx, aFile.getAbsolutePath()));

		File src = new File(root, "App/orderTemp");
		new File(src, "sub").mkdirs();
		CommonUtils.writeFile(new File(src, "a.txt"), "A");
		CommonUtils.writeFile(new File(src, "sub/b.txt"), "B");
		File dst = new File(root, "copy/orderTemp");
		CommonUtils.copyDirectoryOrFile(src, dst);
		// readFile ends each line with the system line separator, so the one-line file "B" reads
		// back as "B" plus that separator.
		assertEquals("B" + System.getProperty("line.separator"), CommonUtils.readFile(new File(dst, "sub/b.txt").getPath()));
		// Copying a file to new/dir/a.txt creates the missing folders first.
		CommonUtils.copyDirectoryOrFile(new File(src, "a.txt"), new File(root, "new/dir/a.txt"));
		assertTrue(new File(root, "new/dir/a.txt").isFile());
		try {
			// A missing source throws FileNotFoundException rather than creating an empty copy.
			CommonUtils.copyDirectoryOrFile(new File(root, "missing.jpg"), new File(root, "x.jpg"));
			fail("a missing source must throw");
		} catch (FileNotFoundException expected) {
		}

		// files only: sub-folders stay
		CommonUtils.DeleteRecursiveFolder(dst, false, false);
		assertFalse(new File(dst, "a.txt").exists());
		assertTrue(new File(dst, "sub/b.txt").exists());
		// emptied, kept
		CommonUtils.DeleteRecursiveFolder(src, false, true);
		assertTrue(src.isDirectory());
		// No entries remain, so the sub folder went too, yet src itself is kept.
		assertEquals(0, src.list().length);
		// a file, and a missing path
		CommonUtils.DeleteRecursiveFolder(new File(root, "new/dir/a.txt"), true, true);
		assertFalse(new File(root, "new/dir/a.txt").exists());
		// A missing path is ignored, and readFile of it returns null.
		CommonUtils.DeleteRecursiveFolder(new File(root, "missing"), true, true);
		assertNull(CommonUtils.readFile(new File(root, "missing").getPath()));
	}

	/** A w x h JPEG, left half red and right half blue. */
	private String photo(String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, w / 2f, h, p);
		p.setColor(Color.BLUE);
		c.drawRect(w / 2f, 0, w, h, p);
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 blurs the colour border only slightly, so nearest can still tell the
		// halves apart.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getAbsolutePath();
	}

	private static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	@Test
	public void sampleSizeKeepsTheRequestedSizeAndCapsScreenBitmaps() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 4000;
		o.outHeight = 3000;
		assertEquals(2, CommonUtils.calculateInSampleSize(o, 1000, 1000, false));
		assertEquals(1, CommonUtils.calculateInSampleSize(o, 4000, 4000, false));
		assertEquals(2, CommonUtils.calculateInSampleSize(o, 4000, 4000, true));
	}

	@Test
	public void printImageIsTheCropAreaFittedToTheMaximumSize() throws Exception {
		String src = photo("print.jpg", 480, 300);
		// no crop given: the centred 4:6 area (450 x 300), turned to the landscape photo, fitted in 150 x 100
		File out = cu.getCorrectResolutionImageFile(ctx, src, 0, 0, 100, 150, 4, 6, 0, 0, 0, 0, tmp.getRoot() + "/out1.jpg");
		// The centred 450 x 300 area fits 150 x 100 at one third, giving 150 x 100.
		Bitmap b = decode(out);
		assertEquals(150, b.getWidth());
		assertEquals(100, b.getHeight());

		// the given crop, in the blue right half, at full size when there is no maximum
		out = cu.getCorrectResolutionImageFile(ctx, src, 0, 0, 0, 0, 4, 6, 260, 0, 200, 300, tmp.getRoot() + "/out2.jpg");
		// The crop starts at x 260 of the 480-wide photo, inside the blue half that begins at 240.
		// Its column 10 is column 270 of the source, so that pixel is blue.
		b = decode(out);
		assertEquals(200, b.getWidth());
		assertEquals(300, b.getHeight());
		assertEquals(Color.BLUE, nearest(b.getPixel(10, 150)));

		// A missing source gives null.
		assertNull(cu.getCorrectResolutionImageFile(ctx, tmp.getRoot() + "/none.jpg", 0, 0, 0, 0, 4, 6, 0, 0, 0, 0, tmp.getRoot() + "/out3.jpg"));
		// The 480 x 300 photo meets 300 and 480, but not 300 and 500, since neither side reaches
		// 500.
		assertTrue(cu.isMinValidQualityPhoto(300, 480, src));
		assertFalse(cu.isMinValidQualityPhoto(300, 500, src));
	}

	/** Red or blue, whichever the (JPEG-blurred) pixel is closer to. */
	private static int nearest(int pixel) {
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}

	@Test
	public void framedCropIsCutFromTheFullPhoto() throws Exception {
		String src = photo("full.jpg", 400, 300);
		ScaleImageView view = new ScaleImageView(ctx);
		// the view shows a half-size copy, as the crop screens do
		view.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src), 200, 150, true));
		// Measuring and laying out at 100 x 100 gives the view a square frame.
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);

		// the square frame shows the centred square of the photo: x 50..350 of the full 400 x 300
		Bitmap cut = CommonUtils.createCroppedBitmap(ctx, src, 0, "Browse-Photo", view, 0, 0, 900);
		assertEquals(300, cut.getWidth());
		assertEquals(300, cut.getHeight());
		// Columns 140 and 160 of the cut are columns 190 and 210 of the photo, either side of the
		// colour border at 200.
		assertEquals(Color.RED, nearest(cut.getPixel(140, 150)));
		assertEquals(Color.BLUE, nearest(cut.getPixel(160, 150)));
	}

	@Test
	public void cameraPhotoIsResizedInPlace() throws Exception {
		String src = photo("camera.jpg", 480, 300);
		// Source and destination are the same path, so the 480 x 300 file is replaced by a 150 x
		// 100 version.
		assertTrue(CommonUtils.copyFileWithRequiredSize(src, src, "80", "100", "150", true, false));
		Bitmap b = BitmapFactory.decodeFile(src);
		assertEquals(150, b.getWidth());
		assertEquals(100, b.getHeight());
		// A missing source gives false.
		assertFalse(CommonUtils.copyFileWithRequiredSize(tmp.getRoot() + "/none.jpg", src, "80", "100", "150", true, false));
	}
}
