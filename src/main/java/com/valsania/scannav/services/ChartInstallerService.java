/*
 * Installs chart files from a zip archive, or from a zip payload pulled out of an .exe, into a
 * destination directory on a background worker thread, one request intent at a time.
 * onHandleIntent walks the entries, copies each .snmap entry to a temporary file, keeps it only if
 * isValidChartArchive passes, and then renames it into place. Progress and the final summary go
 * out as broadcasts on one action, told apart by an "operation" extra: 1 sets the range, 2
 * advances it, 3 marks the end and 0 carries the counts and text. logInfo, logError and
 * readLegalNotice fill per-request accumulators that sendResult turns into the result text and
 * then clears.
 */
package com.valsania.scannav.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.geo.ZipPayloadExtractor;
import com.valsania.scannav.graphics.MLChart;

import app.text.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs chart installation in background IntentService, broadcasts progress and results.
 *
 */
public class ChartInstallerService extends IntentService {

    /**
     * Created on the first logError call; null means no errors, so sendResult leaves out the error
     * section.
     */
    private StringBuilder errors = null;
    /**
     * Created on the first logInfo call; null means no message section in the result text.
     */
    private StringBuilder messages = null;
    /**
     * Legal notice texts keyed by upper-cased entry name, created on first use and dropped by
     * sendResult.
     */
    private HashMap legalNotices = null;
    /**
     * Total steps announced by sendProgressRange; -1 until the first range is sent.
     */
    private int progressRange = -1;
    /**
     * Steps done so far; reset to 0 with each new range.
     */
    private int progress = 0;
    private final IBinder binder = new ChartInstallerBinder(this);

    public ChartInstallerService() {
        // Names the worker thread; IntentService hands each intent to onHandleIntent on that
        // thread in turn, so the accumulator fields are filled by one request at a time.
        super("ChartInstaller");
    }

    private void logInfo(String text) {
        Log.i("ChartInstallerService", text);
        if (messages == null) {
            messages = new StringBuilder();
        }
        messages.append(text + "\n");
    }

    private void logError(String filename, CharSequence text) {
        // Errors carry the archive name first, e.g. logError("charts.zip", "a.snmap : Check
        // FAILED") gives "charts.zip : a.snmap : Check FAILED".
        String s = String.format("%s : %s", filename, text);
        Log.e("ChartInstallerService", s);
        if (errors == null) {
            errors = new StringBuilder();
        }
        errors.append(s + "\n");
    }

    private void readLegalNotice(String name, InputStream inputStream) {
        Log.i("ChartInstallerService", "LegalNotice: " + name);
        if (legalNotices == null) {
            legalNotices = new HashMap();
        }
        try {
            StringBuilder buf = new StringBuilder();
            // Reads to end of stream one byte at a time, turning each byte 0-255 into one char, so
            // multi-byte text is not decoded as UTF-8.
            while (true) {
                int n = inputStream.read();
                if (n == -1) {
                    break;
                }
                buf.append((char) n);
            }
            // Keys are upper-cased, so "legalNotice.txt" and "LEGALNOTICE.TXT" share one slot and
            // the later one wins.
            legalNotices.put(name.toUpperCase(), buf.toString());
        } catch (IOException e) {
            // On a read error nothing is stored for this name and the error goes into the result
            // text.
            logError(name, e.getLocalizedMessage());
        }
    }

    private void sendResult(String filename, String destdir, int ninstalled, int nfailed, int nskipped) {
        Intent intent = new Intent("com.valsania.scannav.services.chartinstaller.results");
        // Operation 0 is the final summary; the counts come straight from onHandleIntent.
        intent.putExtra("operation", 0);
        intent.putExtra("filename", filename);
        intent.putExtra("destdir", destdir);
        intent.putExtra("ninstalled", ninstalled);
        intent.putExtra("nfailed", nfailed);
        intent.putExtra("nskipped", nskipped);
        StringBuffer result = new StringBuffer();
        if (messages != null) {
            // Messages come first, each block set off by blank lines; the error block follows
            // under the localized heading.
            result.append(Strings.startBuilder("\n").append(messages).append("\n").toString());
        }
        if (errors != null) {
            result.append(Strings.startBuilder("\n*** ").append(getText(R.string.installerrors)).toString());
            result.append(":\n" + errors + "\n");
        }
        intent.putExtra("result", result.toString());
        sendBroadcast(intent);
        // Clearing here makes the next intent start with empty logs and notices.
        messages = null;
        errors = null;
        legalNotices = null;
    }

