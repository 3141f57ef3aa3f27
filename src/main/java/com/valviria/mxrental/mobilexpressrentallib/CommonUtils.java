package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings, paths and helpers shared by every screen. An instance travels between screens as the
 * COMMONUTILS_EXTRA; its fields are the per-run paths and values. Static fields are process-wide.
 */
public class CommonUtils implements Serializable {
	private static final long serialVersionUID = 1L;

	// Server: base URL (ends with "/") and the service paths appended to it
	public static String DeviceMxProBaseUrl = "http://127.0.0.1:8085/";
	public static String DeviceSignInUrl = "UserService.svc/SignIn";
	public static String DeviceForgotUserUrl = "UserService.svc/ForgotPassword";
	public static String DeviceNewUserUrl = "UserService.svc/Register";
	public static String DeviceLocatorServices = "StoreService.svc/StoreLocator";
	public static String DeviceOrderIntemationUrl = "OrderService.svc/OrderIntimation";

	// Mode flags
	public static boolean SendAnyWhereMode = true;
	public static boolean WebServiceReceiveMode = false;
	public static boolean StudioMode = false;
	public static boolean NewStudioMode = false;
	public static boolean NoShowPrice = false;
	public static boolean HideCollectFromShop = false;
	public static boolean MyIsLandscapeMode = false;

	// Names and ids sent with every request or used as folder names under external storage
	public static String AppFolderName = "MobileXpress";
	public static String SendAnyWhereFolder = "MobileXpressWallet";
	public static String AppName = "ADRICARDXPRESS";
	public static String QuuId = "0b7d4c7e-5a43-4d0e-9c1a-3f6e2d8b9a10";
	public static String ALERT_TITLE = "Mobile Xpress";
	public static int ALERT_DAILOG_THEME = AlertDialog.THEME_HOLO_DARK;

	// Photo source choices: 1 = gallery only, 2 = camera only, anything else = ask
	public static List<String> PhotoSource = Arrays.asList("Both", "Gallery", "Camera");
	public static List<String> CameraType = Arrays.asList("Default", "In-Place");
	public static List<String> SaveFormat = Arrays.asList("PNG", "JPG");
	public static String SelectedCameraType = "Default";

	// Layout state shared by the screens
	public static int Orientation = Configuration.ORIENTATION_PORTRAIT;
	public static int cuBottomViewHeight = 0;
	public static float selectedWidthRatio = 0;
	public static float selectedHeightRatio = 0;
	public static int ImageViewMaxWidthHeight = 300;
	public static int requiredImageViewWidthInPixel = 0;
	public static int requiredImageViewHeightInPixel = 0;

	// Longest side a bitmap shown on screen may have
	static final int MAX_BITMAP_SIDE = 2048;
	// The order status list, in the app's private files
	static final String ORDER_STATUS_FILE = "OrderStatus.json";
	static final String DATE_FORMAT = "yy-MM-dd-HH:mm:ss";

	public String dispCurrency = "";
	public String myAppVersionNo = "";
	public String mylastIMEI = "";
	public int ScreenSize = 0;
	public String shippingDetails = "{}";
	public boolean isDeliveryRequired = false;

	public String mySendAnyWhereFolderPath = "";
	public String myDestFullPath = "";
	public String myDestZipPath = "";
	public String myDestDirectSendZipPath = "";
	public String myImagesDestFullPath = "";
	public String myThumbFullPath = "";
	public String myOrderTempFolderPath = "";
	public String myEventsPath = "";
	public String myPhotoPrintsPath = "";
	public String myValviRiaAviaryPath = "";
	public String myInputImageFolderPath = "";
	public String myPhotoPrintSrcPath = "";
	public String mySendAnyWhereTempFolderPath = "";

	public CommonUtils() {
	}

	/** One uploaded order in the order status list. */
	public class OrderItemforStatus {
		public String OrderId = "";
		public String LabOrderNumber = "";
		public Date OrderDate = new Date(0);
		public String LastStatusCode = "";
		public Date LastStatusDate = null;
		public String TotalCopies = "0";
		public String TotalOrderPrice = "0";
		public String ProcessingFees = "";
		public String DeliveryCharge = "";
		public OrderItemStoreStatus Store = new OrderItemStoreStatus();
	}

	/** The store an order went to. */
	public class OrderItemStoreStatus {
		public String StoreId = "";
		public String StoreName = "";
		public String City = "";
		public String State = "";
		public String StoreAddress = "";
		public String Telephone = "";
		public String Uri = "";
		public String Zip = "";
		public String Country = "";
		public String BranchId = "";
		public String BranchContactPerson = "";
		public String BranchEmail = "";
	}

	/** Delivery address of an order. */
	public class ShippingDetails {
		public String Name = "";
		public String Address = "";
		public String City = "";
		public String PinCode = "";
		public String Email = "";
		public String Mobile = "";
		public String CountryId = "";
		public String CountryName = "";
		public String StateId = "";
		public String StateName = "";
	}

	// ---------------------------------------------------------------- JSON helpers

	public static JSONObject putStringToJson(JSONObject theObject, String theKey, String theValue) {
		return put(theObject, theKey, theValue);
	}

	public static JSONObject putStringToJson(JSONObject theObject, String theKey, JSONObject theValue) {
		return put(theObject, theKey, theValue);
	}

