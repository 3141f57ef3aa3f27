/*
 * Uploads a list of items through a key-based transfer service. requestKey gives duplicate names
 * numbered suffixes, posts names, sizes and options to a create or update endpoint, and stores the
 * returned key, region, link and transfer server. createServerSession describes the same items.
 * processState refreshes the session and pairs server file i with uploadItems element i, so the
 * list order must not change once requested. After the base run, an async upload that was
 * cancelled or never reached "complete" has its key deleted.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.local.LocalNetworkInfo;
import com.lanlazo.paprika.transfer.server.TransferSession;
import com.lanlazo.paprika.transfer.util.UriFileUtils;

/**
 * Sends uploadItems to a server session. The async flag chooses the "upload" task name and
 * asyncTimeout; otherwise it uses "send" and syncTimeout.
 */
public class UploadTask extends TransferTask {
    /**
     * Pairs a URI with the name sent to the server. A null name falls back to the URI's last path
     * segment, and a null URI with a null name throws NullPointerException.
     */
    public static final class UploadItem {
        Uri uri; String name;
        public UploadItem(Uri uri, String name) {
            set(uri, name);
        }
        synchronized final void set(Uri uri, String name) { this.uri = uri; this.name = name != null ? name : uri.getLastPathSegment(); }
    }

    /**
     * Raw list that is cast to UploadItem at every use, so any other element type fails with
     * ClassCastException.
     */
    protected List uploadItems;
    private Boolean async;
    private boolean secure;

    /**
     * Timeouts in seconds: processState adds 60 and multiplies by 1000, so the 600 default allows
     * at most 660000 ms of polling. requestKey sends whichever timeout async selects.
     */
    private int syncTimeout = 600, asyncTimeout = 86400;
    private String region;
    private String link;
    private String launcherPackageName;
    private String launcherLinkUrl;
    private Integer expiresTime;

    public UploadTask(Context context, String key, List files, boolean async) {
        this(context, key, files, async, false);
    }

    /**
     * A null key makes requestKey create a new key. A non-null key updates that key.
     */
    public UploadTask(Context context, String key, List files, boolean async, boolean secure) {
        super(context); this.key = key; uploadItems = files; this.async = async; this.secure = secure;
    }
    public UploadTask(Context context, List files) {
        this(context, files, false);
    }

    public UploadTask(Context context, List files, boolean async) {
        this(context, null, files, async, false);
    }

   public UploadTask(Context context, List files, boolean async, boolean secure) {
        this(context, null, files, async, secure);
    }

    /**
     * Flattens files and directories into upload items and runs as a synchronous send without a
     * key.
     */
    public UploadTask(Context context, File[] files) {
        this(context, collectFiles(files));
    }