    private void sendFinished() {
        Intent intent = new Intent("com.valsania.scannav.services.chartinstaller.results");
        intent.putExtra("operation", 3);
        // hashCode identifies this service instance, so receivers can match its range, progress
        // and finish broadcasts.
        intent.putExtra("progressid", hashCode());
        sendBroadcast(intent);
    }

    private void sendProgressRange(int range) {
        Intent intent = new Intent("com.valsania.scannav.services.chartinstaller.results");
        intent.putExtra("operation", 1);
        intent.putExtra("progressid", hashCode());
        intent.putExtra("progressrange", range);
        sendBroadcast(intent);
        // Stored after the broadcast and with the count reset, so advanceProgress numbers steps
        // from 1.
        progressRange = range;
        progress = 0;
    }

    private void advanceProgress(String text, int step) {
        progress += step;
        // With a range of 5, the third call yields text like "<installing label> 3/5 :
        // maps/a.snmap".
        text = String.format("%s %d/%d : %s", getText(R.string.installing), progress, progressRange, text);
        Intent intent = new Intent("com.valsania.scannav.services.chartinstaller.results");
        intent.putExtra("operation", 2);
        intent.putExtra("progressid", hashCode());
        intent.putExtra("progress", progress);
        intent.putExtra("progresstext", text);
        sendBroadcast(intent);
    }