	private static JSONObject put(JSONObject theObject, String theKey, Object theValue) {
		if (theObject != null) {
			try {
				theObject.put(theKey, theValue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return theObject;
	}

	/** The value of theKey as a string, or theExisting when the object or the key is missing. */
	public static String getStringFromJson(JSONObject theObject, String theKey, String theExisting) {
		if (theObject == null) {
			return theExisting;
		}
		try {
			return theObject.getString(theKey);
		} catch (JSONException e) {
			return theExisting;
		}
	}

	/**
	 * Builds a Store from a server store (StoreSrNo, RetailerStoreId, Name, Address, City, Zip,
	 * State, StateName, Country, CountryName, Telephone, Email, ContactPerson, Uri, Lat, Lon,
	 * Distance, FTPHost, FTPUser, FTPPassword, FTPPort, FTPFolder) or a profile "StoreList" entry,
	 * whose LabID, StoreID, StoreName, StoreAddress, StoreTelephone, StoreEmail and
	 * StoreContactPerson come first when present.
	 */
	public static Store json2Store(JSONObject o) {
		Store s = new Store();
		s.id = getStringFromJson(o, "LabID", getStringFromJson(o, "StoreSrNo", ""));
		s.retailerStoreId = getStringFromJson(o, "StoreID", getStringFromJson(o, "RetailerStoreId", ""));
		s.name = getStringFromJson(o, "StoreName", getStringFromJson(o, "Name", ""));
		s.address1 = getStringFromJson(o, "StoreAddress", getStringFromJson(o, "Address", ""));
		s.city = getStringFromJson(o, "City", "");
		s.zip = getStringFromJson(o, "Zip", "");
		s.state = getStringFromJson(o, "State", "");
		s.stateName = getStringFromJson(o, "StateName", "");
		s.country = getStringFromJson(o, "Country", "");
		s.countryName = getStringFromJson(o, "CountryName", "");
		s.phone = getStringFromJson(o, "StoreTelephone", getStringFromJson(o, "Telephone", ""));
		s.email = getStringFromJson(o, "StoreEmail", getStringFromJson(o, "Email", ""));
		s.uri = getStringFromJson(o, "Uri", "");
		s.contactPerson = getStringFromJson(o, "StoreContactPerson", getStringFromJson(o, "ContactPerson", ""));
		s.FTPHost = getStringFromJson(o, "FTPHost", "");
		s.FTPUser = getStringFromJson(o, "FTPUser", "");
		s.FTPPassword = getStringFromJson(o, "FTPPassword", "");
		s.FTPPort = getStringFromJson(o, "FTPPort", "");
		s.FTPFolder = getStringFromJson(o, "FTPFolder", "");
		s.lat = o.optDouble("Lat", 0);
		s.lon = o.optDouble("Lon", 0);
		s.distance = o.optDouble("Distance", 0);
		return s;
	}

	/**
	 * Sets theAttrKey to theNewValue in the button-bar entries whose theIdKey is theIdValue. A
	 * non-empty theOldValue is the value the entry must hold to be changed. Null when the JSON is
	 * null or unreadable.
	 */
	public static String updateView(String theFragmentJson, String theIdKey, String theIdValue, String theAttrKey, String theOldValue, String theNewValue) {
		if (theFragmentJson == null) {
			return null;
		}
		try {
			JSONObject fragment = new JSONObject(theFragmentJson);
			JSONArray buttons = fragment.getJSONArray("BarButtonInitJsonArray");
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject button = buttons.getJSONObject(i);
				if (getStringFromJson(button, theIdKey, "").equals(theIdValue)
						&& (theOldValue.isEmpty() || getStringFromJson(button, theAttrKey, "").equals(theOldValue))) {
					button.put(theAttrKey, theNewValue);
				}
			}
			return fragment.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The distinct values of theKey, in first-seen order (the callers pass "" for the last two). */
	public static ArrayList<String> getUniqueValuesFromJsonArray(JSONArray theArray, String theKey, String theUnused1, String theUnused2) {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; theArray != null && i < theArray.length(); i++) {
			String value = getStringFromJson(theArray.optJSONObject(i), theKey, null);
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		return values;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JSONArray sortJSONArray(JSONArray theArray, Comparator theComparator) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < theArray.length(); i++) {
			list.add(theArray.opt(i));
		}
		Collections.sort(list, theComparator);
		return new JSONArray(list);
	}

	/** theReturnKey of the first entry whose theMatchKey equals theMatchValue (ignoring case), or "". */
	public static String getCountryAndStateData(JSONArray theArray, String theMatchKey, String theMatchValue, String theReturnKey) {
		for (int i = 0; theArray != null && i < theArray.length(); i++) {
			JSONObject o = theArray.optJSONObject(i);
			if (o != null && getStringFromJson(o, theMatchKey, "").equalsIgnoreCase(theMatchValue)) {
				return getStringFromJson(o, theReturnKey, "");
			}
		}
		return "";
	}

	public JSONObject getShippingDetailsJson(ShippingDetails sd) {
		JSONObject o = new JSONObject();
		putStringToJson(o, "Name", sd.Name);
		putStringToJson(o, "Address", sd.Address);
		putStringToJson(o, "City", sd.City);
		putStringToJson(o, "PinCode", sd.PinCode);
		putStringToJson(o, "Email", sd.Email);
		putStringToJson(o, "Mobile", sd.Mobile);
		putStringToJson(o, "CountryId", sd.CountryId);
		putStringToJson(o, "CountryName", sd.CountryName);
		putStringToJson(o, "StateId", sd.StateId);
		putStringToJson(o, "StateName", sd.StateName);
		return o;
	}

	/** UTF-8 bytes as lower-case hex, two digits each. */
	public static String stringToHexString(String s) {
		StringBuilder hex = new StringBuilder();
		for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static String hexToString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- assets, resources, settings

	/** The whole text of assets/theAssetName, or null when it cannot be read. */
	public static String readFileFromAssets(String theAssetName, Context ctx) {
		try {
			return readStream(ctx.getAssets().open(theAssetName));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The array in assets/theAssetName. A non-empty theCountryId keeps only the entries whose
	 * "countryid" equals it (the states of that country).
	 */
	public static JSONArray AssetJSONFile(String theAssetName, Context ctx, String theCountryId) throws IOException {
		JSONArray all;
		try {
			all = new JSONArray(readStream(ctx.getAssets().open(theAssetName)));
		} catch (JSONException e) {
			throw new IOException(theAssetName + " is not a JSON array", e);
		}
		if (theCountryId.isEmpty()) {
			return all;
		}
		JSONArray filtered = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject o = all.optJSONObject(i);
			if (o != null && getStringFromJson(o, "countryid", "").equals(theCountryId)) {
				filtered.put(o);
			}
		}
		return filtered;
	}

	/** company.json lives in the app's private "Company" folder, the path the HTML designer is given. */
	static File companyFile(Context ctx, String theFileName) {
		return new File(ctx.getDir("Company", Context.MODE_PRIVATE), theFileName);
	}

	/** The settings object, or null when it is missing or unreadable. */
	public static JSONObject loadCompanyJsonFile(Context ctx, String theFileName) {
		String text = readFile(companyFile(ctx, theFileName).getAbsolutePath());
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean saveCompanyJsonFileToPreference(Context ctx, String theFileName, String theJson) throws IOException {
		writeFile(companyFile(ctx, theFileName), theJson);
		return true;
	}

	public static void copyFilefromAsset(AssetManager theAssetManager, String theFileName, String theDestPath, String theAssetFolder) throws IOException {
		copyStream(theAssetManager.open(theAssetFolder + "/" + theFileName), new FileOutputStream(theDestPath));
	}

	public static String getResource(Context ctx, int theResId) {
		return ctx.getResources().getString(theResId);
	}

	/** True once the user's name, email and mobile are in MobileXpressPreferences.xml. */
	public static boolean isUserProfileRegistered(Context ctx) {
		File f = ctx.getFileStreamPath("MobileXpressPreferences.xml");
		Properties p = new Properties();
		try {
			FileInputStream fis = new FileInputStream(f);
			p.loadFromXML(fis);
			fis.close();
		} catch (IOException e) {
			return false;
		}
		return !p.getProperty("UserProfileName", "").isEmpty() && !p.getProperty("UserName", "").isEmpty()
				&& !p.getProperty("UserMobile", "").isEmpty();
	}

	// ---------------------------------------------------------------- files and folders

	/** The whole file, each line followed by the line separator, or null when it cannot be read. */
	public static String readFile(String thePath) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(thePath), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String ls = System.getProperty("line.separator");
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append(ls);
			}
			reader.close();
			return text.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static void writeFile(File theFile, String theText) throws IOException {
		OutputStream out = new FileOutputStream(theFile);
		try {
			out.write(theText.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		return out.toString("UTF-8");
	}

	/** Copies and closes both streams. */
	static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Deletes the content of a folder: its files, and its sub-folders too when theRecurse is set;
	 * theDeleteRoot deletes theFile itself as well (a file or an emptied folder). A missing path
	 * is ignored.
	 */
	public static void DeleteRecursiveFolder(File theFile, boolean theDeleteRoot, boolean theRecurse) {
		File[] children = theFile.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.isDirectory()) {
					child.delete();
				} else if (theRecurse) {
					DeleteRecursiveFolder(child, true, true);
				}
			}
		}
		if (theDeleteRoot) {
			theFile.delete();
		}
	}

	/** Copies a file, or a folder with everything in it, creating the target's folders. A missing source throws; a file copied onto itself stays as it is. */
	public static void copyDirectoryOrFile(File theSource, File theTarget) throws IOException {
		if (theSource.isDirectory()) {
			theTarget.mkdirs();
			for (String name : theSource.list()) {
				copyDirectoryOrFile(new File(theSource, name), new File(theTarget, name));
			}
		} else if (!theSource.getCanonicalFile().equals(theTarget.getCanonicalFile())) {
			InputStream in = new FileInputStream(theSource);
			File parent = theTarget.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			copyStream(in, new FileOutputStream(theTarget));
		}
	}

	/** Creates theParent/theName and returns that path, or "" when it could not be made. */
	public static String createExDirectory(String theName, Context ctx, String theParent) {
		File dir = new File(theParent, theName);
		dir.mkdirs();
		return dir.isDirectory() ? theParent + "/" + theName : "";
	}

	public static void updateMedia(Context ctx, String thePath) {
		MediaScannerConnection.scanFile(ctx, new String[] { thePath }, null, null);
	}

	/** The extension without the dot, or "" when the name has none. */
	public static String getExtension(String theFileName) {
		int dot = theFileName.lastIndexOf('.');
		return dot > theFileName.lastIndexOf('/') ? theFileName.substring(dot + 1) : "";
	}

	/** thePath with its extension set to theExtension. */
	public static String getImagePath(String thePath, String theExtension) {
		String ext = getExtension(thePath);
		String base = ext.isEmpty() ? thePath : thePath.substring(0, thePath.length() - ext.length() - 1);
		return base + "." + theExtension;
	}

	/** A new camera file Pictures/AppFolderName/IMG_<time>.jpg for type 1 (image), or null. */
	public static File getOutputMediaFile(int theType) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppFolderName);
		if (theType != 1 || (!dir.isDirectory() && !dir.mkdirs())) {
			return null;
		}
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, "IMG_" + time + ".jpg");
	}

	/** The file path behind a gallery Uri, or null. */
	public static String getPath(Context ctx, Uri theUri) {
		if (theUri == null) {
			return null;
		}
		if ("file".equals(theUri.getScheme())) {
			return theUri.getPath();
		}
		Cursor cursor = ctx.getContentResolver().query(theUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}

	/** HTTP GET of theUrl into theDestPath; true when the server answered 200 and the file was written. */
	public static boolean downloadFile(String theUrl, String theDestPath) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(theUrl).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			copyStream(connection.getInputStream(), new FileOutputStream(theDestPath));
			return true;
		} finally {
			connection.disconnect();
		}
	}