    /**
     * Each regular file becomes one item named by its path from the top-level argument. A
     * top-level file gets a null name, so UploadItem uses the URI's last segment. Example:
     * directory photos holding a.jpg and sub/b.jpg yields photos/a.jpg and photos/sub/b.jpg.
     */
    private static List collectFilesRecursive(File file, String parentPath) {
        List result = new ArrayList();

        if (file.isDirectory()) {
            // An empty directory gets an .empty marker file so it still produces an item. If
            // creation fails, the directory contributes nothing.
            if (file.listFiles().length == 0) {
                try {
                    new File(file, ".empty").createNewFile();
                    file.listFiles();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            for (File child : file.listFiles()) {
                result.addAll(collectFilesRecursive(child, (parentPath != null ? parentPath : file.getName()) + '/' + child.getName()));
            }
        } else
            result.add(new UploadItem(Uri.fromFile(file), parentPath));

        return result;
    }

    private static List collectFiles(File[] files) {
        List result = new ArrayList();

        for (File f : files)
            result.addAll(collectFilesRecursive(f, null));

        return result;
    }

    /**
     * Upload-specific codes added to the inherited detailed states. getDetailedStateName maps them
     * to names and passes any other code to the base class.
     */
    public class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_NO_REQUEST       = 532;
        public static final int ERROR_NO_EXIST_FILE    = 533;
    }

    @Override
    public final String getDetailedStateName(int detailedState) {
        switch (detailedState) {
            case DetailedState.ERROR_NO_REQUEST:
                return "ERROR_NO_REQUEST";
            case DetailedState.ERROR_NO_EXIST_FILE:
                return "ERROR_NO_EXIST_FILE";
            default:
                return super.getDetailedStateName(detailedState);
        }
    }

    @Override
    protected final void onFileTransferred(Uri uri, long time) {
        // do nothing
    }

    @Override
    final void notifyFinalState(String state) {
        // The no-request error is signalled, but the state is still passed on to the base class.
        if ("no_request".equals(state))
            notifyState(State.ERROR, DetailedState.ERROR_NO_REQUEST);
        super.notifyFinalState(state);
    }

    @Override
    protected final void transferFile(URL fileUrl, FileState file) throws IOException, HttpException {
        // The local file is sent to fileUrl.
        protocol.upload(context, file.getFile(), file.getTransferSize(), fileUrl);

    }

    @Override
    protected final boolean processState(String state, LocalNetworkInfo localNetworkInfo) {
        // Unless every file is already complete, the incoming state is sent to the server.
        // Otherwise "complete" is sent once.
        if (!allFilesComplete()) {
            // Poll while the server reports no request, bounded by tries and the sync timeout
            long timeout = (syncTimeout + 60) * 1000, msStart = System.currentTimeMillis();
            // Ends after 10 updates, on cancellation, once the state is anything but "no_request",
            // or after the timeout.
            for (int retry = 0; retry < 10 && !cancelled.get(); retry++) {
                serverSession.updateStateWithNetworkInfo(state, localNetworkInfo);
                if (!"no_request".equals(serverSession.getState()) || System.currentTimeMillis() - msStart > timeout) {
                    break;
                }
            }
        } else
            serverSession.updateStateWithNetworkInfo("complete", localNetworkInfo);

        // Counted before files is replaced, so the return value can tell whether this call created
        // the first file list.
        int oldFileCount = files == null ? 0 : files.length;

        int newFileCount = serverSession.getFileCount();
        if (newFileCount > 0) {
            // A mismatch is only logged. Items are paired by index, so more server files than
            // local items makes uploadItems.get throw.
            if (newFileCount != uploadItems.size())
                Log.e(getClass().getName(), String.format("Wrong file count %s != %s", newFileCount, uploadItems.size()));

            files = new FileState[newFileCount];

            for (int i = 0; i < newFileCount; i++) {
                TransferSession.RemoteFile remoteFile = serverSession.getFile(i);
                UploadItem file = (UploadItem)uploadItems.get(i);

                // The local URI and name come from the item. Progress and size come from the
                // server's record.
                files[i] = new FileState(file.uri, file.name, remoteFile.sentBytes, remoteFile.size);
            }
        }

        // True only on the call where the file list goes from absent or empty to non-empty, e.g. 0
        // before and 3 now. Later calls return false.
        return oldFileCount == 0 && newFileCount > 0;
    }

    @Override
    protected final TransferSession createServerSession(String key) {
        // Builds one FileItem per upload item in list order. Length and last-modified value are
        // read through UriFileUtils, and the last-modified value is divided by 1000.
        TransferSession.FileItem[] fileItems = new TransferSession.FileItem[uploadItems.size()];

        for (int i = 0; i < fileItems.length; i++) {
            UploadItem file = (UploadItem) uploadItems.get(i);

            fileItems[i] = new TransferSession.FileItem(file.name, UriFileUtils.getLength(context, file.uri), UriFileUtils.getLastModified(context, file.uri) / 1000L);
        }

        return new TransferSession(key, fileItems);
    }

    @Override
    protected final void reportError(int state, int detailedState) {
        // Errors other than FINISHED_CANCEL are always passed on. A cancel is reported only when
        // the file list exists and is either empty or has a first file with a non-zero transfer
        // size.
        if (detailedState != DetailedState.FINISHED_CANCEL || files != null && (files.length <= 0 || files[0].getTransferSize() != 0L)) {
            super.reportError(state, detailedState);
        }
    }

    @Override
    protected final String getTaskName() {
        return async ? "upload" : "send";
    }

    @Override
    protected final void requestKey() throws IOException, JSONException {

        // Renaming runs only while files is null, so names stay fixed once server file states are
        // paired with items. Each name is checked only against earlier items: three items named
        // a.txt become a.txt, a-1.txt and a-2.txt.
        if (files == null) {
            // Give duplicate file names a numbered suffix before the extension
            for (int i = 0; i < uploadItems.size(); i++) {
                UploadItem upload = (UploadItem)uploadItems.get(i);

                String baseName = upload.name;

                String ext = "";
                int pos = baseName.lastIndexOf('.');
                // pos > 0 treats a leading-dot name such as .env as having no extension, so a
                // duplicate of it becomes .env-1.
                if (pos > 0) {
                    ext = baseName.substring(pos);
                    baseName = baseName.substring(0, pos);
                }

                int suffix;
                // If suffixes 0 to 99 are all taken, the loop ends without renaming and the
                // duplicate name stays.
                for (suffix = 0; suffix < 100; suffix++) {
                    String name;
                    if (suffix == 0)
                        name = upload.name;
                    else
                        name = String.format("%s-%d%s", baseName, suffix, ext);

                    boolean exists = false;
                    for (int j = 0; j < i; j++) {
                        UploadItem earlierItem = (UploadItem)uploadItems.get(j);
                        if (name.equals(earlierItem.name)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        if (suffix > 0)
                            upload.set(upload.uri, name);
                        break;
                    }
                }
            }
        }

        JSONObject requestJson = new JSONObject();
        requestJson.put("secure", secure ? 1 : 0);
        requestJson.put("timeout", async ? asyncTimeout : syncTimeout);
        requestJson.put("async", async);
        // org.json removes a key whose value is null, so an unset region is left out of the
        // request.
        requestJson.put("region", region);
        if (launcherPackageName != null) {
            requestJson.put("launcher_package_name", launcherPackageName);
        }
        if (launcherLinkUrl != null) {
            requestJson.put("launcher_link_url", launcherLinkUrl);
        }

        JSONArray fileItems = new JSONArray();
        for (Object f : uploadItems) {
            UploadItem file = (UploadItem) f;

            JSONObject fileJson = new JSONObject();
            fileJson.put("name", file.name);
            fileJson.put("size", UriFileUtils.getLength(context, file.uri));
            fileItems.put(fileJson);
        }

        requestJson.put("file", fileItems);

        URL requestUrl;
        // An existing key is URL-encoded and updated; without one, a new key is created. Both URLs
        // resolve against serverUrl.
        if (key != null)
            requestUrl = new URL(serverUrl, "key/update/" + URLEncoder.encode(key, "UTF-8"));
        else
            requestUrl = new URL(serverUrl, "key/create");

        JSONObject responseJson = server.requestJson(requestUrl, requestJson);
        // optString with a null fallback sets each field to null when the response omits it,
        // including the key.
        key = responseJson.optString("key", null);
        region = responseJson.optString("region", null);
        link = responseJson.optString("link", null);
        transferServerUrl = responseJson.optString("server", null);

        if (responseJson.has("expires_time")) {
            expiresTime = responseJson.getInt("expires_time");
        }
    }

    @Override
    public void run() {
        super.run();

        // Without a session nothing is deleted. For async uploads, a cancelled or unfinished
        // transfer has its key deleted through key/delete; any failure is only printed.
        if (this.serverSession != null) {
            String state = serverSession.getState();
            if (async && (cancelled.get() || !"complete".equals(state))) {
                try {
                    URL requestUrl = new URL(serverUrl, "key/delete/" + URLEncoder.encode(key, "UTF-8"));
                    server.requestJson(requestUrl, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface UploadOption extends AuthBaseTask.Option {
        public int getSyncTimeout();
        int getAsyncTimeout();
        String getRegion();
        String getLauncherPackageName();
        String getLauncherLinkUrl();
    }

    @Override
    public void setOptionValues(BaseTask.Option option) {
        super.setOptionValues(option);

        // Only an UploadOption replaces these fields. It replaces all five, including null region
        // and launcher values.
        if (option instanceof UploadOption) {
            this.syncTimeout = ((UploadOption) option).getSyncTimeout();
            this.asyncTimeout = ((UploadOption) option).getAsyncTimeout();
            this.region = ((UploadOption) option).getRegion();
            this.launcherPackageName = ((UploadOption) option).getLauncherPackageName();
            this.launcherLinkUrl = ((UploadOption) option).getLauncherLinkUrl();
        }
    }
}
