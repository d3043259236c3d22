package com.peldavo.nplayer.utils;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that also work on removable storage, where from Lollipop on writes go through
 * the document tree the user granted (a persisted tree Uri permission). An operation on such a
 * file without a grant covering it throws FileOpException.
 */
public class FileUtils {
    /** An operation needs document access to removable storage that has not been granted. */
    public static class FileOpException extends RuntimeException {
        public FileOpException() {
            super("No access granted to the storage of this file");
        }
    }

    /** The root of the removable volume holding the file, or null for other storage. */
    private static String volumeRoot(File file, Context context) {
        String path = file.getAbsolutePath();
        for (String root : StorageVolumes.getStoragePaths(context)) {
            if (path.equals(root) || path.startsWith(root + "/")) {
                return root;
            }
        }
        return null;
    }

    public static boolean requiresDocumentFile(File file, Context context) {
        return Build.VERSION.SDK_INT >= 21 && volumeRoot(file, context) != null;
    }

    /**
     * The document for the file under a granted tree, creating missing parents and, if absent, the
     * file itself (a directory when isDir). Null when no grant covers the file or creation fails.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDir, Context context) {
        String root = volumeRoot(file, context);
        if (root == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri tree = permission.getUri();
            if (!permission.isWritePermission() || !DocumentsContract.isTreeUri(tree)) {
                continue;
            }
            // a tree id is "<volume id>:<path in volume>", and the volume id names the root folder
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            String base = colon == -1 ? null : root + (colon + 1 < id.length() ? "/" + id.substring(colon + 1) : "");
            if (base == null || !root.endsWith("/" + id.substring(0, colon)) || !(path.equals(base) || path.startsWith(base + "/"))) {
                continue;
            }
            DocumentFile document = DocumentFile.fromTreeUri(context, tree);
            String[] names = path.substring(base.length()).split("/");
            for (int i = 0; i < names.length && document != null; i++) {
                if (names[i].isEmpty()) {
                    continue;
                }
                DocumentFile next = document.findFile(names[i]);
                if (next == null) {
                    next = (i < names.length - 1 || isDir) ? document.createDirectory(names[i])
                            : document.createFile("application/octet-stream", names[i]);
                }
                document = next;
            }
            return document;
        }
        return null;
    }

    private static DocumentFile requireDocumentFile(File file, boolean isDir, Context context) {
        DocumentFile document = getDocumentFile(file, isDir, context);
        if (document == null) {
            throw new FileOpException();
        }
        return document;
    }

    public static boolean mkdirs(File dir, Context context) {
        if (requiresDocumentFile(dir, context)) {
            return requireDocumentFile(dir, true, context).isDirectory();
        }
        return dir.mkdirs() || dir.isDirectory();
    }

    public static boolean createFile(File file, Context context) throws IOException {
        if (requiresDocumentFile(file, context)) {
            return requireDocumentFile(file, false, context).isFile();
        }
        return file.createNewFile();
    }

    /** Renames within one folder on removable storage; elsewhere File.renameTo. */
    public static boolean renameFile(File src, File dst, Context context) {
        if (requiresDocumentFile(src, context)) {
            return src.exists() && requireDocumentFile(src, src.isDirectory(), context).renameTo(dst.getName());
        }
        return src.renameTo(dst);
    }

    /**
     * Moves a file or folder, never over an existing one; false when the source is missing or the
     * move fails. On removable storage only a rename within the same folder is possible.
     */
    public static boolean moveFile(File src, File dst, Context context) {
        if (!src.exists() || dst.exists()) {
            return false;
        }
        if (requiresDocumentFile(src, context)) {
            return src.getParentFile().equals(dst.getParentFile()) && renameFile(src, dst, context);
        }
        return src.renameTo(dst);
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Deletes a file or an empty folder. */
    public static boolean deleteFile(File file, Context context) {
        if (requiresDocumentFile(file, context)) {
            if (!file.exists()) {
                return false;
            }
            DocumentFile document = requireDocumentFile(file, file.isDirectory(), context);
            return !(document.isDirectory() && document.listFiles().length > 0) && document.delete();
        }
        return file.delete();
    }

    /** Deletes a file or a folder with everything in it; true when nothing is left. */
    public static boolean removeLocalFile(File file, Context context) {
        if (requiresDocumentFile(file, context)) {
            if (file.exists()) {
                requireDocumentFile(file, file.isDirectory(), context).delete();
            }
        } else {
            Util.deleteRecursive(file);
        }
        return !file.exists();
    }
}