	public static String getASCIIContentFromEntity(InputStream in) throws IOException {
		return readStream(in);
	}

	/** Empties the working folder AppFolderName/Temp left by earlier sessions. */
	public void clearApplicationData() {
		DeleteRecursiveFolder(new File(Environment.getExternalStorageDirectory(), AppFolderName + "/Temp"), false, true);
	}

	/** The selected photos are already in theInfo and are used from where they are; nothing is copied. */
	public void getFromSdcard(Context ctx, ImageDataListInfo theInfo) {
	}

	// ---------------------------------------------------------------- bitmaps

	/**
	 * The largest power of two that keeps the decoded image at least theReqWidth x theReqHeight.
	 * theLimitToMaxBitmap also halves it until its longer side is at most MAX_BITMAP_SIDE.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int theReqWidth, int theReqHeight, boolean theLimitToMaxBitmap) {
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= Math.max(1, theReqWidth) && options.outHeight / (sampleSize * 2) >= Math.max(1, theReqHeight)) {
			sampleSize *= 2;
		}
		while (theLimitToMaxBitmap && Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_BITMAP_SIDE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	public static Bitmap decodeBitmapRegion(InputStream in, Rect theRect, BitmapFactory.Options options) throws IOException {
		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
		try {
			return decoder.decodeRegion(theRect, options);
		} finally {
			decoder.recycle();
		}
	}

	static BitmapFactory.Options decodeBounds(String theImagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(theImagePath, options);
		return options;
	}

	/** The longer side of the image in pixels; 0 or less when it is not an image. */
	public static int getMaxWidthHeight(String theImagePath) {
		BitmapFactory.Options options = decodeBounds(theImagePath);
		return Math.max(options.outWidth, options.outHeight);
	}

