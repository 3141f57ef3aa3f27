/*
 * Downloads the files offered under a transfer key into a local folder given as a file or content
 * Uri. run() settles the folder and checks that it is mounted, can be created and has free space,
 * then hands control to TransferTask.run(). requestKey() resolves the key and transfer server, and
 * processState() keeps the files array in step with the remote session. transferFile() writes each
 * file to a temporary Uri and renames it once it is complete. The constructor path and the options
 * set the fields these steps read.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.LocalNetworkInfo;
import com.lanlazo.paprika.transfer.protocol.TransferProtocol;
import com.lanlazo.paprika.transfer.server.TransferSession;
import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends TransferTask {
	public interface DownloadOption extends AuthBaseTask.Option {
		boolean isRenameOnConflict();
		boolean isQueryFirst();
		boolean isUseRemoteModifiedTime();
		Uri getDownloadPath();
	}
    
    /**
     * Matches against entries already created in files; null slots, which remain while
     * processState() fills a grown array, are skipped.
     */
    private boolean containsPath(String path) {
    	if (files != null) {
    		for (FileState f : files) {
    			if (f != null && path.equals(f.getPathName())) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }	
    /**
     * Extends the packed codes with (2 << 8) + 20 to + 23, that is 532 to 535.
     */
    public class DetailedState extends TransferTask.DetailedState {
    	public static final int ERROR_NO_EXIST_KEY = (BaseTask.State.ERROR << 8) + 20;
    	public static final int ERROR_FILE_NO_DOWNLOAD_PATH = (BaseTask.State.ERROR << 8) + 21;
    	public static final int ERROR_FILE_NO_DISK_SPACE = (BaseTask.State.ERROR << 8) + 22;
    	public static final int ERROR_FILE_DISK_NOT_MOUNTED = (BaseTask.State.ERROR << 8) + 23;
	}
    
    /**
     * Names the four download codes here and passes every other code to the parent.
     */
    @Override
	public final String getDetailedStateName(int detailedState) {
		String str = null;
		switch (detailedState) {
		case DetailedState.ERROR_NO_EXIST_KEY:
			str = "ERROR_NO_EXIST_KEY";
			break;
		case DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
			str = "ERROR_FILE_NO_DOWNLOAD_PATH";
			break;
		case DetailedState.ERROR_FILE_NO_DISK_SPACE:
			str = "ERROR_FILE_NO_DISK_SPACE";
			break;
		case DetailedState.ERROR_FILE_DISK_NOT_MOUNTED:
			str = "ERROR_FILE_DISK_NOT_MOUNTED";
			break;
		default:
			str = super.getDetailedStateName(detailedState);
		}

		return str;
	}

    protected boolean useRemoteModifiedTime = true;
    protected boolean queryFirst = true;
    protected Uri downloadPath;
    protected boolean renameOnConflict = true;
    /**
     * Path given to the constructor; run() prefers it over a downloadPath set by options.
     */
    protected Uri initialPath;
    
    public DownloadTask(Context context, String autokey) {
    	this(context, autokey, null);
    }
    
    public DownloadTask(Context context, String autokey, Uri path) {
    	super(context);
    	this.key = autokey;
    	initialPath = path;
    }

	/**
	 * time is taken as seconds and scaled to milliseconds; with useRemoteModifiedTime off, the
	 * current time is stamped instead. A failure is only logged.
	 */
	@Override
    protected final void onFileTransferred(Uri path, long time) {    	
    	if (!UriFileUtils.setLastModified(path, (useRemoteModifiedTime ? time * 1000 : System.currentTimeMillis()))) {
    		Log.e(getClass().getName(), "set modified time error: " + path.getPath());
    	}
	}

	/**
	 * A "wrong_key" final state adds ERROR_NO_EXIST_KEY before the parent reports the final state.
	 */
	@Override
    final void notifyFinalState(String state) {
    	if ("wrong_key".equals(state)) {
    		notifyState(State.ERROR, DetailedState.ERROR_NO_EXIST_KEY);
    	}
    	
    	super.notifyFinalState(state);
    }
    
	@Override
	protected final void transferFile(URL url, FileState fs) {
		try {
			final Uri path = fs.getFile();
			final Uri tempPath = fs.getTempFile();
			      
			// make a directory
			Uri parent = UriFileUtils.getParentUri(context, path);
			// File Uris get their folders made with mkdirs(); other Uris go through
			// ensureExists().
			if (!UriFileUtils.exists(context, parent)) {
				if (UriFileUtils.isFileUri(parent)) {
					UriFileUtils.toFile(parent).mkdirs();
				} else {
					UriFileUtils.ensureExists(context, parent, false);
				}
			}
			
			try {
				// download content
				protocol.download(context, url, tempPath, fs.getTransferSize());
				
				// Only a complete file is renamed from its temporary Uri to the last segment of
				// its path name, so "docs/a.txt" becomes "a.txt". On content Uris this needs API
				// 21; below that the temporary name stays.
				if (fs.isComplete()) {
					String name = new File(fs.getPathName()).getName();
					if (UriFileUtils.isFileUri(tempPath)) {
						File tempFile = UriFileUtils.toFile(tempPath);
						File targetFile = new File(tempFile.getParentFile(), name);
						tempFile.renameTo(targetFile);
					} else if (UriFileUtils.isContentUri(tempPath)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							DocumentsContract.renameDocument(context.getContentResolver(), UriFileUtils.toDocumentUri(tempPath), name);
						}
					}
				}
		
			} catch (TransferProtocol.HttpStatusException e) {
				// Caught before IOException, so an HTTP status error passes through unchanged and
				// is never taken for a full disk.
				throw e;
			} catch (IOException e) {
				// detect disk full
				if (UriFileUtils.getAvailableBytes(downloadPath) == 0) {
					// An I/O failure with zero bytes free under downloadPath becomes a
					// TaskException with ERROR_FILE_NO_DISK_SPACE; any other is rethrown.
					throw new TaskException(DetailedState.ERROR_FILE_NO_DISK_SPACE, e.getMessage());
				}
				throw e;
			}
		} catch (Throwable t) {
			// Rethrows any Throwable, checked ones included, without declaring it in the override.
			throw sneakyThrow(t);
		}
	}

	@Override
	protected final String getTaskName() {
		return "recv";
	}

	/**
	 * Runs at most two rounds with the session. With no file list yet and queryFirst set,
	 * "transfer" is sent as "query" first, and a second round sends "transfer" if the session
	 * state is still "query". Returns true when an entry was added or a total size changed.
	 */
	@Override
    protected final boolean processState(String action, LocalNetworkInfo network) {
		boolean updated = false;				
		
        for (int pass = 0; pass < 2; pass++) {
        	if ("transfer".equals(action) && files == null && queryFirst) {
        		action = "query";
        	}
        	
    		// Reports what is on disk for each known file. It gives the length of the temp file,
    		// or of the final file when there is no temp or the file is complete, and -1 if that
    		// file is missing. It also gives the modified time in seconds.
    		if (files != null) {
    			TransferSession.FileItem[] items = new TransferSession.FileItem[files.length];
    			for (int i = 0; i < items.length; i++) {
    				Uri tempPath = files[i].getTempFile();
    				if (tempPath == null || files[i].isComplete()) {
    					tempPath = files[i].getFile();
    				}
    				items[i] = new TransferSession.FileItem(
    						files[i].getPathName(), 
    						UriFileUtils.exists(context, tempPath) ? UriFileUtils.getLength(context, tempPath) : -1 , 
    						UriFileUtils.getLastModified(context, tempPath) / 1000);
    			}
    			serverSession.setItems(items);
    		}
    		
            serverSession.updateStateWithNetworkInfo(action, network);         
            
            // The array follows the server's count: Arrays.copyOf keeps existing entries and pads
            // with null, or truncates when the count drops.
            int count = serverSession.getFileCount();
            if (count > 0) {
            	if (files != null) {
            		if (files.length != count) {
            			files = Arrays.copyOf(files, count);
            		}
            	} else {
            		files = new FileState[count];
            	}
            	
            	for (int i = 0; i < count; i++) {
            		TransferSession.RemoteFile rf = serverSession.getFile(i);
            		// Known entries only take the server's sent bytes and total size; null slots
            		// get a new entry below.
            		if (files[i] != null) {
            			files[i].setTransferSize(rf.sentBytes);
            			if (rf.size != files[i].getTotalSize()) {
            				files[i].setTotalSize(rf.size);
            				updated = true;
            			}
            		} else {
            			// Remote names are reduced to a relative path so the file stays under
            			// downloadPath.
            			String pathName = toRelativePath(rf.name);
            			
                        if (renameOnConflict) {   
                        	Uri path = UriFileUtils.getChildUri(context, downloadPath, pathName);
                            // Checks both the disk and names already given in this list, so two
                            // remote files with the same name get distinct local names.
                            if (UriFileUtils.exists(context, path) || containsPath(pathName)) {
                            	String prefix = pathName;
                            	String postfix = "";
                            	
                            	// The suffix starts at the last dot after the first character:
                            	// "photo.jpg" becomes "photo(1).jpg", while ".profile" has no
                            	// suffix and becomes ".profile(1)".
                            	int index = pathName.lastIndexOf('.');
                            	if (index > 0) {
                            		prefix = pathName.substring(0, index);
                            		postfix = pathName.substring(index);
                            	}
                            	
                            	// keeps the original name if no free numbered name is found
                            	for (int n = 1; n < 100; n++) {
                            		String candidate = String.format("%s(%d)%s", prefix, n, postfix);
                                    path = UriFileUtils.getChildUri(context, downloadPath, candidate);
                                    
                                	if (!UriFileUtils.exists(context, path) && !containsPath(candidate)) {
                                		pathName = candidate;
                                		break;
                                	}
                            	}                            	
                            }
                        }                        
                        
                		files[i] = new FileState(
                				UriFileUtils.getChildUri(context, downloadPath, pathName), 
                				pathName, rf.sentBytes, rf.size);
                				                		
                		updated = true;
            		}            
            	}
            }
                        
            // The second round asks for "transfer" using the file list just built.
            if (!"query".equals(serverSession.getState())) {
            	break;
            }
            
            action = "transfer";
        }
        
        return updated;
	}

	/**
	 * Looks the key up under key/search/ on serverUrl. URLEncoder writes spaces as "+", which are
	 * turned into "%20" for a path segment, so "my key" becomes "my%20key". The key is replaced by
	 * the returned one, and transferServerUrl by the returned server, or null when there is none.
	 */
	@Override
	protected final void requestKey() throws TaskException, IOException, JSONException {		
		try {
			// get server url
			URL url = new URL(serverUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
			JSONObject rootObject = server.requestJson(url, null);
			
			// set key
			key = rootObject.optString("key", key);
			
			// change url
			transferServerUrl = rootObject.optString("server", null);
			// A reply without a key field counts as an unknown key; the default TaskException code
			// is ERROR_NO_EXIST_KEY.
			if (rootObject.optString("key", null) == null) {
				throw new TaskException();
			}							
		} catch (IOException e) {
			// A 404 from the lookup also means an unknown key; other I/O errors pass through.
			if (server.responseCode == 404) {
				throw new TaskException();
			} else {
				throw e;
			}
		}		
	}
	
	@Override
    public void run() {
    	boolean checked = true;
    	
		// A constructor path overrides any option path; with neither, the folder "FileDrop" on
		// external storage is used.
		if (initialPath != null) {
			downloadPath = initialPath;
		} else if (downloadPath == null) {
			downloadPath = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(), "FileDrop"));
		}
		
    	// check download path
		String basePath = Environment.getExternalStorageDirectory().getPath();    	
		// Only paths on primary external storage require the media to be mounted.
		if (downloadPath.getPath().startsWith(basePath)) {			
			String state = Environment.getExternalStorageState(); 
			if (!state.equals(Environment.MEDIA_MOUNTED)) {			
				checked = false;
				notifyState(State.ERROR, DetailedState.ERROR_FILE_DISK_NOT_MOUNTED);
			}
		}
		if (checked) {
			Uri path = downloadPath;
			if (!UriFileUtils.exists(context, path)) {
				UriFileUtils.makeDirectory(context, path);
			}
			
			// Existence is tested again after the attempt to create the folder; a folder still
			// missing ends the task with ERROR_FILE_NO_DOWNLOAD_PATH.
			if (!UriFileUtils.exists(context, path)) {
				checked = false;
				notifyState(State.ERROR, DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH);
			}
		}
    	
		if (checked && UriFileUtils.getAvailableBytes(downloadPath) == 0) {
			checked = false;
			notifyState(State.ERROR, DetailedState.ERROR_FILE_NO_DISK_SPACE);				
		}
        
        
        // Each failed check has already posted its ERROR code; FINISHED_ERROR then closes the task
        // without running TransferTask.run().
        if (checked) {
        	super.run();
        } else {
    		notifyState(State.FINISHED, DetailedState.FINISHED_ERROR);	
        }
    }
	
	@Override
	public void setOptionValues(BaseTask.Option option) {	
		super.setOptionValues(option);
		
		// Only download options copy these fields; a null download path here leaves run() to use
		// the default unless the constructor gave one.
		if (option instanceof DownloadOption) {
			downloadPath = ((DownloadOption) option).getDownloadPath();
			useRemoteModifiedTime = ((DownloadOption) option).isUseRemoteModifiedTime();
			renameOnConflict = ((DownloadOption) option).isRenameOnConflict();
			queryFirst = ((DownloadOption) option).isQueryFirst();
		}			
	}

	// Keeps a remote file name below the download path: drops root, "." and ".." segments.
	private static String toRelativePath(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("/")) {
			if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		// A name with nothing left, such as "/" or "../..", becomes "_"; "/../etc/x" gives
		// "etc/x".
		return sb.length() > 0 ? sb.toString() : "_";
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
