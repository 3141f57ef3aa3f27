/*
 * A plain data holder: a Context and string fields describing one file's paths, size and transfer
 * state.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;

public class DownloadQueue {
	Context ctx;
	String basePath;
	String albumName;
	String fileName;
	String localFileBasePath;
	String fileSizeBytes;
	String completeFileSdCardPath;
	String downloaded;
	String uploaded;

}