	/** True when the image is at least theMinWidth x theMinHeight, in either orientation. */
	public boolean isMinValidQualityPhoto(int theMinWidth, int theMinHeight, String thePath) {
		BitmapFactory.Options options = decodeBounds(thePath);
		return options.outWidth > 0
				&& Math.max(options.outWidth, options.outHeight) >= Math.max(theMinWidth, theMinHeight)
				&& Math.min(options.outWidth, options.outHeight) >= Math.min(theMinWidth, theMinHeight);
	}

	/**
	 * Turns a JPEG upright by its EXIF orientation and writes it to theTarget (over theSource when
	 * theTarget is null). False when it needed no turn or could not be done.
	 */
	public static boolean rotateJpegBitmap(String theSource, String theTarget) {
		try {
			int orientation = new ExifInterface(theSource).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degrees == 0) {
				return false;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(theSource);
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			saveJpeg(rotated, theTarget == null ? theSource : theTarget, 95);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	static File saveJpeg(Bitmap theBitmap, String thePath, int theQuality) throws IOException {
		OutputStream out = new FileOutputStream(thePath);
		try {
			theBitmap.compress(Bitmap.CompressFormat.JPEG, theQuality, out);
		} finally {
			out.close();
		}
		return new File(thePath);
	}

	/**
	 * The crop area in a theWidth x theHeight image: the given rectangle when it has a size,
	 * otherwise the largest centred area of theRatioWidth:theRatioHeight turned to the image's
	 * orientation (the whole image when there is no ratio).
	 */
	static Rect cropRect(int theWidth, int theHeight, float theRatioWidth, float theRatioHeight, int theCropX, int theCropY, int theCropWidth, int theCropHeight) {
		Rect image = new Rect(0, 0, theWidth, theHeight);
		if (theCropWidth > 0 && theCropHeight > 0) {
			Rect crop = new Rect(theCropX, theCropY, theCropX + theCropWidth, theCropY + theCropHeight);
			return crop.intersect(image) ? crop : image;
		}
		if (theRatioWidth <= 0 || theRatioHeight <= 0) {
			return image;
		}
		float longRatio = Math.max(theRatioWidth, theRatioHeight) / Math.min(theRatioWidth, theRatioHeight);
		float ratio = theWidth >= theHeight ? longRatio : 1 / longRatio;
		int w = theWidth, h = theHeight;
		if (w > h * ratio) {
			w = Math.round(h * ratio);
		} else {
			h = Math.round(w / ratio);
		}
		int x = (theWidth - w) / 2, y = (theHeight - h) / 2;
		return new Rect(x, y, x + w, y + h);
	}

	/** theRect of the image file, decoded at the largest sample size that keeps it at least theMinWidth x theMinHeight. */
	static Bitmap decodeRegion(String thePath, Rect theRect, int theMinWidth, int theMinHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = theRect.width();
		options.outHeight = theRect.height();
		options.inSampleSize = calculateInSampleSize(options, theMinWidth, theMinHeight, false);
		InputStream in = new FileInputStream(thePath);
		try {
			return decodeBitmapRegion(in, theRect, options);
		} finally {
			in.close();
		}
	}

	/** theBitmap scaled down, keeping its shape, to fit in theMaxWidth x theMaxHeight in either orientation (unchanged when they are 0). */
	static Bitmap fitInside(Bitmap theBitmap, int theMaxWidth, int theMaxHeight) {
		int w = theBitmap.getWidth(), h = theBitmap.getHeight();
		if (theMaxWidth <= 0 || theMaxHeight <= 0) {
			return theBitmap;
		}
		float scale = Math.min(1f, Math.min((float) Math.max(theMaxWidth, theMaxHeight) / Math.max(w, h),
				(float) Math.min(theMaxWidth, theMaxHeight) / Math.min(w, h)));
		if (scale >= 1f) {
			return theBitmap;
		}
		return Bitmap.createScaledBitmap(theBitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	/**
	 * Resizes a camera photo to fit theReqWidth x theReqHeight (either orientation), cropped to a
	 * centred 2:3 first when theSet2x3Ratio is set (an in-place photo is already framed), and writes
	 * it as JPEG of the given quality to theTarget.
	 */
	public static boolean copyFileWithRequiredSize(String theSource, String theTarget, String theJpegQuality, String theReqWidth, String theReqHeight, boolean theSet2x3Ratio, boolean theInPlace) {
		try {
			BitmapFactory.Options options = decodeBounds(theSource);
			if (options.outWidth <= 0) {
				return false;
			}
			int reqWidth = Integer.parseInt(theReqWidth.trim());
			int reqHeight = Integer.parseInt(theReqHeight.trim());
			float ratioWidth = theSet2x3Ratio && !theInPlace ? 2 : 0;
			Rect crop = cropRect(options.outWidth, options.outHeight, ratioWidth, 3, 0, 0, 0, 0);
			Bitmap bitmap = decodeRegion(theSource, crop, Math.min(reqWidth, reqHeight), Math.min(reqWidth, reqHeight));
			saveJpeg(fitInside(bitmap, reqWidth, reqHeight), theTarget, Integer.parseInt(theJpegQuality.trim()));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The part of theSourceFile that the user framed in theView, cut from the full file (the view
	 * shows a scaled copy of it) and decoded at the largest sample size that keeps it at least
	 * theCanvasWidth (and theMinWidth) wide and theMinHeight high.
	 */
	public static Bitmap createCroppedBitmap(Context ctx, String theSourceFile, int theCreateSmaller, String theInputType, ScaleImageView theView,
			int theMinWidth, int theMinHeight, int theCanvasWidth) throws IOException {
		BitmapFactory.Options options = decodeBounds(theSourceFile);
		if (options.outWidth <= 0) {
			return null;
		}
		RectF shown = theView.getVisibleImageRectNormalized();
		Rect crop = new Rect(Math.round(shown.left * options.outWidth), Math.round(shown.top * options.outHeight),
				Math.round(shown.right * options.outWidth), Math.round(shown.bottom * options.outHeight));
		return decodeRegion(theSourceFile, crop, Math.max(theCanvasWidth, theMinWidth), theMinHeight);
	}

	/**
	 * Writes the print image to theDestPath: the crop area (see cropRect) scaled down to fit
	 * theMaxWidth x theMaxHeight. Null when the source cannot be read or the file not written.
	 */
	public File getCorrectResolutionImageFile(Context ctx, String theSource, int theMinWidth, int theMinHeight, int theMaxWidth, int theMaxHeight,
			float theRatioWidth, float theRatioHeight, int theCropX, int theCropY, int theCropWidth, int theCropHeight, String theDestPath) {
		try {
			BitmapFactory.Options options = decodeBounds(theSource);
			if (options.outWidth <= 0) {
				return null;
			}
			Rect crop = cropRect(options.outWidth, options.outHeight, theRatioWidth, theRatioHeight, theCropX, theCropY, theCropWidth, theCropHeight);
			int side = theMaxWidth > 0 && theMaxHeight > 0 ? Math.min(theMaxWidth, theMaxHeight) : Integer.MAX_VALUE;
			Bitmap bitmap = decodeRegion(theSource, crop, side, side);
			return saveJpeg(fitInside(bitmap, theMaxWidth, theMaxHeight), theDestPath, 95);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes a thumbnail that fits theThumbWidth x theThumbHeight, with the crop area (see cropRect) outlined in red. */
	public File getThumbFileWithRedRect(Context ctx, String theSource, int theMinWidth, int theMinHeight, int theThumbWidth, int theThumbHeight,
			float theRatioWidth, float theRatioHeight, int theCropX, int theCropY, int theCropWidth, int theCropHeight, String theDestFilePath) {
		try {
			BitmapFactory.Options options = decodeBounds(theSource);
			if (options.outWidth <= 0) {
				return null;
			}
			Rect crop = cropRect(options.outWidth, options.outHeight, theRatioWidth, theRatioHeight, theCropX, theCropY, theCropWidth, theCropHeight);
			int side = Math.min(theThumbWidth, theThumbHeight);
			Bitmap decoded = decodeRegion(theSource, new Rect(0, 0, options.outWidth, options.outHeight), side, side);
			Bitmap thumb = fitInside(decoded, theThumbWidth, theThumbHeight).copy(Bitmap.Config.ARGB_8888, true);
			float scale = (float) thumb.getWidth() / options.outWidth;
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(2, thumb.getWidth() / 100));
			new Canvas(thumb).drawRect(crop.left * scale, crop.top * scale, crop.right * scale - 1, crop.bottom * scale - 1, paint);
			return saveJpeg(thumb, theDestFilePath, 90);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---------------------------------------------------------------- screen, dialogs, intents

	public static int dpsToPixal(Context ctx, int theDps) {
		return Math.round(theDps * ctx.getResources().getDisplayMetrics().density);
	}

	/** Landscape layouts are used on large and extra-large screens. */
	public static void setLandscapeViewValue(Activity theActivity) {
		int size = theActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		MyIsLandscapeMode = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (cuBottomViewHeight == 0) {
			cuBottomViewHeight = dpsToPixal(theActivity, 100);
		}
	}

	/** The photo frame's longer side: 300 dp, less on a screen narrower than that. */
	public static void setImageViewMaxWidthHeight(Activity theActivity) {
		DisplayMetrics metrics = theActivity.getResources().getDisplayMetrics();
		int smallerSideDp = Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
		ImageViewMaxWidthHeight = Math.min(300, smallerSideDp - 20);
	}

	public static void showAlertDialog(Context ctx, String theMessage, String theTitle) {
		new AlertDialog.Builder(ctx, ALERT_DAILOG_THEME).setTitle(theTitle).setMessage(theMessage)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** A non-cancelable alert; with theFinish its OK sets the result and finishes theActivity. */
	public static void showAlertDialogWithFinishActivity(final Activity theActivity, String theMessage, String theTitle, final boolean theFinish,
			final int theResultCode, final Intent theData) {
		new AlertDialog.Builder(theActivity, ALERT_DAILOG_THEME).setTitle(theTitle).setMessage(theMessage).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (theFinish) {
							theActivity.setResult(theResultCode, theData);
							theActivity.finish();
						}
					}
				}).show();
	}

	/** showAlertDialog from any thread. */
	public static void showAlert(final Context ctx, final String theMessage) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showAlertDialog(ctx, theMessage, ALERT_TITLE);
			}
		});
	}

	public static void disableEnableControls(boolean theEnable, ViewGroup theGroup) {
		for (int i = 0; i < theGroup.getChildCount(); i++) {
			View child = theGroup.getChildAt(i);
			child.setEnabled(theEnable);
			if (child instanceof ViewGroup) {
				disableEnableControls(theEnable, (ViewGroup) child);
			}
		}
	}

	/**
	 * Asks whether to send the photos directly or to order them, then calls the caller's
	 * callSendPhotos or its order method: orderClicked for 804 (NewStudioModePhotoPrintActivity),
	 * callOrderPhotos for 802 (PassPortOptionCrop) and 805 (NewStudioModePassportEditActivity).
	 */
	public static void getServiceAlertDialogSendOrder(final Activity theActivity, final int theCallerCode) {
		new AlertDialog.Builder(theActivity, ALERT_DAILOG_THEME).setTitle(ALERT_TITLE)
				.setItems(new String[] { "Send photos", "Order prints" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (theActivity instanceof PassPortOptionCrop) {
							if (which == 0) ((PassPortOptionCrop) theActivity).callSendPhotos();
							else ((PassPortOptionCrop) theActivity).callOrderPhotos();
						} else if (theActivity instanceof NewStudioModePassportEditActivity) {
							if (which == 0) ((NewStudioModePassportEditActivity) theActivity).callSendPhotos();
							else ((NewStudioModePassportEditActivity) theActivity).callOrderPhotos();
						} else if (which == 0) {
							((NewStudioModePhotoPrintActivity) theActivity).callSendPhotos();
						} else {
							((NewStudioModePhotoPrintActivity) theActivity).orderClicked();
						}
					}
				}).show();
	}

	/**
	 * Asks for the photo source: the gallery (PhotoGallery picking one photo, result 103) or the
	 * camera (callToCamera with theCameraRequestCode).
	 */
	public static void getServiceAlertDialogSingleImage(final Activity theActivity, final Uri theCameraFileUri, final int theCameraRequestCode,
			final String theSendAnyWhereFolderPath) {
		new AlertDialog.Builder(theActivity, ALERT_DAILOG_THEME).setTitle(ALERT_TITLE)
				.setItems(new String[] { "Gallery", "Camera" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(theActivity, PhotoGallery.class);
							intent.putExtra("showCheckBox", false);
							intent.putExtra("maxSelection", 1);
							intent.putExtra("mySendAnyWhereFolderPath", theSendAnyWhereFolderPath);
							intent.putExtra(ImageDataListInfo.EXTRA, new ImageDataListInfo());
							theActivity.startActivityForResult(intent, 103);
						} else {
							callToCamera(theActivity, theCameraFileUri, theCameraRequestCode);
						}
					}
				}).show();
	}

