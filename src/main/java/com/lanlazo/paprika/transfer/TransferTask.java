/*
 * Runs one file transfer session and reports its progress as state codes. The flow is: wait for a
 * network connection, have the subclass obtain a key, open a TransferSession with it, then poll
 * the session state until it stops saying "transfer". While the state is "transfer", each file in
 * the files array is fetched from the session's remote file at the same index, with short retries.
 * The files array, lastFileIndex, serverSession and the cancelled flag are shared across polling
 * passes. Counts, sizes, speed, mode and network type are then passed to the analytics calls in
 * reportError.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.local.LocalNetworkInfo;
import com.lanlazo.paprika.transfer.protocol.HttpServerTransfer;
import com.lanlazo.paprika.transfer.protocol.OkHttpTransfer;
import com.lanlazo.paprika.transfer.protocol.TransferProtocol;
import com.lanlazo.paprika.transfer.server.TransferSession;
import com.lanlazo.paprika.transfer.util.UriFileUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpException;
import org.json.JSONException;

abstract public class TransferTask extends AuthBaseTask {
	/**
	 * Set by waitForNetwork from the connectivity check; starts true, but the first loop pass
	 * always re-checks it.
	 */
	private AtomicBoolean networkConnected = new AtomicBoolean(true);

	public class State extends AuthBaseTask.State
	{
		public static final int TRANSFERRING = 100;
	}
	
	/**
	 * Codes in the 2570s mark preparation steps, the 25600s mark transfer progress, and 522/523
	 * mark per-file transfer errors.
	 */
	public class DetailedState extends AuthBaseTask.DetailedState
	{
		public static final int PREPARING_REQUEST_KEY = 2570;
		public static final int PREPARING_UPDATED_KEY = 2571;
		public static final int PREPARING_REQUEST_MODE = 2572;
		public static final int PREPARING_UPDATED_MODE = 2573;
		public static final int PREPARING_UPDATED_FILE_LIST = 2574;
		public static final int PREPARING_WAIT_NETWORK = 2575;

		public static final int TRANSFERRING_PASSIVE = 25602;
		public static final int TRANSFERRING_ACTIVE = 25601;
		public static final int TRANSFERRING_SERVER = 25603;
		public static final int TRANSFERRING_START_NEW_FILE = 25604;
		public static final int TRANSFERRING_END_FILE = 25605;
		public static final int TRANSFERRING_RESUME = 25606;
		public static final int TRANSFERRING_PAUSE = 25607;

		public static final int ERROR_FILE_NETWORK = 522;
		public static final int ERROR_FILE_WRONG_PROTOCOL = 523;
	}


	
	/**
	 * Progress of one file; a transferSize below zero means not started, and a totalSize of -1
	 * means the size is unknown.
	 */
	public class FileState {
	    private Uri file;
	    private String pathName;
	    private long transferSize;
	    private long totalSize;
	    private Uri tempFile;

        FileState(Uri file, String pathName, long transferSize, long totalSize) {
			assign(file, pathName, transferSize, totalSize);
	    }
	    
	    private synchronized void assign(Uri file, String pathName, long transferSize, long totalSize) {
	    	this.file = file;
	    	this.pathName = pathName;
	    	this.transferSize = transferSize;
	    	this.totalSize = totalSize;
			// The temp Uri is the target Uri with a fixed suffix appended, and progress callbacks
			// may report either of the two.
			tempFile = Uri.parse(file.toString() + ".sendanywhere");
	    }
	    
	    final synchronized void setTransferSize(long transferSize) {
			this.transferSize = transferSize;
	    }
		
		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}
	    
	    public Uri getFile() { return file; }
	    public String getPathName() { return pathName; }
	    public Uri getTempFile() { return tempFile; }
	    public long getTotalSize() { return totalSize; }
	    /**
	     * Negative values mean not started, so they read as 0 here, while isStarted still tells
	     * the two cases apart.
	     */
	    public synchronized long getTransferSize() { return transferSize >= 0 ? transferSize : 0; }
	    /**
	     * With an unknown total (-1) a file never counts as complete, even after all its bytes
	     * have arrived.
	     */
	    public synchronized boolean isComplete() { return totalSize != -1 && transferSize == totalSize; }
	    public synchronized boolean isStarted() { return transferSize >= 0; }
	    
	}
	
	private long elapsedMillis = 0;
	private String networkType;
	/**
	 * Index of the last file whose transfer was started; -1 means none yet, and it persists across
	 * polling passes so later passes resume rather than restart.
	 */
	private int lastFileIndex = -1;
	
	protected TransferSession serverSession;
	protected TransferProtocol protocol;
	protected FileState[] files;
	protected String transferServerUrl;
	protected String key;

	public TransferTask(Context context) {
		super(context);
	}
	
	@Override
	public String getDetailedStateName(int detailedState) {
		switch (detailedState) {
			case DetailedState.PREPARING_REQUEST_KEY: return "PREPARING_REQUEST_KEY";
			case DetailedState.PREPARING_UPDATED_KEY: return "PREPARING_UPDATED_KEY";
			case DetailedState.PREPARING_REQUEST_MODE: return "PREPARING_REQUEST_MODE";
			case DetailedState.PREPARING_UPDATED_MODE: return "PREPARING_UPDATED_MODE";
			case DetailedState.PREPARING_UPDATED_FILE_LIST: return "PREPARING_UPDATED_FILE_LIST";
			case DetailedState.PREPARING_WAIT_NETWORK: return "PREPARING_WAIT_NETWORK";
			
			case DetailedState.TRANSFERRING_PASSIVE: return "TRANSFERRING_PASSIVE";
			case DetailedState.TRANSFERRING_ACTIVE: return "TRANSFERRING_ACTIVE";
			case DetailedState.TRANSFERRING_SERVER: return "TRANSFERRING_SERVER";
			case DetailedState.TRANSFERRING_START_NEW_FILE: return "TRANSFERRING_START_NEW_FILE";
			case DetailedState.TRANSFERRING_END_FILE: return "TRANSFERRING_END_FILE";
			case DetailedState.TRANSFERRING_PAUSE: return "TRANSFERRING_PAUSE";
			case DetailedState.TRANSFERRING_RESUME: return "TRANSFERRING_RESUME";
			
			case DetailedState.ERROR_FILE_NETWORK: return "ERROR_FILE_NETWORK";
			case DetailedState.ERROR_FILE_WRONG_PROTOCOL: return "ERROR_FILE_WRONG_PROTOCOL";
			case State.TRANSFERRING: return "TRANSFERRING";
			
			default: return super.getDetailedStateName(detailedState);
		}
	}
	
	/**
	 * Preparation is only the subclass's key request; subclasses fill key and may fill files and
	 * transferServerUrl.
	 */
	@Override
	final protected void prepareTask() throws TaskException, IOException, JSONException {
		requestKey();
	}
	
	@Override
	final public void dispatchState(int state, int detailedState, Object data) {
		super.dispatchState(state, detailedState, data);
	}
	
	/**
	 * After the base cancel, follow-up work runs on a new thread through TransferTaskRunnable, so
	 * this call returns without waiting for it.
	 */
	@Override
	public void cancel() {
		super.cancel();
		new Thread(new TransferTaskRunnable(this)).start();
	}
	
	@Override
	final protected void performTask() throws TaskException {
		waitForNetwork();
		notifyState(State.PREPARING, DetailedState.PREPARING_REQUEST_KEY);
		super.performTask();
		// The session is created only after super.performTask returns, so if that throws, run sees
		// a null session and skips polling.
		serverSession = createServerSession(key);
		// The session gets its own AuthTokenValue built from the device id and password already
		// held by this task.
		serverSession.authToken = new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword());
		// A malformed server URL is only logged, and the session keeps whatever baseUrl it had by
		// default.
		if (transferServerUrl != null) {
			try {
				serverSession.baseUrl = new URL(transferServerUrl);
			} catch (MalformedURLException e) {
				Log.e(serverSession.getClass().getName(), "Wrong url: " + transferServerUrl);
			}
		}
		dispatchState(State.PREPARING, DetailedState.PREPARING_UPDATED_KEY, key);
	}
	
	protected abstract void requestKey() throws TaskException, IOException, JSONException;
	
	/**
	 * Returns false when files is null and true for an empty array; it locks on the array while
	 * reading each file's state.
	 */
	final protected boolean allFilesComplete() {
		if (files != null) {
			synchronized (files) {
				for (FileState f: files) {
					if (!f.isComplete()) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The state string is "complete" when every file is done and "transfer" otherwise; returning
	 * true means the file list changed and must be dispatched.
	 */
	abstract protected boolean processState(String state, LocalNetworkInfo info) throws TaskException, IOException, JSONException;
	
	protected TransferSession createServerSession(String key) {
		return new TransferSession(key);
	}
	
	/**
	 * Must write the bytes of one remote file into the local file and report progress through the
	 * protocol listener.
	 */
	abstract protected void transferFile(URL url, FileState file) throws IOException, HttpException, TaskException;
	
	/**
	 * Called after each successful transferFileWithRetry, with the remote file's time value from
	 * the session.
	 */
	abstract protected void onFileTransferred(Uri file, long time);
	
	// Retries a download on connection failures, timeouts and HTTP 404 for a short while;
	// if it keeps failing, the host is remembered as failed and the error is passed on.
	private void transferFileWithRetry(String url, FileState file) throws IOException, HttpException, TaskException {
		// The retry window is measured from this first attempt, not from each failure.
		long startTime = System.currentTimeMillis();
		int attempt = 1;
		while (attempt < 20 && !cancelled.get()) {
			// Progress before this attempt is saved so a failed attempt can reset the count to it.
			long transferSize = file.getTransferSize();
			try {
				transferFile(new URL(url), file);
				// a file of unknown size can't be checked
				if (file.getTotalSize() != -1L && UriFileUtils.getLength(context, file.getFile()) != file.getTotalSize()) {
					throw new IOException(String.format("Transfer not completed %s/%s",
							file.getTransferSize(), file.getTotalSize()));
				}
			} catch (Exception e) {
				// Only connection failures, timeouts and HTTP 404 are retried; any other exception
				// is rethrown at once without blacklisting.
				if (e instanceof ConnectException || e instanceof SocketTimeoutException
						|| e instanceof TransferProtocol.HttpStatusException
						&& ((TransferProtocol.HttpStatusException) e).statusCode == 404) {
					// Puts back the pre-attempt byte count that the listener may have moved during
					// the failed attempt; a value of 0 or less is left alone.
					if (transferSize > 0L) {
						file.setTransferSize(transferSize);
					}
					if (!cancelled.get() && System.currentTimeMillis() - startTime < 10000L) {
						// The first four retries wait 200 ms and later ones wait one second, all
						// within the 10-second window.
						if (attempt < 5) {
							try {
								Thread.sleep(200L);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						} else {
							waitSeconds(1);
						}
						attempt++;
						continue;
					}
					URL failedUrl = new URL(url);
					int port = failedUrl.getPort();
					int hostPort = port < 0 ? failedUrl.getDefaultPort() : port;
					serverSession.blackList.add(failedUrl.getHost() + ":" + hostPort);
				}
				throw e;
			}
			// Ends the loop after a successful attempt; cancellation also ends it, but without
			// throwing.
			break;
		}
	}
	
	/**
	 * Maps protocol progress callbacks onto FileState objects and throttles the TRANSFERRING
	 * dispatches; stateCode says which mode is transferring.
	 */
	protected final class FileProgressListener implements TransferProtocol.TransferProgressListener {
		private Uri lastUri;
		private FileState currentFile;
		private long lastBytes = 0;
		private long lastTime = 0;
		private int stateCode;
		
		public FileProgressListener(int stateCode) {
			this.stateCode = stateCode;
		}

		@Override
		public final void onProgress(Uri file, long transferSize, long totalSize) {
			// The file lookup runs only when the callback's Uri changes, and it resets the
			// throttling counters for the new file.
			if (lastUri != file) {
				lastUri = file;
				currentFile = null;
				lastBytes = 0;
				lastTime = 0;
				for (int i = 0, end = files.length; i < end; i++) {
					if (file == files[i].getTempFile() || file == files[i].getFile()) {
						currentFile = files[i];
						// A total size reported by the protocol is adopted only when the file's
						// size was unknown.
						if (currentFile.getTotalSize() < 0 && totalSize >=0)
						currentFile.setTotalSize(totalSize);
						break;
					}
				}
			}
			
			currentFile.setTransferSize(transferSize);
			
			long t = System.currentTimeMillis();
			// Dispatches when a tenth of the file has passed since the last dispatch or 50 ms have
			// gone by; for a 1,000,000-byte file, reaching 150,000 bytes from 0 gives 1,500,000 >
			// 1,000,000. With an unknown size (-1) every callback dispatches.
			if ((transferSize - lastBytes) * 10 > currentFile.getTotalSize() || t - lastTime > 50) {
				dispatchState(State.TRANSFERRING, stateCode, currentFile);
				lastBytes = transferSize;
				lastTime = t;
			}
		}
	}
	
	/**
	 * Waits up to 1800 one-second steps (about 30 minutes) for an active network, and returns
	 * early on cancel or interrupt.
	 */
	private void waitForNetwork() {
		final int checkInterval = 1;
		final int retryInterval = 10;
		final int maxWait = 30 * 60;
		
		for (int wait = 0; wait < maxWait; wait++) {
			// Connectivity is queried only every tenth step, so a returning network can take up to
			// 10 seconds to notice.
			if (wait % retryInterval == 0) {
				ConnectivityManager mgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mgr != null ? mgr.getActiveNetworkInfo() : null;
				if (netInfo != null) {
					networkConnected.set(true);
				} else {
					networkConnected.set(false);
				}
			}
			if (cancelled.get() || networkConnected.get()) break;
			
			// The waiting state is sent once, only when the first check finds no network.
			if (wait == 0) notifyState(State.PREPARING, DetailedState.PREPARING_WAIT_NETWORK);
			try {
				Thread.sleep(checkInterval * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	@Override
	protected void reportError(int state, int detailedState) {
		// The task name is the analytics category for each event sent here.
		String category = getTaskName();
		Map<String, Object> flurryParams = new HashMap<String, Object>();
		if (state == State.ERROR) {
			trackEvent(category, "task_error", this.getDetailedStateName(detailedState).toLowerCase());
			flurryParams.put("error", this.getDetailedStateName(detailedState).toLowerCase());
			logFlurryEvent(category, flurryParams);
		}
		else if (state == State.FINISHED) {
			// The action stays "transfer_success" for an unlisted detailed state, but then no
			// "result" parameter is added.
			String action = "transfer_success";
			switch (detailedState) {
				case DetailedState.FINISHED_SUCCESS:
					action = "transfer_success";
					flurryParams.put("result", "success");
					break;
				case DetailedState.FINISHED_CANCEL:
					action = "transfer_cancel";
					flurryParams.put("result", "cancel");
					break;
				case DetailedState.FINISHED_ERROR:
					action = "transfer_fail";
					flurryParams.put("result", "fail");
					break;
				default:
					break;
			}

			if (this.files != null) {
				trackEventWithValue(category, action, "transfer_file_number", this.files.length);
				flurryParams.put("number", Integer.toString(this.files.length));
				Map<String, Integer> types = new HashMap<String, Integer>();
				long size = 0;
				for (FileState f: this.files) {
					size += f.getTotalSize();
					// Files with no dot, or only a leading dot, are counted under an empty type;
					// "photo.JPG" counts as "jpg".
					String type = "";
					int dot = f.getPathName().lastIndexOf('.');
					if (dot > 0) {
						type = f.getPathName().substring(dot +1).toLowerCase(Locale.getDefault());
					}
					if (types.containsKey(type))
						types.put(type, types.get(type) +1);
					else
						types.put(type, 1);
				}

				trackEventWithValue(category, action, "transfer_file_size", size);
				flurryParams.put("size", Long.toString(size));

				// Builds "type:count" pairs joined by commas, such as "jpg:2,png:1", in HashMap
				// order.
				String typeCounts = "";
				for (Map.Entry<String, Integer> item: types.entrySet()) {
					trackEventWithValue(category, action, "transfer_file_type_" + item.getKey(), item.getValue());

					if (!typeCounts.isEmpty()) typeCounts += ",";
					typeCounts += item.getKey();
					typeCounts += ":";
					typeCounts += item.getValue();
				}
				flurryParams.put("type", typeCounts);

				// Speed is bytes per second over the whole polling time: 5,000,000 bytes in 2,000
				// ms gives 2,500,000.
				if (elapsedMillis > 0) {
					size = 0;
					for (FileState f: this.files)
						size += f.getTransferSize();
					size *= 1000;
					size /= elapsedMillis;
					trackEventWithValue(category, action, "transfer_file_speed", size);
					flurryParams.put("speed", Long.toString(size));
				}
			}
			
			// Mode values other than the three listed add no mode event or parameter.
			if (serverSession != null) {
				switch (serverSession.mode) {
				case TransferSession.TransferMode.ACTIVE:
					trackEvent(category, action, "transfer_mode_active");
					flurryParams.put("mode", "active");
					break;
				case TransferSession.TransferMode.PASSIVE:
					trackEvent(category, action, "transfer_mode_passive");
					flurryParams.put("mode", "passive");
					break;
				case TransferSession.TransferMode.LOCAL_SERVER:
					trackEvent(category, action, "transfer_mode_server");
					flurryParams.put("mode", "server");
					break;
				}
			}
			
			if (this.networkType != null) {
				trackEvent(category, action, "transfer_network_" + this.networkType);
				flurryParams.put("network", this.networkType);
			}
			
			// The collected parameter map is sent to logFlurryEvent only when a transfer server
			// URL was set.
			if (this.transferServerUrl != null) {
				logFlurryEvent(category, flurryParams);
			}
		}
	}
	
	@Override
	public void run() {
		// Cleared so that a failed performTask leaves no session from an earlier run, which skips
		// the polling loop.
		serverSession = null;
		try {
			performTask();
		} catch (TaskException e) {
			if (cancelled.get()) {
				notifyState(State.FINISHED, DetailedState.FINISHED_CANCEL);
			} else {
				notifyState(State.ERROR, e.errorCode);
				notifyState(State.FINISHED, DetailedState.FINISHED_ERROR);
			}
		}
		
		if (serverSession != null) {
			long pollStart = System.currentTimeMillis();
			int retry = 1;
			while (!cancelled.get()) {
				try {
					// Each polling pass first blocks until a network is available.
					waitForNetwork();
					String state = null;
					try {
						LocalNetworkInfo network = LocalNetworkInfo.fromContext(getContext());

						// The latest network type is kept for reportError.
						networkType = network.networkType;
						notifyState(State.PREPARING, DetailedState.PREPARING_REQUEST_MODE);
						boolean updated = allFilesComplete() ? processState("complete", network) : processState("transfer", network);
						notifyState(State.PREPARING, DetailedState.PREPARING_UPDATED_MODE);

						if (updated) {
							dispatchState(State.PREPARING, DetailedState.PREPARING_UPDATED_FILE_LIST, files);
						}
					} catch (IOException e) {
						throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
					} catch (JSONException e) {
						throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
					} catch (TaskException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
						// Unexpected exceptions become a TaskException with code 0, so they go
						// through the same retry path.
						throw new TaskException(0, e.getMessage());
					}
					state = serverSession.getState();
					// Files are fetched only when the session state is "transfer".
					if (!"complete".equals(state) && state != null && state.equals("transfer")) {
						if (files != null) {
							int i, end;
							int mode = serverSession.mode;
							
							// Passive mode uses HttpServerTransfer, and the other modes use
							// OkHttpTransfer; any mode other than passive or active is reported as
							// TRANSFERRING_SERVER.
							if (mode == TransferSession.TransferMode.PASSIVE) {
								protocol = new HttpServerTransfer();
							} else {
								protocol = new OkHttpTransfer();
							}
							protocol.setListener(new FileProgressListener(mode == TransferSession.TransferMode.PASSIVE ? DetailedState.TRANSFERRING_PASSIVE : mode == TransferSession.TransferMode.ACTIVE ? DetailedState.TRANSFERRING_ACTIVE : DetailedState.TRANSFERRING_SERVER));
							
							FileState currentFile = null;
							boolean success = false;
							try {
								for (i = 0, end = files.length; i < end && !cancelled.get(); i++) {
									currentFile = files[i];
									// already transferred in an earlier pass
									if (currentFile.isComplete() && i <= lastFileIndex) {
										continue;
									}
									// A file past lastFileIndex is announced as new, and a file at
									// or below it is announced as resumed.
									dispatchState(State.TRANSFERRING, i > lastFileIndex ? DetailedState.TRANSFERRING_START_NEW_FILE : DetailedState.TRANSFERRING_RESUME, currentFile);
									lastFileIndex = i;
									
									// Local files and remote files are paired by array index, so
									// both lists must use the same order.
									TransferSession.RemoteFile rf = serverSession.getFile(i);
									transferFileWithRetry(rf.url, currentFile);
									onFileTransferred(currentFile.getFile(), rf.time);
									
									// A transfer that returns while the file is still incomplete
									// is reported as a pause.
									dispatchState(State.TRANSFERRING, currentFile.isComplete() ? DetailedState.TRANSFERRING_END_FILE : DetailedState.TRANSFERRING_PAUSE, currentFile);
									success = true;
								}
							} catch (IOException e) {
								throw new TaskException(DetailedState.ERROR_FILE_NETWORK, e.getMessage());
							} catch (HttpException e) {
								throw new TaskException(DetailedState.ERROR_FILE_WRONG_PROTOCOL, e.getMessage());
							} catch (TaskException e) {
								throw e;
							} catch (Exception e) {
								e.printStackTrace();
								throw new TaskException(0, e.getMessage());
							} finally {
								// PAUSE is sent only when no file finished in this pass, including
								// when every file was skipped; currentFile may then be null or the
								// last skipped file.
								if (!success)
									dispatchState(State.TRANSFERRING, DetailedState.TRANSFERRING_PAUSE, currentFile);
							}
						} else {
							// A "transfer" state with no file list is treated as a protocol error.
							throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, null);
						}
					}
					// If the server still says "transfer", polling starts over at once; the retry
					// count is kept.
					state = serverSession.getState();
					if (state != null && state.equals("transfer")) {
						continue;
					}
				} catch (TaskException e) {
					// On cancel, the server is told "cancel"; any failure of that call is ignored.
					if (cancelled.get()) {
						try {
							serverSession.updateState("cancel");
						} catch (Exception ex) {
						}
					} else if (retry < 10 && !serverSession.noRetry) {
						// Up to nine retries, three seconds apart, over the whole run, since retry
						// is never reset; a session with noRetry fails at once.
						waitSeconds(3);
						retry++;
						continue;
					} else {
						// Once retries are used up, the error code is reported and the server is
						// told "fail".
						notifyState(State.ERROR, e.errorCode);
						try {
							serverSession.updateState("fail");
						} catch (Exception ex) {
						}
					}
				}
				// Reached on every path that neither continues nor throws, which ends polling.
				break;
			}
			// The elapsed time includes network waits and retry pauses, and it feeds the speed in
			// reportError.
			elapsedMillis = System.currentTimeMillis() - pollStart;
			
			// Maps the final server state to the end codes that reportError reads: 257 success,
			// 258 cancel, 259 fail (also when no state came back).
			notifyFinalState(serverSession.getState());
		}
	}
	
	void notifyFinalState(final String state){
		// Cancellation is checked before the server state, so a cancelled task always ends as a
		// cancel.
		if (cancelled.get()) {
			notifyState(State.FINISHED, DetailedState.FINISHED_CANCEL);
		} else 
			
			if (state == null || state.equals("fail")) {
			notifyState(State.FINISHED, DetailedState.FINISHED_ERROR);
		} else if (state.equals("complete")) {
			notifyState(State.FINISHED, DetailedState.FINISHED_SUCCESS);
		} else if (state.equals("cancel")) {
			notifyState(State.FINISHED, DetailedState.FINISHED_CANCEL);
		} else {
			// Any state other than complete, cancel or fail, such as a "transfer" left by
			// cancellation, ends as an error.
			notifyState(State.FINISHED, DetailedState.FINISHED_ERROR);
		}
	}

}