    private static boolean isInsideDir(String dir, File f) {
        try {
            // Canonical paths resolve ".." and links, so an entry such as "../x.snmap" resolves
            // outside base and is rejected.
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling such as "/sdcard/charts2/a.snmap" from
                // matching the base "/sdcard/charts".
                base = base + File.separator;
            }
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private static boolean endsWithIgnoreCase(String s1, String s2, boolean ignoreCase) {
        if (s1 == null || s2 == null) {
            // Two nulls match; one null against a non-null never does.
            return (s1 == null) && (s2 == null);
        }
        if (s2.length() > s1.length()) {
            return false;
        }
        // Compares s2 with the tail of s1, e.g. "a.SNMAP" against ".snmap" with ignoreCase true
        // gives true.
        return s1.regionMatches(ignoreCase, s1.length() - s2.length(), s2, 0, s2.length());
    }

    /**
     * Accepts only a zip with more than one entry whose "index" entry passes checkChartHeader. An
     * empty or one-entry zip, or one without an "index" entry, falls through to the missing-index
     * error.
     */
    boolean isValidChartArchive(String filename) {
        try (ZipFile zipFile = new ZipFile(filename)) {
            ZipEntry zipEntry = zipFile.getEntry("index");
            if (zipFile.size() > 1 && zipEntry != null) {
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                return checkChartHeader(filename, inputStream);
            }
        } catch (IOException e) {
            logError(filename, e.getLocalizedMessage());
        }
        // Also reached after an IOException, so that case logs two errors.
        logError(filename, getText(R.string.msg_missingindex));
        return false;
    }

    boolean checkChartHeader(String filename, InputStream inputStream) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line = in.readLine();
            // The first line must begin with "SCNV"; an empty index also fails here.
            if ((line == null) || !line.startsWith("SCNV")) {
                logError(filename, getText(R.string.msg_badchartformat));
                return false;
            }
            while (true) {
                line = in.readLine();
                if (line == null) {
                    break;
                }
                // Every KEY= line is checked, not just the first; an index with none passes.
                if (line.startsWith("KEY=")) {
                    String key = line.substring(4);
                    key = key.trim();
                    if (!MLChart.verifyKey(key)) {
                        logError(filename, getText(R.string.msg_protectedchart));
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            logError(filename, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("filename");
        String destdir = intent.getStringExtra("destdir");
        File tempFile = null;
        // Only a name ending exactly in ".exe", case-sensitive, goes through payload extraction,
        // into a sibling "<name>.temp.zip" that the finally block removes.
        if (filename.endsWith(".exe")) {
            ZipPayloadExtractor extractor = new ZipPayloadExtractor();
            tempFile = new File(Strings.concat(filename, ".temp.zip"));
            tempFile.delete();
            if (!extractor.extractPayload(filename, tempFile.getPath())) {
                // If extraction fails, no progress or result broadcast is sent for this intent.
                return;
            }
        }
        // Declared outside the try so the outer finally can close a stream left open when an
        // IOException escapes.
        InputStream in = null;
        int ninstalled = 0;
        int nskipped = 0;
        int nfailed = 0;

        byte[] buf = new byte[1024];
        ArrayList installedList = new ArrayList();

        // A trailing slash lets destdir be joined by plain concatenation and lets the parent-path
        // check strip exactly one character.
        if (!destdir.endsWith("/")) {
            destdir = Strings.concat(destdir, "/");
        }

        try (ZipFile zipFile = tempFile != null ? new ZipFile(tempFile.getPath()) : new ZipFile(filename)) {
            // The range counts every entry, skipped ones and directories included, since each
            // calls advanceProgress once.
            sendProgressRange(zipFile.size());
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String entryName = zipEntry.getName();
                advanceProgress(entryName, 1);
                if (endsWithIgnoreCase(entryName, ".snmap", true)) {
                    // Counted as failed up front; the count moves to installed only after a
                    // successful rename, so every early exit stays a failure.
                    nfailed++;
                    File entryFile = new File(entryName);
                    String destPath;
                    // An entry with no parent directory gives null here, which never matches, so
                    // its name is appended as is. Otherwise only the file name is kept when
                    // destdir (before its trailing separator) already ends with the entry's
                    // parent path.
                    if (!endsWithIgnoreCase(destdir.substring(0, destdir.length() - 1), entryFile.getParent(), true)) {
                        // With destdir "/sdcard/charts/", entry "x/a.snmap" maps to
                        // "/sdcard/charts/x/a.snmap", while "charts/a.snmap" takes the else branch
                        // and maps to "/sdcard/charts/a.snmap".
                        destPath = destdir + zipEntry.getName();
                    } else {
                        destPath = destdir + new File(entryName).getName();
                    }
                    File f = new File(destPath);
                    // Checked before any directory is created or file written.
                    if (!isInsideDir(destdir, f)) {
                        logError(filename, String.format("%s : %s", entryName, "FAILED"));
                        logInfo(String.format("%s : %s", entryName, "FAILED"));
                        continue;
                    }
                    File dir = f.getParentFile();
                    if ((dir != null) && !dir.isDirectory()) {
                        dir.mkdirs();
                    }

                    boolean results = false;
                    // Writing to a ".__tmp" sibling leaves an existing chart untouched until the
                    // new copy has been checked.
                    File destfile = new File(f + ".__tmp");
                    destfile.delete();
                    in = zipFile.getInputStream(zipEntry);
                    FileOutputStream out = new FileOutputStream(destfile, false);
                    try {
                        int len;
                        while ((len = in.read(buf, 0, 1024)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        in = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                                in = null;
                            } catch (IOException e) {
                            }
                        }
                        out.close();
                    }
                    // The copied .snmap file is itself a zip and is opened again to check its
                    // index entry.
                    results = isValidChartArchive(destfile.getPath());
                    if (results) {
                        // The old chart is deleted first, since File.renameTo may fail when the
                        // target exists.
                        f.delete();
                        results = destfile.renameTo(f);
                        if (results) {
                            installedList.add(destPath);
                            ninstalled++;
                            nfailed--;
                        } else {
                            logError(filename, String.format("%s : rename to %s FAILED", entryName, f));
                        }
                    } else {
                        logError(filename, String.format("%s : %s", entryName, "Check FAILED"));
                        // A rejected copy is removed so only checked charts reach the destination
                        // name.
                        destfile.delete();
                    }
                    logInfo(String.format("%s : %s", entryName, results ? "OK" : "FAILED"));
                    in = null;
                } else if (entryName.regionMatches(true, 0, "legalNotice", 0, 11)) {
                    in = zipFile.getInputStream(zipEntry);
                    readLegalNotice(entryName, in);
                    in.close();
                } else {
                    // Everything else, directory entries included, is only counted and logged.
                    nskipped++;
                    logInfo(String.format("%s : %s", entryName, "SKIPPED"));
                }
            }
        } catch (IOException e) {
            logError(filename, e.getLocalizedMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (tempFile != null) {
                // The extracted payload is removed whether the install succeeded or not.
                tempFile.delete();
            }
        }
        // Finish goes out before the summary, so receivers see operation 3 and then 0.
        sendFinished();
        sendResult(filename, destdir, ninstalled, nfailed, nskipped);
    }
}
