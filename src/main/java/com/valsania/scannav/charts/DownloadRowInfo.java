/*
 * Copies one DownloadManager query row into plain fields and turns its status and reason codes
 * into a short readable label. The constructor reads the cursor's current row and caches the label
 * in statusText, which describeStatus returns from then on.
 */
package com.valsania.scannav.charts;

import android.app.DownloadManager;
import android.database.Cursor;

import app.text.Strings;

/*package*/ class DownloadRowInfo {
    long id;
    int status;
    int reason;
    String title;
    int bytesSoFar;
    int totalBytes;
    String statusText;

    /**
     * The cursor must already be positioned on a row; fields start at -1, null or 0 before being
     * read.
     */
    DownloadRowInfo(DownloadListFragment fragment, Cursor cursor) {
        id = -1;
        status = -1;
        reason = -1;
        title = null;
        bytesSoFar = 0;
        totalBytes = 0;
        statusText = null;

        int idindex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int statusindex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int reasonindex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int uriindex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        int titleindex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int totalBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        id = cursor.getLong(idindex);
        status = cursor.getInt(statusindex);
        title = cursor.getString(titleindex);

        cursor.getString(uriindex);
        bytesSoFar = cursor.getInt(bytesSoFarIndex);
        totalBytes = cursor.getInt(totalBytesIndex);
        reason = cursor.getInt(reasonindex);
        // Built only after status and reason are read, since describeStatus returns statusText
        // unchanged once it is non-null.
        statusText = describeStatus();
    }

    /**
     * Negative reasons, the initial value, give 'noreason'; codes not listed give 'undocumented
     * reason ' followed by the number.
     */
    private String reasonText() {
        if (reason < 0) {
            return "noreason";
        }
        switch (reason) {
        case DownloadManager.ERROR_CANNOT_RESUME:
            return "CANNOT_RESUME";
        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            return "DEVICE_NOT_FOUND";
        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
            return "FILE_ALREADY_EXISTS";
        case DownloadManager.ERROR_FILE_ERROR:
            return "FILE_ERROR";
        case DownloadManager.ERROR_HTTP_DATA_ERROR:
            return "HTTP_DATA_ERROR";
        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
            return "INSUFFICIENT_SPACE";
        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
            return "TOO_MANY_REDIRECTS";
        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            return "UNHANDLED_HTTP_CODE";
        // The error and paused unknown codes share one label.
        case DownloadManager.ERROR_UNKNOWN:
        case DownloadManager.PAUSED_UNKNOWN:
            return "UNKNOWN";
        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
            return "QUEUED_FOR_WIFI";
        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
            return "WAITING_FOR_NETWORK";
        case DownloadManager.PAUSED_WAITING_TO_RETRY:
            return "WAITING_TO_RETRY";
        default:
            return Strings.startBuilder("undocumented reason ").append(reason).toString();
        }
    }

    /**
     * Only failed and paused statuses add the reason: a failed download with insufficient space
     * reads 'failed: INSUFFICIENT_SPACE', and a paused one waiting for network reads 'paused
     * WAITING_FOR_NETWORK'. An unrecognized status code appears as 'unknown(' plus the code plus
     * ')'.
     */
    String describeStatus() {
        if (statusText != null) {
            return statusText;
        }
        // A negative status, the value before the cursor is read, gives 'nostatus'.
        if (status < 0) {
            return "nostatus";
        }
        String msg;
        switch (status) {
        case DownloadManager.STATUS_FAILED:
            msg = "failed: ";
            msg += reasonText();
            break;
        case DownloadManager.STATUS_PAUSED:
            msg = "paused ";
            msg += reasonText();
            break;
        case DownloadManager.STATUS_PENDING:
            msg = "pending";
            break;
        case DownloadManager.STATUS_RUNNING:
            msg = "running";
            break;
        case DownloadManager.STATUS_SUCCESSFUL:
            msg = "successful";
            break;
        default:
            msg = "unknown(";
            msg += status;
            msg += ")";
            break;
        }
        return msg;
    }
}
