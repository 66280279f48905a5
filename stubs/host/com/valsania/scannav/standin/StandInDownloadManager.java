// Stand-in (host side, tests and launcher only) for Android's download service: see the class comment.
package com.valsania.scannav.standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for Android's download service behind android.app.DownloadManager, under Robolectric
 * (whose own shadow only records requests). Give it with @Config(shadows = StandInDownloadManager.class).
 * <p>
 * enqueue fetches the request's http URI on a background thread into a file under the app's cache
 * folder, then sends ACTION_DOWNLOAD_COMPLETE with the id (on success and on failure, not after a
 * remove). An HTTP error leaves the download failed with the HTTP code as reason, an I/O error
 * with ERROR_HTTP_DATA_ERROR. query answers the columns the system's cursor has (filtered by id
 * when asked), openDownloadedFile opens the file, remove stops a running fetch and deletes the
 * download and its file. All downloads are shared by every DownloadManager instance, as the
 * system service is.
 */
@Implements(DownloadManager.class)
public class StandInDownloadManager {
	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
			DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
			DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE,
			DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
			DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP };

	private static final Map<Long, Download> downloads = new LinkedHashMap<>();
	private static long nextId = 1;
	private static ExecutorService fetcher;

	private static final class Download {
		long id;
		Uri uri;
		String title, description, mimeType;
		int status = DownloadManager.STATUS_PENDING, reason;
		File file;
		long bytes, total = -1, modified = System.currentTimeMillis();
		volatile HttpURLConnection connection;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
		Download d = new Download();
		d.uri = r.getUri();
		d.title = r.getTitle() == null ? null : r.getTitle().toString();
		d.description = r.getDescription() == null ? null : r.getDescription().toString();
		d.mimeType = r.getMimeType() == null ? null : r.getMimeType().toString();
		Context app = RuntimeEnvironment.getApplication();
		// Every download goes to this cache folder, whatever destination the request set; the
		// system service writes where setDestinationUri, setDestinationInExternalPublicDir and the
		// like point.
		File dir = new File(app.getCacheDir(), "standin-downloads");
		dir.mkdirs();
		synchronized (downloads) {
			d.id = nextId++;
			d.file = new File(dir, "download-" + d.id);
			downloads.put(d.id, d);
			if (fetcher == null)
				fetcher = Executors.newFixedThreadPool(2, run -> {
					Thread t = new Thread(run, "StandInDownloadManager");
					t.setDaemon(true);
					return t;
				});
			fetcher.execute(() -> fetch(app, d));
		}
		return d.id;
	}

	private static void fetch(Context app, Download d) {
		int status, reason = 0;
		try {
			synchronized (downloads) {
				if (downloads.get(d.id) != d)
					return;
				d.status = DownloadManager.STATUS_RUNNING;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(d.uri.toString()).openConnection();
			d.connection = c;
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				status = DownloadManager.STATUS_FAILED;
				reason = code;
			} else {
				synchronized (downloads) {
					d.total = c.getContentLengthLong();
					if (d.mimeType == null && c.getContentType() != null)
						d.mimeType = c.getContentType().replaceFirst(";.*", "").trim();
				}
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
					byte[] buf = new byte[16384];
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						synchronized (downloads) {
							d.bytes += n;
						}
					}
				}
				status = DownloadManager.STATUS_SUCCESSFUL;
			}
		} catch (IOException e) {
			status = DownloadManager.STATUS_FAILED;
			reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
		} finally {
			if (d.connection != null)
				d.connection.disconnect();
		}
		synchronized (downloads) {
			if (downloads.get(d.id) != d) {
				d.file.delete();
				return;
			}
			d.status = status;
			d.reason = reason;
			d.modified = System.currentTimeMillis();
			if (status == DownloadManager.STATUS_SUCCESSFUL)
				d.total = d.bytes;
		}
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		done.setPackage(app.getPackageName());
		done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id);
		new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
	}

	@Implementation
	protected int remove(long... ids) {
		int n = 0;
		for (long id : ids) {
			Download d;
			synchronized (downloads) {
				d = downloads.remove(id);
			}
			if (d != null) {
				n++;
				HttpURLConnection c = d.connection;
				if (c != null)
					c.disconnect();
				d.file.delete();
			}
		}
		return n;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		// Only the id filter is read here. A status filter from setFilterByStatus and any orderBy
		// are ignored, and rows come in enqueue order. The system cursor filters by status and, by
		// default, lists the most recently modified download first.
		long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		synchronized (downloads) {
			List<Download> rows = new ArrayList<>();
			if (ids == null)
				rows.addAll(downloads.values());
			else
				for (long id : ids)
					if (downloads.containsKey(id))
						rows.add(downloads.get(id));
			for (Download d : rows)
				cursor.addRow(new Object[] { d.id, d.status, d.reason, d.title, d.description, d.uri.toString(),
						d.status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(d.file).toString() : null,
						d.mimeType, d.bytes, d.total, d.modified });
		}
		return cursor;
	}

	@Implementation
	protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
		synchronized (downloads) {
			Download d = downloads.get(id);
			if (d == null || d.status != DownloadManager.STATUS_SUCCESSFUL)
				throw new FileNotFoundException("No downloaded file for id " + id);
			return ParcelFileDescriptor.open(d.file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Implementation
	protected String getMimeTypeForDownloadedFile(long id) {
		synchronized (downloads) {
			Download d = downloads.get(id);
			return d == null ? null : d.mimeType;
		}
	}

	/** Forgets every download and stops the fetches in progress. */
	@Resetter
	public static void reset() {
		List<Download> all;
		synchronized (downloads) {
			all = new ArrayList<>(downloads.values());
		}
		for (Download d : all)
			new StandInDownloadManager().remove(d.id);
	}
}
