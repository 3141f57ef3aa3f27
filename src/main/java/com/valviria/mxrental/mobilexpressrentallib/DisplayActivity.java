/*
 * Shows a bundled HTML card page in a WebView and passes it three query parameters: the
 * hex-encoded path of a data JSON file on external storage, a timestamp, and the save format read
 * from company.json. The page calls back through a JavaScript bridge named DgBrandMobileWeb.
 * getCompletionValues reports whether the page set itself up, and getValues hands over the chosen
 * values, after which the activity finishes. Navigation is kept to the bundled pages, and a
 * load-marker URL makes the activity inject startup script instead of loading it. Helper methods
 * write JSON text and base64 data-URL images to files and print an image through the Android print
 * framework.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v4.print.PrintHelper;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class DisplayActivity extends Activity {
	WebView myWebviewDisplay;
	String myGallerySavedPath = "";

	private String myStrUrl = "";
	private String myWebInterfaceName = null;
	private String myHdValue = null, myCurrentIndexNo = null, myImageData1 = null;
	private String myCustomJsonPath = null, myCustomJsonData = null,
			myExportImagePath = null, myTotalImageCount = "0";

	private String myOutputType = null, myImageData2 = null, myImageData3 = null;

	JSONObject myCompanyJSONObject;

	private static Properties myPrefernceProperties;

	private File myFilePreference;

	/**
	 * Null until addPrintImagesPath receives its first non-empty path; it holds paths in insertion
	 * order and keeps duplicates.
	 */
	Vector printImagePaths = null;

	/**
	 * Created while the activity is built, so it posts to the main thread's looper; the marker URL
	 * and getCompletionValues set it and its runnable to null.
	 */
	private Handler myLoadCompletionCheckerHandler = new Handler();
	Runnable myLoadCompletionCheckerRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display);
		CommonUtils.setLandscapeViewValue(this);
		
		findViewById(R.id.buttonBackDisplay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// If company.json cannot be loaded, mySaveFormat keeps its initial "", so the URL ends
		// with an empty "&save=" value.
		myCompanyJSONObject = CommonUtils.loadCompanyJsonFile(this, "company.json");
		if (myCompanyJSONObject != null) {
			mySaveFormat = CommonUtils.getStringFromJson(myCompanyJSONObject,
					"SaveFormat", "");
		}

		myWebviewDisplay = findViewById(R.id.webviewDisplay);

		// The cache, history and form data are cleared and LOAD_NO_CACHE is set, so each launch
		// reads the bundled page and its data fresh.
		myWebviewDisplay.clearCache(true);
		myWebviewDisplay.clearHistory();
		myWebviewDisplay.clearFormData();

		WebSettings webSettings = myWebviewDisplay.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// setAllowFileAccessFromFileURLs exists only from API 16, so older devices skip it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			fixNewAndroid(myWebviewDisplay);

		Log.d("MP111", "MP111");

		myWebviewDisplay.setWebChromeClient(new WebChromeClient());

		myWebviewDisplay.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("onPageStarted()", url);

				if (url.contains("load-marker.example")) {

				}

				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				WebResourceResponse response = null;
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// Old WebViews cannot load asset URLs with a query string, so serve the asset directly
					if ((url.indexOf("file:///android_asset") == 0)
							&& url.contains("?")) {
						url = url.substring(22, url.length());
						InputStream is;
						url = url.substring(0, url.indexOf("?"));
						try {
							is = getAssets().open(url);
							// Every matched asset is served as text/html, whatever its type; if
							// the asset cannot be opened, response stays null and the WebView
							// loads the URL itself.
							response = new WebResourceResponse("text/html",
									"Cp1252", is);
						} catch (IOException e) {
						}
					}
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
				return response;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("shouldOverrideLoad", url);

				boolean overrideLoading = false;
				// The marker URL is never loaded: any pending load checker is removed, both
				// references are dropped, and the script from CommonUtils.indexHtmlJavacript runs
				// in the page instead.
				if (url.contains("load-marker.example")) {

					if (myLoadCompletionCheckerHandler != null && myLoadCompletionCheckerRunnable != null) {
						myLoadCompletionCheckerHandler.removeCallbacks(myLoadCompletionCheckerRunnable);
					}
					
					myLoadCompletionCheckerHandler = null;
					myLoadCompletionCheckerRunnable = null;
					
					myWebviewDisplay.loadUrl(CommonUtils.indexHtmlJavacript());
					overrideLoading = true;
				} else {
					// Only the bundled pages open here, so no other page gets the bridge
					overrideLoading = !url.startsWith(getResources().getString(R.string.bundle_path));
				}

				return overrideLoading;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				Toast.makeText(DisplayActivity.this,
						"6001 - Error! " + description, Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		Log.d("MP222", "MP222");

		// Assigned here and not at its declaration, because it needs the external storage root at
		// run time.
		root_sd = Environment.getExternalStorageDirectory().toString();

		String dataJsonPath = root_sd + "/" + CommonUtils.AppFolderName
				+ "/Data/data.json";
		Log.d("MPOncreate_dataJsonPath", dataJsonPath);

		Log.d("MP333", "MP333");

		File jsonFile = new File(dataJsonPath);
		if (jsonFile.exists()) {
			System.out.println("Exist......");
		}
		// getBytes uses the platform default charset, and each byte becomes two lowercase hex
		// digits; for example "/" (0x2F) becomes "2f", so the path's text is doubled in length.
		byte[] bytes = dataJsonPath.getBytes();

		// The data path is passed to the page hex-encoded
		String hexValue = "";
		for (int i = 0; i < bytes.length; i++) {
			hexValue = hexValue + byteToHex(bytes[i]);
			// Debug output only: it prints each byte's index, decimal value, hex and character,
			// and does not affect hexValue.
			System.out.println("bytes[" + i + "] " + ((i <= 9) ? "  = " : " = ")
					+ ((bytes[i] < 9) ? "  " : "")
					+ ((bytes[i] > 9 && bytes[i] <= 99) ? " " : "") + bytes[i]
					+ " :  HEX=(0x" + byteToHex(bytes[i]) + ") :  charValue=("
					+ (char) bytes[i] + ")");
		}

		System.out.println("hexValue:" + hexValue);

		Date now = new Date();
		// "hh" is the 12-hour clock, so the 12-digit stamp, e.g. "240305013045", repeats twice a
		// day.
		String format = "yyMMddhhmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

		// Builds bundle_path +
		// "/ICX-Demo/index.html?App=ADRICARDXPRESS&CallType=Execution&dataJsonPath=<hex>&t=<stamp>&save=<format>".
		myStrUrl = getResources().getString(R.string.bundle_path)
				+ "/ICX-Demo/index.html" + "?App=ADRICARDXPRESS"
				+ "&CallType=Execution" + "&dataJsonPath=" + hexValue + "&t="
				+ sdf.format(now).toString() + "&save=" + mySaveFormat;

		Log.v("MPOnCreatestrUrl1", myStrUrl);

		final DisplayBrandMobileActivityWebAppInterface dgJavaScriptInterface = new DisplayBrandMobileActivityWebAppInterface(
				this);

		// The page must call its methods through exactly this global name.
		myWebInterfaceName = "DgBrandMobileWeb";
		myWebviewDisplay.addJavascriptInterface(dgJavaScriptInterface,
				myWebInterfaceName);
		myWebviewDisplay.loadUrl(myStrUrl);

		// In landscape mode no orientation is forced here.
		setOrientation();
	}

	/**
	 * Set in onCreate before the URL is built.
	 */
	String root_sd = "";
	String mySaveFormat = "";

	private class DisplayBrandMobileActivityWebAppInterface {
		Activity myActivity;

		DisplayBrandMobileActivityWebAppInterface(Activity theActivity) {
			myActivity = theActivity;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(myActivity, toast, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void getCompletionValues(String thePageSetup) {
			// Anything other than the exact string "Success", including a different case, shows
			// error 6002; a null argument throws.
			if (! thePageSetup.equals("Success")) {
				String theMessage = "6002 - Error : Could not display card. Please try again.";
				CommonUtils.showAlertDialogWithFinishActivity(DisplayActivity.this, theMessage, CommonUtils.ALERT_TITLE, true, -5, null);
			}
			
			// Cleared on both outcomes, so a later marker URL finds nothing to cancel.
			myLoadCompletionCheckerHandler = null;
			myLoadCompletionCheckerRunnable = null;
		}
		
		@JavascriptInterface
		public void getValues(String theHdValue, String currentIndexNo,
				String imageData1, String customJsonPath,
				String customJsonData, String exportImagePath,
				String totalImageCount, String theOutputType,
				String imageData2, String imageData3) {

			myHdValue = theHdValue;
			myCurrentIndexNo = currentIndexNo;
			myImageData1 = imageData1;

			myCustomJsonPath = customJsonPath;
			myCustomJsonData = customJsonData;
			myExportImagePath = exportImagePath;
			myTotalImageCount = totalImageCount;

			myOutputType = theOutputType;
			myImageData2 = imageData2;
			myImageData3 = imageData3;

			// An empty hd value only shows error 6005 and keeps the activity open. "back" finishes
			// without setting a result, and any other value returns RESULT_OK with
			// orderClicked=true to the caller.
			if (myHdValue.length() > 0) {

				if (myHdValue.equals("back")) {
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("orderClicked", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				Toast.makeText(DisplayActivity.this,
						"6005 - Error : While getting values for processing.",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * The page is asked to export its next image before the WebView history goes back; without
	 * history, the activity closes normally.
	 */
	public void onBackPressed() {

		if (myWebviewDisplay.canGoBack()) {
			// With the initial count "0", this runs ExportNextImage("1","null") while myHdValue is
			// still null; a count that is not numeric throws NumberFormatException.
			myWebviewDisplay.loadUrl("javascript:ExportNextImage(\""
					+ (Integer.parseInt(myTotalImageCount) + 1) + "\",\""
					+ myHdValue + "\")");
			myWebviewDisplay.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new orientation is stored globally in CommonUtils before the portrait lock is
		// reapplied.
		CommonUtils.Orientation = newConfig.orientation;
		setOrientation();
	}

	/**
	 * Only correct for 0 to 15: 10 gives 'a' and 15 gives 'f'.
	 */
	public static char toHexChar(int i) {
		if ((0 <= i) && (i <= 9))
			return (char) ('0' + i);
		else
			return (char) ('a' + (i - 10));
	}

	public static String byteToHex(byte data) {
		StringBuffer buf = new StringBuffer();
		// The byte is sign-extended to int, but the mask keeps only four bits: -1 (0xFF) gives
		// 0x0FFFFFFF & 0x0F = 15, so the result is "ff".
		buf.append(toHexChar((data >>> 4) & 0x0F));
		buf.append(toHexChar(data & 0x0F));
		return buf.toString();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void fixNewAndroid(WebView webView) {
		try {
			// The bundled page reads the data and design files by file URL; other origins stay closed to it
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		} catch (NullPointerException npex) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_display, menu);
		// Returning false means the inflated menu is not shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	void writeToOutputJsonPath(String theCustomJsonPath,
			String theCustomJsonData, String theCurrentIndexNo) {
		File f = new File(theCustomJsonPath);
		// Any existing file is removed and an empty one created, so the new data replaces the old
		// content rather than adding to it.
		f.delete();

		try {
			f.createNewFile();
			Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(f), "UTF8"));
			try {
				out.append(theCustomJsonData.toString());
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Failures are only logged, so the caller cannot tell whether the file was written.
			e.printStackTrace();
		}

	}

	/**
	 * Returns the final image path, with its extension chosen by CommonUtils.getImagePath, or ""
	 * if the file could not be written.
	 */
	String writeImageBytesOnSdCard(String theCustomImagePath,
			String theCustomImageData) {
		String imagePath = theCustomImagePath;

		// Data URL: "data:image/...;base64,<payload>"
		String[] dataUrlParts = theCustomImageData.split("\\,");

		// Only a "data:image/png" header gives .png; any other header, including a JPEG, GIF or
		// missing one, gives .jpg.
		if (dataUrlParts[0].contains("data:image/png")) {
			imagePath = CommonUtils.getImagePath(imagePath, "png");
		} else {
			imagePath = CommonUtils.getImagePath(imagePath, "jpg");
		}

		FileOutputStream outputStream = null;

		try {
			// The data must contain a comma: with none, index 1 does not exist and the lookup
			// throws. Invalid base64 throws IllegalArgumentException, which is not caught here.
			byte[] data = Base64.decode(dataUrlParts[1], Base64.DEFAULT);

			outputStream = new FileOutputStream(new File(imagePath), false);
			InputStream in = new ByteArrayInputStream(data);

			OutputStream out = new BufferedOutputStream(outputStream);

			byte[] buffer = new byte[1024];
			int byteRead;

			while ((byteRead = in.read(buffer)) != -1)
				out.write(buffer, 0, byteRead);

			// Closing the buffered stream flushes it and also closes outputStream, so the second
			// close below has nothing left to do.
			out.close();

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Runs only after a successful write, so the media index sees the finished file.
			CommonUtils.updateMedia(this, imagePath);// scanFile
		} catch (FileNotFoundException e) {
			imagePath = "";
			e.printStackTrace();
		} catch (IOException e) {
			imagePath = "";
			e.printStackTrace();
		}

		return imagePath;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
		public PdfDocument myPdfDocument;
		private int pageHeight = 0;
		private int pageWidth = 0;
		public int totalpages = 1;

		String myfilePath = "";

		Context context;

		public MyPrintDocumentAdapter(Context context, String filePath) {
			this.context = context;
			myfilePath = filePath;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes,
				PrintAttributes newAttributes,
				CancellationSignal cancellationSignal,
				LayoutResultCallback callback, Bundle metadata) {

			// A fresh document is created on every layout pass, so a rerun after the print
			// settings change starts from an empty document.
			myPdfDocument = new PrintedPdfDocument(context, newAttributes);

			// decodeFile returns null for a missing or unreadable file, and the
			// NullPointerException from getHeight ends the layout as "Image Missing.".
			Bitmap firstImage = BitmapFactory.decodeFile(myfilePath);
			try {

				pageHeight = firstImage.getHeight();
				pageWidth = firstImage.getWidth();

			} catch (Exception e) {
				callback.onLayoutFailed("Image Missing.");
				return;
			}
			if (firstImage != null) {
				// The bitmap is read only to get its size, so it is freed at once; drawPage
				// decodes the file again.
				firstImage.recycle();// Frees the memory associated with the
										// Bitmap, but does not delete the bitmap
										// object.
			}

			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}

			// totalpages starts at 1 and is never changed in this class, so this branch reports
			// one page.
			if (totalpages > 0) {

				PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(

				"print_output.pdf")

				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)

				.setPageCount(totalpages);

				PrintDocumentInfo info = builder.build();

				// Passing true tells the framework the layout changed, so it asks for the content
				// to be written again.
				callback.onLayoutFinished(info, true);
			} else {

				callback.onLayoutFailed("Page count is zero.");

			}

		}

		@Override
		public void onWrite(final PageRange[] pageRanges,
				final ParcelFileDescriptor destination,
				final CancellationSignal cancellationSignal,
				final WriteResultCallback callback) {

			for (int i = 0; i < totalpages; i++) {

				if (pageInRange(pageRanges, i)) {

					// The page uses the image's pixel size instead of the paper size from
					// newAttributes, so page i fits the bitmap exactly.
					PdfDocument.PageInfo

					newPage = new PdfDocument.PageInfo.Builder(pageWidth,

					pageHeight, i).create();

					PdfDocument.Page page =

					myPdfDocument.startPage(newPage);

					// On cancel, the page already started is never finished, and the document is
					// closed and cleared before returning.
					if (cancellationSignal.isCanceled()) {

						callback.onWriteCancelled();

						myPdfDocument.close();

						myPdfDocument = null;

						return;

					}

					drawPage(page, i, myfilePath);

					try {
						// Each page in range waits 2 seconds after drawing and before it is
						// finished.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					myPdfDocument.finishPage(page);

				}

			}

			try {

				// The whole PDF goes to the descriptor the print framework supplied; an
				// IOException reports failure and skips onWriteFinished.
				myPdfDocument.writeTo(new FileOutputStream(
						destination.getFileDescriptor()));

			} catch (IOException e) {

				callback.onWriteFailed(e.toString());

				return;

			} finally {

				// Runs on success and on failure, so another write needs onLayout to build a new
				// document.
				myPdfDocument.close();

				myPdfDocument = null;

			}

			callback.onWriteFinished(pageRanges);

		}

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean pageInRange(PageRange[] pageRanges, int page) {

		// Both ends of each range are inclusive and zero-based: a range of 0 to 0 matches page 0
		// only, and PageRange.ALL_PAGES matches every page.
		for (int i = 0; i < pageRanges.length; i++) {

			if ((page >= pageRanges[i].getStart())

			&& (page <= pageRanges[i].getEnd()))

				return true;

		}

		return false;

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void drawPage(PdfDocument.Page page,

	int pagenumber, String filePath) {

		// Draws the image unscaled at the top-left corner, which fills the page because the page
		// was sized to the image.
		Canvas canvas = page.getCanvas();

		pagenumber++; // Make sure page numbers start at 1

		Paint paint = new Paint();

		// Decoded again on every call, because onLayout already recycled its copy.
		Bitmap image = BitmapFactory.decodeFile(filePath);

		canvas.drawBitmap(image, 0, 0, paint);

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	void callPrint(String filePath) {

		// Get a PrintManager instance

		PrintManager printManager = (PrintManager) this

		.getSystemService(Context.PRINT_SERVICE);

		// For example, the job is named "<app name> Document" in the print queue.
		String jobName = getString(R.string.app_name) + " Document";

		// With null attributes, the system print dialog starts from its own defaults.
		printManager.print(jobName, new MyPrintDocumentAdapter(this, filePath),
				null);
	}

	void callSinglePrint(String imagePath) {

		// SCALE_MODE_FIT scales the whole image to fit inside the page without cropping it.
		DgPrintHelperKitkat photoPrinter = new DgPrintHelperKitkat(this);

		// Scale mode: fit
		photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

		try {

			File f = new File(imagePath);

			String name = f.getName();

			// The file name becomes the job name, and the path is parsed as a Uri as it stands.
			photoPrinter.printBitmap(name, Uri.parse(imagePath));

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		}

	}

	void addPrintImagesPath(String thePrintImagePath) {

		// Empty paths are ignored, and a null path throws.
		if (!thePrintImagePath.isEmpty()) {

			if (printImagePaths == null) {
				printImagePaths = new Vector();
			}

			printImagePaths.add(thePrintImagePath);
		}
	}

	/**
	 * Injects the script from CommonUtils.indexPageLoadCompletion into the current page.
	 */
	private void checkLoadCompletion() {
		myWebviewDisplay.loadUrl(CommonUtils.indexPageLoadCompletion());
	}

	void setOrientation() {
		// Only locks portrait; when landscape mode is on, this leaves any orientation already
		// requested unchanged.
		if (CommonUtils.MyIsLandscapeMode != true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
