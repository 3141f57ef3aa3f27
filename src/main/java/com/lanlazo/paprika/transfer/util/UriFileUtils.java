package com.lanlazo.paprika.transfer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * 이 클래스는 file:// 와 content:// 요구하는 코드를 분기하는 역할을 한다.
 *
 */
public final class UriFileUtils {
    /**
     * For content URIs, the parent and name come from the document id; for example, id "a/b/c"
     * gives parent "a/b" and name "c", created as a directory under the parent. For file URIs,
     * mkdir returns false if the directory exists or its parent is missing.
     */
    public static boolean makeDirectory(Context context, Uri uri) {
        try {
            if(isFileUri(uri)) {
                File targetDirectory = toFile(uri);
                return targetDirectory.mkdir();
            } else {
                Uri parentUri = UriFileUtils.getParentUri(context, uri);
                String targetFileName = UriFileUtils.getDisplayName(context, uri);
                if(isFileUri(parentUri)) {
                    File targetDirectory = new File(toFile(parentUri), targetFileName);
                    return targetDirectory.mkdir();
                } else if (isContentUri(parentUri) && Build.VERSION.SDK_INT >= 21) {
                    Uri parentDocumentUri = toDocumentUri(parentUri);
                    Uri result = DocumentsContract.createDocument(context.getContentResolver(), parentDocumentUri, DocumentsContract.Document.MIME_TYPE_DIR, targetFileName);
                    return (result != null);
                }
                return false;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Recursion stops at an existing ancestor or when no parent URI can be built. Nested calls
     * pass true, so an existing parent counts as success. For the top call with false, an already
     * existing directory returns false, while a newly made one returns the make result.
     */
    public static boolean ensureExists(Context context, Uri directoryUri, boolean makeParent) {
        boolean exists = UriFileUtils.exists(context, directoryUri);
        if(!exists) {
            Uri parentUri = UriFileUtils.getParentUri(context, directoryUri);
            if(parentUri != null) {
                return ensureExists(context, parentUri, true) && makeDirectory(context, directoryUri);
            } else {
                return false;
            }
        }
        return makeParent;
    }

    /**
     * False for schemes other than file and content.
     */
    public static boolean exists(Context context, Uri uri) {
        DocumentFile file = toDocumentFile(context, uri);
        return (file != null && file.exists());
    }

    /**
     * The child id is built with File, so "/" joins the parts; for example, id "a/b" and name "x"
     * give "a/b/x" under the same tree.
     */
    @SuppressWarnings("unused")
    public static Uri getChildUri(Context context, Uri folderUri, String displayName) {
        Uri resultUri;
        if(isFileUri(folderUri)) {
            resultUri = Uri.fromFile(new File(toFile(folderUri), displayName));
        } else if(isContentUri(folderUri) && Build.VERSION.SDK_INT >= 21) {
            String targetPath = new File(getDocumentId(context, folderUri), displayName).getPath();
            resultUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, targetPath);
        } else {
            resultUri = null;
        }
        return resultUri;
    }

    public static Uri getParentUri(Context context, Uri uri) {
        Uri resultUri;
        if(isFileUri(uri)) {
            File file = toFile(uri);
            File parentFile = file.getParentFile();
            resultUri = Uri.fromFile(parentFile);
        } else if(isContentUri(uri) && Build.VERSION.SDK_INT >= 21) {
            // File.getParent drops the last "/" segment of the document id; an id with no "/" has
            // a null parent.
            File file = new File(getDocumentId(context, uri));
            String parentDocumentId = file.getParent();
            resultUri = DocumentsContract.buildDocumentUriUsingTree(uri, parentDocumentId);
        } else {
            resultUri = null;
        }
        return resultUri;
    }

    /**
     * Document URIs use getDocumentId and bare tree URIs use getTreeDocumentId; anything else, or
     * a too-old API level, gives null.
     */
    private static String getDocumentId(Context context, Uri uri) {
        if(isContentUri(uri)) {
            if(DocumentFile.isDocumentUri(context, uri)) {
                if(Build.VERSION.SDK_INT >= 19) {
                    return DocumentsContract.getDocumentId(uri);
                }
            } else {
                if(Build.VERSION.SDK_INT >= 21) {
                    return DocumentsContract.getTreeDocumentId(uri);
                }
            }
        }
        return null;
    }

    /**
     * For content URIs, the name is the last path segment of the document id, not a name queried
     * from the provider.
     */
    private static String getDisplayName(Context context, Uri uri) {
        String displayName;
        if(isFileUri(uri)) {
            displayName = (toFile(uri).getName());
        } else if (isContentUri(uri)) {
            displayName = (new File(getDocumentId(context, uri))).getName();
        } else {
            displayName = null;
        }
        return displayName;
    }

    /**
     * Always false for content URIs, since only files can have their time set here.
     */
    public static boolean setLastModified(Uri uri, long time) {
        return isFileUri(uri) && toFile(uri).setLastModified(time);
    }

    /**
     * A bare tree URI has exactly the segments "tree" and the id; it becomes the document URI of
     * the tree root, which DocumentsContract calls accept. All other URIs are returned unchanged.
     */
    public static Uri toDocumentUri(Uri uri) {
        Uri result = uri;
        if(isContentUri(uri)) {
            List<String> pathSegments = uri.getPathSegments();
            if(pathSegments.size() == 2 && Build.VERSION.SDK_INT >= 21 && "tree".equals(pathSegments.get(0))) {
                String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                result = DocumentsContract.buildDocumentUriUsingTree(uri, treeDocumentId);
            }
        }
        return result;
    }

    /**
     * For files, this returns false if the file already exists, and an IOException is printed and
     * returned as false. Content URIs are split into parent and name and created through
     * createChildFile.
     */
    public static boolean createFile(Context context, Uri fileUri) throws FileNotFoundException {
        boolean resultOfMake;
        if(isFileUri(fileUri)) {
            File file = toFile(fileUri);
            try {
                resultOfMake= file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                resultOfMake = false;
            }
        } else {
            Uri parentUri = getParentUri(context, fileUri);
            String displayName = getDisplayName(context, fileUri);
            resultOfMake = createChildFile(context, parentUri, displayName);
        }
        return resultOfMake;
    }

    private static boolean createChildFile(Context context, Uri parentUri, String displayName) throws FileNotFoundException {
        if(isFileUri(parentUri)) {
            try {
                File file = new File(toFile(parentUri), displayName);
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else if (isContentUri(parentUri) && Build.VERSION.SDK_INT >= 21){
            Uri docUri = toDocumentUri(parentUri);
            Uri result = DocumentsContract.createDocument(context.getContentResolver(), docUri, "", displayName);
            return result != null;
        }
        return false;
    }

    /**
     * Bare tree URIs go through fromTreeUri and document URIs through fromSingleUri; other schemes
     * give null.
     */
    private static DocumentFile toDocumentFile(Context context, Uri uri) {
        if(isFileUri(uri)) {
            return DocumentFile.fromFile(toFile(uri));
        } else if(isContentUri(uri)) {
            if (!DocumentFile.isDocumentUri(context, uri)) {
                return DocumentFile.fromTreeUri(context, uri);
            } else {
                return DocumentFile.fromSingleUri(context, uri);
            }
        }
        return null;
    }

    /**
     * Parsing through java.net.URI decodes percent escapes; when the string is not valid URI
     * syntax, the already decoded path is used instead.
     */
    public static File toFile(Uri uri) {
        File file;
        try {
            URI fileUri = new URI(uri.toString());
            file = new File(fileUri);
        } catch (URISyntaxException e) {
            file = new File(uri.getPath());
        }
        return file;
    }

    public static long getAvailableBytes(Uri targetUri) {
        // Non-file URIs return 1. API 18 and later use the long forms of the block count and size.
        long size = 1;
        if(isFileUri(targetUri)) {
            File targetPathFile = toFile(targetUri);
            StatFs statFs = new StatFs(targetPathFile.getPath());
            if(android.os.Build.VERSION.SDK_INT >= 18){
                size = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            }else{
                // Casting before the multiply keeps the int product from overflowing; for example,
                // 3,000,000 blocks of 4096 bytes is about 12 GB, beyond the int range.
                size = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            }
        }
        return size;
    }

    public static long getLength(Context context, Uri uri) {
        DocumentFile file = toDocumentFile(context, uri);
        return (file == null) ? 0 : file.length();
    }

    public static long getLastModified(Context context, Uri uri) {
        DocumentFile file = toDocumentFile(context, uri);
        return (file == null) ? 0 : file.lastModified();
    }

    public static boolean isFileUri(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