	/** The system picker for one image, result 701. */
	public static void callToGallery(Activity theActivity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		theActivity.startActivityForResult(intent, 701);
	}

	/**
	 * The "Default" camera type (or code 702) starts the system camera writing to theCameraFileUri,
	 * result 702; otherwise the caller's in-place camera opens (800 PassPortOptionCrop and 801
	 * NewPhotoPrintOptionCrop have callInPlaceCameraInFragment).
	 */
	public static void callToCamera(Activity theActivity, Uri theCameraFileUri, int theCode) {
		if (theCode == 702 || SelectedCameraType.equals("Default")) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, theCameraFileUri);
			theActivity.startActivityForResult(intent, 702);
		} else {
			if (theActivity instanceof PassPortOptionCrop) ((PassPortOptionCrop) theActivity).callInPlaceCameraInFragment(theCameraFileUri);
			else ((NewPhotoPrintOptionCrop) theActivity).callInPlaceCameraInFragment(theCameraFileUri);
		}
	}

	public static void callUrl(Context ctx, String theUrl) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl)));
	}

	/** The index of theValue in theList, 0 when it is not there. */
	public static int getSelectedPotisionFromTypeValue(String theValue, List<String> theList) {
		return Math.max(0, theList.indexOf(theValue));
	}

	/** Run in the designer page once it has loaded: it reports through DgBrandMobileWeb whether the page is ready. */
	public static String indexHtmlJavacript() {
		return indexPageLoadCompletion();
	}

	/** Asks the designer page to report its load state to getCompletionValues ("Success" when loaded). */
	public static String indexPageLoadCompletion() {
		return "javascript:DgBrandMobileWeb.getCompletionValues(document.readyState == 'complete' ? 'Success' : document.readyState)";
	}

	public static boolean ValidEmail(String theEmail) {
		return theEmail != null && Patterns.EMAIL_ADDRESS.matcher(theEmail).matches();
	}

	public static String generateRandomStringWithNumbersOnly(int theLength) {
		Random random = new Random();
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < theLength; i++) {
			digits.append(random.nextInt(10));
		}
		return digits.toString();
	}

	public static boolean isConnected(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---------------------------------------------------------------- order status, pending orders, order numbers

	/**
	 * The order status list: the private file OrderStatus.json, an array of objects with the
	 * fields of OrderItemforStatus (dates as yy-MM-dd-HH:mm:ss) and "Store" with those of
	 * OrderItemStoreStatus. Empty when there is no file.
	 */
	public ArrayList<OrderItemforStatus> ReadOrderStatusJsonFile(Context ctx) {
		ArrayList<OrderItemforStatus> list = new ArrayList<OrderItemforStatus>();
		String text = readFile(ctx.getFileStreamPath(ORDER_STATUS_FILE).getAbsolutePath());
		try {
			JSONArray array = new JSONArray(text == null ? "[]" : text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				OrderItemforStatus item = readOrderItem(o, getStringFromJson(o, "OrderId", ""), "");
				item.LastStatusCode = getStringFromJson(o, "LastStatusCode", "");
				item.LastStatusDate = parseDate(getStringFromJson(o, "LastStatusDate", ""), null);
				JSONObject store = o.optJSONObject("Store");
				item.Store.BranchId = getStringFromJson(store, "BranchId", "");
				item.Store.BranchContactPerson = getStringFromJson(store, "BranchContactPerson", "");
				item.Store.BranchEmail = getStringFromJson(store, "BranchEmail", "");
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void AddOrderStatusToJsonFile(Context ctx, OrderItemforStatus theItem) {
		ArrayList<OrderItemforStatus> list = ReadOrderStatusJsonFile(ctx);
		list.add(theItem);
		createAndWriteOrderStatusJsonFile(ctx, list);
	}

	/** Replaces the order status file with theList. */
	public void createAndWriteOrderStatusJsonFile(Context ctx, ArrayList<OrderItemforStatus> theList) {
		JSONArray array = new JSONArray();
		for (OrderItemforStatus item : theList) {
			JSONObject o = new JSONObject();
			putStringToJson(o, "OrderId", item.OrderId);
			putStringToJson(o, "LabOrderNumber", item.LabOrderNumber);
			putStringToJson(o, "OrderDate", formatDate(item.OrderDate));
			putStringToJson(o, "LastStatusCode", item.LastStatusCode);
			putStringToJson(o, "LastStatusDate", formatDate(item.LastStatusDate));
			putStringToJson(o, "TotalCopies", item.TotalCopies);
			putStringToJson(o, "TotalOrderPrice", item.TotalOrderPrice);
			putStringToJson(o, "ProcessingFees", item.ProcessingFees);
			putStringToJson(o, "DeliveryCharge", item.DeliveryCharge);
			JSONObject store = new JSONObject();
			OrderItemStoreStatus s = item.Store == null ? new OrderItemStoreStatus() : item.Store;
			putStringToJson(store, "StoreId", s.StoreId);
			putStringToJson(store, "StoreName", s.StoreName);
			putStringToJson(store, "City", s.City);
			putStringToJson(store, "State", s.State);
			putStringToJson(store, "StoreAddress", s.StoreAddress);
			putStringToJson(store, "Telephone", s.Telephone);
			putStringToJson(store, "Uri", s.Uri);
			putStringToJson(store, "Zip", s.Zip);
			putStringToJson(store, "Country", s.Country);
			putStringToJson(store, "BranchId", s.BranchId);
			putStringToJson(store, "BranchContactPerson", s.BranchContactPerson);
			putStringToJson(store, "BranchEmail", s.BranchEmail);
			putStringToJson(o, "Store", store);
			array.put(o);
		}
		try {
			writeFile(ctx.getFileStreamPath(ORDER_STATUS_FILE), array.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The orders not uploaded yet: one item per "<order>.complete" file left in myDestZipPath
	 * (not the "backup_" copies), OrderId being the order name and the rest read from the file.
	 */
	public ArrayList<OrderItemforStatus> getPendingOrderItemforStatusArrayList() {
		ArrayList<OrderItemforStatus> list = new ArrayList<OrderItemforStatus>();
		File[] files = new File(myDestZipPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (!name.endsWith(".complete") || name.startsWith("backup_")) {
				continue;
			}
			JSONObject order;
			try {
				order = new JSONObject(readFile(files[i].getAbsolutePath()));
			} catch (Exception e) {
				order = new JSONObject();
			}
			list.add(readOrderItem(order, name.substring(0, name.length() - ".complete".length()), "Store"));
		}
		return list;
	}

	/**
	 * The fields that an order-status entry and a pending order's .complete share. The store's
	 * city, state, telephone, Uri, zip and country keys start with theStoreKeyPrefix: "" in the
	 * status file, "Store" in a .complete.
	 */
	private OrderItemforStatus readOrderItem(JSONObject theOrder, String theOrderId, String theStoreKeyPrefix) {
		OrderItemforStatus item = new OrderItemforStatus();
		item.OrderId = theOrderId;
		item.LabOrderNumber = getStringFromJson(theOrder, "LabOrderNumber", "");
		item.OrderDate = parseDate(getStringFromJson(theOrder, "OrderDate", ""), new Date(0));
		item.TotalCopies = getStringFromJson(theOrder, "TotalCopies", "0");
		item.TotalOrderPrice = number(getStringFromJson(theOrder, "TotalOrderPrice", "0"));
		item.ProcessingFees = getStringFromJson(theOrder, "ProcessingFees", "");
		item.DeliveryCharge = getStringFromJson(theOrder, "DeliveryCharge", "");
		JSONObject store = theOrder.optJSONObject("Store");
		item.Store.StoreId = getStringFromJson(store, "StoreId", "");
		item.Store.StoreName = getStringFromJson(store, "StoreName", "");
		item.Store.StoreAddress = getStringFromJson(store, "StoreAddress", "");
		item.Store.City = getStringFromJson(store, theStoreKeyPrefix + "City", "");
		item.Store.State = getStringFromJson(store, theStoreKeyPrefix + "State", "");
		item.Store.Telephone = getStringFromJson(store, theStoreKeyPrefix + "Telephone", "");
		item.Store.Uri = getStringFromJson(store, theStoreKeyPrefix + "Uri", "");
		item.Store.Zip = getStringFromJson(store, theStoreKeyPrefix + "Zip", "");
		item.Store.Country = getStringFromJson(store, theStoreKeyPrefix + "Country", "");
		return item;
	}

	static String formatDate(Date theDate) {
		return theDate == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(theDate);
	}

	static Date parseDate(String theText, Date theDefault) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(theText);
		} catch (ParseException e) {
			return theDefault;
		}
	}

	/** theText when it is a number, else "0". */
	static String number(String theText) {
		try {
			Double.parseDouble(theText);
			return theText;
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	static SharedPreferences sequencePreferences(Context ctx) {
		return ctx.getSharedPreferences("MobileXpressOrderSequence", Context.MODE_PRIVATE);
	}

	/** The number of the next order, from 1 on. */
	public int getSequence(Context ctx) {
		return sequencePreferences(ctx).getInt("Sequence", 1);
	}

	public void increamentSequenceValue(Context ctx) {
		sequencePreferences(ctx).edit().putInt("Sequence", getSequence(ctx) + 1).commit();
	}

	/**
	 * My wallet (PhotoGalleryReceivePhotos) on theSendAnyWhereFolderPath, result 103. With
	 * theSelection a tap on a photo returns it, as a single pick from PhotoGallery does.
	 */
	public static void callToMyWallet(Activity theActivity, String theSendAnyWhereFolderPath, boolean theSelection) {
		Intent intent = new Intent(theActivity, PhotoGalleryReceivePhotos.class);
		intent.putExtra("myNoSelection", !theSelection);
		intent.putExtra("mySendAnyWhereFolderPath", theSendAnyWhereFolderPath);
		intent.putExtra(ImageDataListInfo.EXTRA, new ImageDataListInfo());
		theActivity.startActivityForResult(intent, 103);
	}
}
