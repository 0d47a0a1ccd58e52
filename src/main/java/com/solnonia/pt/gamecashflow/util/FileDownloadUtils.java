/*
 * Resolves a download id to its local file through the system DownloadManager and opens that file
 * in the platform package installer. installFile checks the DownloadFile's state flags, calls
 * getDownloadFile to find the file, and then starts an install intent.
 */
package com.solnonia.pt.gamecashflow.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.solnonia.pt.gamecashflow.model.DownloadFile;

import java.io.File;

public class FileDownloadUtils {

    /**
     * Returns null if the query gives no cursor, no row for the id, or a row with no local URI;
     * each non-null cursor is closed on both paths.
     */
    public static File getDownloadFile(Activity activity, long downloadId){
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File file = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if(cursor != null && cursor.moveToFirst()) {
            String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (downloadUri != null) {
                file = new File(Uri.parse(downloadUri).getPath());
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return file;
    }

    public static void installFile(Activity activity, DownloadFile currentFile){

        // Installs only when there is a real id (-1 means no download), the file is marked
        // downloaded, and it is marked not yet installed.
        if(currentFile != null && currentFile.getFileId() != -1 && currentFile.getDownloaded() == Boolean.TRUE && currentFile.getHasInstalled() == Boolean.FALSE) {
            File file = getDownloadFile(activity, currentFile.getFileId());
            if (file != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Android 7 a file URI handed to another app throws, so the installer gets the
                // download's content URI and a read grant; older installers take only file URIs.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(currentFile.getFileId())
                        : Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI passed on newer Android
                // versions.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        }
    }
}
