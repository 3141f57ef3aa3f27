/*
 * Runs one send or receive transfer against the server. Each state update posts the key, a state,
 * the local file list when sending, and any blacklist to baseUrl plus "send" or "recv". From the
 * reply it stores the remote file list, transfer mode, state, retry flag, and possibly a new key
 * and peer device id. The constructor picks the direction, and baseUrl must be set before the
 * first update. A key returned by the server replaces the old one, so later updates use it. The
 * file list is rebuilt on every update, with "{SERVER_IP}" in each url replaced by the host and
 * port of baseUrl.
 */
package com.lanlazo.paprika.transfer.server;

import com.lanlazo.paprika.transfer.local.LocalNetworkInfo;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransferSession extends ApiClient {
	/**
	 * Int constants for the transfer mode; values returns a copy so callers cannot change VALUES.
	 */
	public static final class TransferMode {
		public static final int DEFAULT = 1;
		public static final int ACTIVE = 2;
		public static final int PASSIVE = 3;
		public static final int LOCAL_SERVER = 4;
		private static final int[] VALUES = new int[]{DEFAULT, ACTIVE, PASSIVE, LOCAL_SERVER};

		public static int[] values() {
			return VALUES.clone();
		}

		protected TransferMode() { }
	}

	private String direction;
	private String key;
	public URL baseUrl;

	/**
	 * Raw set whose entries are cast to String when sent, so only Strings may be added.
	 */
	public Set blackList = new HashSet();

	// files and state are set from the transfer request response
	protected RemoteFile[] files;
	protected FileItem[] items;
	protected String state;

	public boolean noRetry;
	/**
	 * Stays DEFAULT until a reply lists at least one file.
	 */
	public int mode = TransferMode.DEFAULT;
	private String peerDeviceId;

	private RemoteFile[] parseFiles(JSONArray jarr) throws JSONException {
		RemoteFile[] rv = new RemoteFile[jarr.length()];

		JSONObject jfile;

		for (int i = 0; i < jarr.length(); ++i) {
			jfile = (JSONObject)jarr.get(i);

			rv[i] = new RemoteFile(jfile.getString("name")
					, jfile.getString("url").replace("{SERVER_IP}", (baseUrl.getPort() == -1) ? baseUrl.getHost() : baseUrl.getHost() + ":" + baseUrl.getPort())
					, jfile.optLong("size", -1), jfile.optLong("sent", -1), jfile.optLong("time", 0));
		}

		return rv;
	}

	public TransferSession(String key) {
		this.key = key;
		this.direction = "recv";
	}

	public TransferSession(String key, FileItem[] items) {
		this.key = key;
		this.direction = "send";
		this.items = items;
	}

	public final RemoteFile getFile(int index) {
		if (this.files != null) return this.files[index];
		return null;
	}

	/**
	 * Passes null network info, which request skips.
	 */
	public final void updateState(String stateString) {
		updateStateWithNetworkInfo(stateString, null);
	}

	/**
	 * Any failure, including IOException and JSONException, is rethrown unchanged through rethrow,
	 * so callers get it without a throws clause.
	 */
	public final void updateStateWithNetworkInfo(String stateString, LocalNetworkInfo networkInfo) {
		JSONObject rv, jfile;
		JSONArray arr;

		try {
			JSONObject jrequest = new JSONObject();
			jrequest.put("key", key);
			// A null state is sent as "transfer".
			jrequest.put("state", (stateString == null ? "transfer" : stateString));
			if (this.items != null) {
				arr = new JSONArray();
				for (FileItem file : this.items) {
					jfile = new JSONObject();
					jfile.put("name", file.name);
					jfile.put("size", file.size);
					jfile.put("time", file.time);
					arr.put(jfile);
				}
				jrequest.put("file", arr);
			}

			if(blackList.size() > 0){
				arr = new JSONArray();
				for(Object item : blackList){
					arr.put((String)item);
				}
				jrequest.put("black_list", arr);
			}

			// The direction is resolved as a relative URL: a base ending in "/api/" gives
			// ".../api/send", while without the trailing slash the last path segment is replaced.
			rv = request(new URL(baseUrl, this.direction), jrequest, networkInfo);

			// Cleared only after a successful request, so a reply without "file" leaves the count
			// at 0, while a failed request keeps the previous list.
			this.files = null;
			if (!rv.isNull("file")) {
				arr = rv.getJSONArray("file");

				this.files = parseFiles(arr);
				if (arr.length() > 0) {
					// The passive flag picks PASSIVE or ACTIVE, but a placeholder in the first
					// file's url overrides this with LOCAL_SERVER. It is checked on the raw JSON
					// because the parsed urls have already had it replaced.
					if (rv.optBoolean("passive", false)) {
						this.mode = TransferMode.PASSIVE;
					} else {
						this.mode = TransferMode.ACTIVE;
					}

					jfile = (JSONObject)arr.get(0);
					String url = jfile.optString("url", "");
					if (url.contains("{SERVER_IP}")) {
						this.mode = TransferMode.LOCAL_SERVER;
					}
				}
			}

			// A missing "state" gives null, and a missing "no_retry" gives false.
			this.state = rv.optString("state", null);
			this.noRetry = rv.optBoolean("no_retry", false);
			if (rv.has("key")) this.key = rv.getString("key");
			if (rv.has("peer_device_id")) this.peerDeviceId = rv.getString("peer_device_id");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void setItems(FileItem[] items) {
		this.items = items;
	}

	public final int getFileCount() {
		return this.files == null ? 0 : this.files.length;
	}

	public final String getState() {
		return this.state;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased, so the
		// original checked exception is thrown as is; the return type only lets callers write
		// "throw rethrow(e)".
		throw (T) thrown;
	}

	public static class FileItem {
		public final String name;
		public final long size;
		public final long time;

		public FileItem(String name, long size, long time) {
			this.name = name;
			this.size = size;
			this.time = time;
		}
	}

	public static final class RemoteFile extends FileItem {
		public final String url;
		public final long sentBytes;


		/**
		 * Two RemoteFiles are equal only when url, name, size, sentBytes and time all match.
		 */
		@Override
		public final boolean equals(Object o) {
			boolean rv = true;
			if (!(o instanceof RemoteFile)) {
				rv = false;
				return rv;
			}

			rv = rv && url.equals(((RemoteFile)o).url);
			rv = rv && name.equals(((RemoteFile)o).name);
			rv = rv && (size == ((RemoteFile)o).size);
			rv = rv && (sentBytes == ((RemoteFile)o).sentBytes);
			rv = rv && (time == ((RemoteFile)o).time);

			return rv;
		}
		public RemoteFile(String name, String url, long size, long sentBytes, long time) {
			super(name, size, time);
			this.url = url;
			this.sentBytes = sentBytes;
		}
	}
}
