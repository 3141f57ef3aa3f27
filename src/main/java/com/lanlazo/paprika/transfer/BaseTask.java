/*
 * Runs background tasks on a worker thread and reports their progress back through an Android
 * Handler. start() builds the API client and a MessageHandler bound to the calling thread's
 * looper, and it starts a worker running the subclass's run() only when the static API key is set.
 * dispatchState(), trackEvent() and reportError() post Object[] messages, and MessageHandler
 * unpacks them on that thread. The static key and server URL are shared by every task and read at
 * construction and at start, so they must be set first. A shared AtomicBoolean lets cancel() end
 * the runWithRetry() and waitSeconds() loops.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanlazo.paprika.transfer.server.ApiClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask implements Runnable {

	public interface ProgressCallback {
	}

	private static StateCallback stateCallback;
	private static ProgressCallback progressCallback;

	private static String apiKey = null;
	/**
	 * Default read by the constructor; setOptionValues() can still override it for a single task.
	 */
	private static String apiServerUrl = "http://127.0.0.1:8086";

	/**
	 * Shared with the worker thread: start() clears it, cancel() sets it, and the retry and wait
	 * loops poll it.
	 */
	protected AtomicBoolean cancelled = new AtomicBoolean();
	protected URL serverUrl;
	protected ApiClient server;

	private Thread worker;
	private OnTaskListener taskListener;
	private Handler handler;
	protected Context context;

	BaseTask(Context context) {		
		this.context = context;
		setServerUrl(apiServerUrl);
	}
	
	/**
	 * A malformed URL is only printed, and serverUrl keeps its previous value, which is null when
	 * this is called from the constructor.
	 */
	private void setServerUrl(String url) {
		try {
			serverUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}		
	}

	public static void setApiKey(String key) {
		BaseTask.apiKey = key;
	}

	/**
	 * Read when a task is built, so it must be set before.
	 */
	public static void setApiServerUrl(String url) {
		BaseTask.apiServerUrl = url;
	}
	
	public class State {
		public static final int UNKNOWN = 0x0000;
		public static final int FINISHED = 0x0001;
		public static final int ERROR = 0x0002;
	}
	
	/**
	 * Codes pack the State into the high byte: FINISHED_SUCCESS is (1 << 8) + 1 = 257,
	 * FINISHED_CANCEL 258, FINISHED_ERROR 259, and the ERROR_ codes start at (2 << 8) + 1 = 513,
	 * so code >> 8 gives back the State.
	 */
	public class DetailedState {
		public static final int UNKNOWN = 0x0000;

		public static final int FINISHED_SUCCESS = (State.FINISHED << 8) + 1;
		public static final int FINISHED_CANCEL = FINISHED_SUCCESS + 1;
		public static final int FINISHED_ERROR = FINISHED_SUCCESS + 2;

		public static final int ERROR_WRONG_API_KEY = (State.ERROR << 8) + 1;
		public static final int ERROR_SERVER_WRONG_PROTOCOL = (State.ERROR << 8) + 2;
		public static final int ERROR_SERVER_NETWORK = (State.ERROR << 8) + 3;
	}
	
	public static interface OnTaskListener {

		public void onNotify(int state, int detailedState,
				Object data);
	}
	
	@SuppressWarnings("unused")
	public void setAuthTokenValue(AuthTokenValue tokenValue) {
	}
	
	public void setOnTaskListener(OnTaskListener listener) {
		taskListener = listener;
	}
	
	public interface Option {
		String getApiServer();
	}
	public void setOptionValues(Option option) {
		if (option.getApiServer() != null) {
			setServerUrl(option.getApiServer());
		}
	}
	
	/**
	 * Also maps the bare State values 1 and 2, which cannot clash with the packed codes; any other
	 * value gives null.
	 */
	public String getDetailedStateName(int detailedState) {
		String str = null;
		switch (detailedState) {
		case DetailedState.UNKNOWN:
			str = "UNKNOWN";
			break;
		case State.FINISHED:
			str = "FINISHED";
			break;
		case State.ERROR:
			str = "ERROR";
			break;
		case DetailedState.FINISHED_SUCCESS:
			str = "FINISHED_SUCCESS";
			break;
		case DetailedState.FINISHED_CANCEL:
			str = "FINISHED_CANCEL";
			break;
		case DetailedState.FINISHED_ERROR:
			str = "FINISHED_ERROR";
			break;
		case DetailedState.ERROR_WRONG_API_KEY:
			str = "ERROR_WRONG_API_KEY";
			break;
		case DetailedState.ERROR_SERVER_WRONG_PROTOCOL:
			str = "ERROR_SERVER_WRONG_PROTOCOL";
			break;
		case DetailedState.ERROR_SERVER_NETWORK:
			str = "ERROR_SERVER_NETWORK";
			break;
		}
		return str;
	}
	private int lastState;
	private Object lastData;

	protected final void notifyState(int state, int detailedState) {
		dispatchState(state, detailedState, null);
	}
	
	/**
	 * Needs the handler created by start(). Message 1 carries state, detailed state and data to
	 * the listener on the handler's thread, and an ERROR state also triggers reportError().
	 */
	protected void dispatchState(int state, int detailedState,
			Object data) {
		if (detailedState != lastState || data != lastData) {
			lastState = detailedState;
			lastData = data;
		}
		
		handler.obtainMessage(1, new Object[] { state, detailedState, data })
				.sendToTarget();

		reportError(state, detailedState);
	}

	/**
	 * Copies the static API key into the client at this moment, so a later setApiKey() does not
	 * reach a client that is already set.
	 */
	protected void setServer(ApiClient server) {
		this.server = server;
		server.apiKey = apiKey;
	}
	
	protected final void trackEvent(String category, String action, String label) {
		trackEventWithValue(category, action, label, 0);		
	}

	/**
	 * Posted as message 2 with the value boxed as a Long, which MessageHandler casts back.
	 */
	protected final void trackEventWithValue(String category, String action, String label, long value) {
		handler.obtainMessage(2, new Object[] { category, action, label, value }).sendToTarget();		
	}
	
	protected final void logFlurryEvent(String action, Map<String, Object> params) {
		handler.obtainMessage(3, new Object[] { action, params }).sendToTarget();
	}

	/**
	 * errorCode holds a detailed state code; the default 532 equals (State.ERROR << 8) + 20, the
	 * code DownloadTask names ERROR_NO_EXIST_KEY.
	 */
	protected final class TaskException extends Exception {
		int errorCode;

		TaskException() {
			errorCode = 532;
		}

		TaskException(int errorCode, String detailMessage) {
			super(detailMessage);
			this.errorCode = errorCode;
		}
	}

	/**
	 * A TaskException is rethrown at once. Other exceptions get a 3-second wait and another try,
	 * so the sequence is fail, wait, fail, wait, fail, throw. A cancel during a wait ends the loop
	 * quietly, while a failure seen after a cancel is rethrown.
	 */
	protected final void runWithRetry(Callable task) throws Exception {
		int count = 0;
		while (!cancelled.get()) {
			try {
				task.call();
				break;
			} catch (TaskException e) {
				throw sneakyThrow(e);
			} catch (Exception e) {
				if (cancelled.get() || ++count >= 3) {
					throw sneakyThrow(e);
				}
				waitSeconds(3);
			}
		}
	}

	/**
	 * Needs a worker created by start(); clearing the reference lets a later start() make a new
	 * thread.
	 */
	public void await() {
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		worker = null;
	}

	/**
	 * Only ERROR states are reported: message 2 carries the task name, "task_error" and the
	 * lower-cased code name, and message 3 carries that name under "error".
	 */
	protected void reportError(int state, int detailedState) {		
		if (state == BaseTask.State.ERROR) {
			String action = getTaskName();
			String label = getDetailedStateName(detailedState).toLowerCase();
			trackEvent(action, "task_error", label);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("error", getDetailedStateName(detailedState).toLowerCase());
			logFlurryEvent(action, params);
		}
	}
	
	/**
	 * When an API client exists, a separate thread also runs a BaseTaskRunnable for this task.
	 */
	public void cancel() {
		cancelled.set(true);
		
		if (server != null) {						
			new Thread(new BaseTaskRunnable(BaseTask.this)).start();
		}
	}
	
	protected abstract String getTaskName();

	/**
	 * Checks the flag before each one-second sleep, so a cancel cuts the wait short within about a
	 * second; an interrupt is printed and the loop goes on.
	 */
	protected final void waitSeconds(int sec) {
		for (int i = 0; i < sec && !cancelled.get(); i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread
	 * calling start(), and listener callbacks run there, not on the worker; that thread must have
	 * a Looper.
	 */
	static final class MessageHandler extends Handler {
		private OnTaskListener listener;
		private StateCallback callback;

		MessageHandler(OnTaskListener listener, StateCallback callback) {
			this.listener = listener;
			this.callback = callback;
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Unpacks the array from dispatchState() in its order: state, detailed state, data.
			case 1:
				if (listener != null) {
					Object obj[] = (Object[]) msg.obj;
					if (obj.length >= 3) {
						int state = (Integer) obj[0];
						int detailedState = (Integer) obj[1];
						Object data = obj[2];

						listener.onNotify(state, detailedState, data);
					}
				}
				break;
			case 2:
				if (callback != null) {
					Object obj[] = (Object[]) msg.obj;
					if (obj.length >= 4) {										
						long value = (Long) obj[3];						
					}
				}
				break;
			case 3:
				if (progressCallback != null) {
					Object obj = msg.obj;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A second start() while the worker is alive only reports FINISHED_ERROR. Otherwise the
	 * current listener is captured into a new handler, so setOnTaskListener() must come first.
	 * Without an API key no thread starts, and ERROR_WRONG_API_KEY is followed by FINISHED_ERROR.
	 */
	public void start() {
		if (worker != null && worker.isAlive()) {
			dispatchState(BaseTask.State.FINISHED,
					BaseTask.DetailedState.FINISHED_ERROR, null);
		} else {
			if (server == null) {
				setServer(new ApiClient());
			}
			
			handler = new MessageHandler(taskListener, stateCallback);
			
			cancelled.set(false);

			if (apiKey != null) {
				worker = new Thread(BaseTask.this);
				worker.start();
			} else {
				dispatchState(BaseTask.State.ERROR,
						BaseTask.DetailedState.ERROR_WRONG_API_KEY, null);
				dispatchState(BaseTask.State.FINISHED,
						BaseTask.DetailedState.FINISHED_ERROR, null);					
			}
		}
	}

	protected final Context getContext() {
		return context;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public interface StateCallback {

	}	
}
