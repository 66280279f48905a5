/*
 * Installs chart files into a destination folder, either every `.snmap` entry of a zip pack
 * (installZip) or one chart stream (installChart), and checks each one before it replaces an
 * existing file. Each chart is first written to a `.__tmp` sibling. validateZip then looks in that
 * copy for an `index` entry, and validateChart checks that entry's `SCNV` header and `KEY=` lines.
 * Only after that is the copy renamed over the target. Errors, info lines, legal notices and
 * progress counters are instance fields shared by all methods, and installZip resets them to null
 * at its end. Legal-notice entries are collected on the way and turned into localized text by
 * findLegalNotice.
 */
package com.valsania.scannav.charts;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLChart;
import com.valsania.scannav.widgets.MLProgressView;
import com.valsania.scannav.widgets.ProgressContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ChartInstaller {

	/**
	 * Grows across calls until installZip nulls it; installChart never clears it, so its exception
	 * text can include errors from earlier calls.
	 */
	private StringBuilder errors = null;
	private StringBuilder log = null;
	/**
	 * Maps the upper-cased entry name of each legal notice to its text; findLegalNotice looks it
	 * up with upper-case names.
	 */
	private HashMap legalNotices = null;

	/**
	 * installZip sets both counters before walking entries; each advanceProgress call adds to
	 * processedFiles and shows it against this value.
	 */
	private int totalFiles = -1;
	private int processedFiles = 0;
	private MLProgressView progressView = null;

	/**
	 * Only updates the view when installZip has created one; calls from installChart alone just
	 * move the counter.
	 */
	private void advanceProgress(String name, int nfiles) {
		processedFiles += nfiles;
		Context ctx = ScanNavActivity.getAppContext();
		CharSequence initializingText = ctx.getText(R.string.installing);
		if (progressView != null) {
			String text = String.format("%s %d/%d : %s", initializingText, processedFiles, totalFiles, name);
			progressView.setProgress(processedFiles);
			progressView.setProgressText(text);
		} else {
			String text = String.format("%s  %s", initializingText, name);
		}
	}

	/**
	 * Copies through a 1 MiB buffer until read returns -1. On any failure it closes the stream,
	 * deletes the partial file and rethrows the original exception, so a normal return is always
	 * true.
	 */
	private boolean copyStream(InputStream in, File dest) throws Exception {
		boolean success = true;
		Exception ex = null;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			byte[] buf = new byte[1024 * 1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception ex0) {
			success = false;
			ex = ex0;
			Log.e("MLChartInstaller", "Error copying File", ex0);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("MLChartInstaller", "Exception while closing Output stream", e);
				}
			}
		}
		if (ex != null) {
			if (out != null)
				dest.delete();
			throw ex;
		}
		return success;
	}

	// Two null strings match; a single null never does.
	private static boolean endsWith(String string, String suffix, boolean ignoreCase) {
		boolean success = false;
		if (string != null && suffix != null) {
			if (suffix.length() > string.length()) {
				success = false;
			} else {
				// Compares only the tail, e.g. "A.SNMAP" against ".snmap": offset 7-6=1, and the
				// region matches when ignoreCase is true.
				int offset = string.length() - suffix.length();
				success = string.regionMatches(ignoreCase, offset, suffix, 0, suffix.length());
			}
		} else if (string == null && suffix == null) {
			success = true;
		}
		return success;
	}

	/**
	 * Uses the first user locale whose notice is present, e.g. language "de" gives key
	 * "LEGALNOTICE-DE.TXT", and otherwise the default "LEGALNOTICE.TXT". Returns null when no
	 * notices were read or neither key is stored.
	 */
	private String findLegalNotice() {
		String legalNotice = "LEGALNOTICE.TXT";
		if (legalNotices != null) {
			Context ctx = ScanNavActivity.getAppContext();
			// LocaleList exists only from API 24, so older devices check the single configured
			// locale.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				LocaleList locales = ctx.getResources().getConfiguration().getLocales();
				for (int i = 0, n = locales.size(); i < n; ++i) {// getLocales is Android N and above...
					String lang = locales.get(i).getLanguage();
					if (lang == "en")
						break;
					String localNotice = String.format("LEGALNOTICE-%s.TXT", lang.toUpperCase());
					if (legalNotices.containsKey(localNotice)) {
						legalNotice = localNotice;
						break;
					}
				}
			} else {
				String lang = ctx.getResources().getConfiguration().locale.getLanguage();// getLocale is depricated in Android N
				String localNotice = String.format("LEGALNOTICE-%s.TXT", lang.toUpperCase());
				if (legalNotices.containsKey(localNotice))
					legalNotice = localNotice;
			}
			if (legalNotices.containsKey(legalNotice)) {
				return (String) legalNotices.get(legalNotice);
			}
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The added trailing separator keeps "/sd/charts"
	 * from matching "/sd/charts2/x".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void logResourceError(String name, int resStr) {
		Context ctx = ScanNavActivity.getAppContext();
		logError(name, ctx.getText(resStr));
	}

	private void logError(String entry, CharSequence msg) {
		String text = String.format("%s : %s", entry, msg);
		Log.e("MLChartInstaller", text);
		if (errors == null) errors = new StringBuilder();
		errors.append(text + "\n");
	}

	/**
	 * Turns each byte into one char without charset decoding. The stream is left open because
	 * installZip passes its live ZipInputStream. A later notice with the same name replaces the
	 * earlier one.
	 */
	private void readLegalNotice(String name, InputStream in) {
		Log.i("ChartInstallerService", "LegalNotice: " + name);
		if (legalNotices == null) legalNotices = new HashMap();
		try {
			int c;
			StringBuilder sb = new StringBuilder();
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			legalNotices.put(name.toUpperCase(), sb.toString());
		} catch (IOException ex) {
			logError(name, ex.getLocalizedMessage());
		}
	}

	private void logInfo(String text) {
		Log.i("MLChartInstaller", text);
		if (log == null) log = new StringBuilder();
		log.append(text + "\n");
	}

	/**
	 * The first line must start with "SCNV", and every later "KEY=" line must pass
	 * MLChart.verifyKey. A file with no KEY lines is accepted once read to the end.
	 */
	boolean validateChart(String chart, InputStream zin) {
		try {
			String key=null;
			BufferedReader sr = new BufferedReader(new InputStreamReader(zin));
			
			String s = sr.readLine();
			if (s==null || !s.startsWith("SCNV"))
			{
				logResourceError(chart, R.string.msg_badchartformat);
				return false;
			}
			while ((s = sr.readLine())!=null) {
				if (s.startsWith("KEY=")) {
					key = s.substring(4);
					key.trim();
					if (MLChart.verifyKey(key))
						continue;
					else {
						logResourceError(chart, R.string.msg_protectedchart);
						return false;
					}
				}
			}
		} catch (IOException ex) {
			logError(chart, ex.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * Matches only a top-level entry named exactly "index" in any case, so "dir/index" is not
	 * found. An I/O error logs both its message and the missing-index error.
	 */
	boolean validateZip(String chartPack, InputStream in1) {

		ZipInputStream zin = new ZipInputStream(in1);
		try {
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				String entryName = ze.getName();
				boolean isChart = entryName.compareToIgnoreCase("index") == 0;
				if (isChart) {
					return validateChart(chartPack, zin);
				}
			}
		} catch (IOException ex) {
			logError(chartPack, ex.getLocalizedMessage());
		}
		logResourceError(chartPack, R.string.msg_missingindex);
		return false;
	}

	/**
	 * Reads the pack by file path and collects every entry whose name starts with "legalNotice" in
	 * any case. legalNotices is cleared before and after, so notices never carry over into an
	 * install.
	 */
	public String extractLegalNotice(String chartPack) {
		legalNotices = null;
		try (ZipFile zf = new ZipFile(chartPack)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				boolean isLegalNotice = false;
				ZipEntry ze = entries.nextElement();
				String entry = ze.getName();
				isLegalNotice = entry.regionMatches(true, 0, "legalNotice", 0, 11);
				if (isLegalNotice) {
					InputStream in = zf.getInputStream(ze);
					readLegalNotice(entry, in);
					in.close();
				}
			}
		} catch (IOException ex) {
			logError(chartPack, ex.getLocalizedMessage());
		}
		String legalNotice = findLegalNotice();
		legalNotices = null;
		return legalNotice;
	}

	/**
	 * Any failure, including a failed check with the accumulated errors as its message, leaves as
	 * an Exception wrapping the cause. Only a failed rename returns false.
	 */
	public boolean installChart(String chart, InputStream in1, String installPath) throws Exception {
		advanceProgress(chart, 1);
		String destPath = installPath;
		if (!destPath.endsWith("/"))
			destPath = destPath + "/";
		String chartPath = destPath + chart;
		File destFile = new File(chartPath);
		File destDir = destFile.getParentFile();
		if (destDir != null && !destDir.isDirectory())
			destDir.mkdirs();
		boolean success = false;
		File dest;
		// Copy to a temporary file first; it replaces the chart only once validated.
		dest = new File(destFile+".__tmp");

		try {
			success = copyStream(in1, dest);
			InputStream in2 = new FileInputStream(dest);
			success = validateZip(chart, in2);
			in2.close();
			if (!success) {
				Log.e("MLChartInstaller", String.format("%s : %s", chart, "Check FAILED"));
				dest.delete();
				CharSequence errorText = errors != null ? errors.toString() : "Unknown error";
				throw new Exception(errorText.toString());
			} else {
				// The old chart is removed first because File.renameTo is platform dependent when
				// the target already exists.
				destFile.delete();
				success = dest.renameTo(destFile);
				if (!success)
					Log.e("MLChartInstaller", String.format("%s : rename to %s FAILED", chart, destFile));
				else {
					Log.i("MLChartInstaller", String.format("%s : Installed SUCCESSFULLY to %s", chart, destFile));
					// Runs only after a successful rename.
					ScanNavActivity.preloadChartPath(chartPath);
				}
			}
			return success;
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Walks all entries and counts installed, skipped and failed ones. I/O errors are logged
	 * rather than thrown. The method ends by showing a summary dialog and returns the paths that
	 * were installed.
	 */
	public ArrayList installZip(String chartPack, InputStream in1, String installPath) {
		byte[] buffer = new byte[1024];
		int t0 = 0;
		int tinst = 0;
		int tskip = 0;
		int terr = 0;
		int tmax = -1;
		ArrayList installedFiles = new ArrayList();
		String destPath = installPath;
		if (!destPath.endsWith("/"))
			destPath = destPath + "/";
		try {
			ZipInputStream zin = new ZipInputStream(in1);
			progressView = ProgressContainer.getInstance().createProgressView();
			if (progressView != null) {
				progressView.setMaxProgress(tmax);
				progressView.setProgress(t0);
				progressView.setProgressText(ScanNavActivity.getAppContext().getText(R.string.initializing));
			}

			totalFiles = tmax;
			processedFiles = t0;

			ZipEntry ze;

			while ((ze = zin.getNextEntry()) != null) {
				boolean installEntry = false;
				boolean isLegalNotice = false;
				String entry = ze.getName();
				String chartPath;
				advanceProgress(entry, 1);
				// Only names ending in ".snmap" (any case) are installed; every other entry is a
				// notice or is skipped.
				installEntry = endsWith(entry, ".snmap", true);
				if (installEntry) {
					// Drop the entry's folder when the destination already ends with it.
					if (endsWith(destPath, "/" + new File(entry).getParent() + "/", true))
						chartPath = destPath + new File(entry).getName();
					else
						chartPath = destPath + ze.getName();
				} else {
					isLegalNotice = entry.regionMatches(true, 0, "legalNotice", 0, 11);

					if (isLegalNotice) {
						// ZipInputStream reads stop at the end of the current entry, so the notice
						// cannot consume the next entry.
						readLegalNotice(entry, zin);
						continue;
					}
					tskip++;
					logInfo(String.format("%s : %s", entry, "SKIPPED"));
					continue;
				}
				// E.g. destPath "/sd/charts/" and entry "charts/a.snmap" give
				// "/sd/charts/a.snmap", while "maps/a.snmap" gives "/sd/charts/maps/a.snmap".
				File destFile = new File(chartPath);
				// Entries whose resolved path leaves destPath, such as names containing "..", are
				// counted as failed and never written.
				if (!isInside(new File(destPath), destFile)) {
					terr++;
					logError(chartPack, String.format("%s : %s", entry, "invalid entry path"));
					logInfo(String.format("%s : %s", entry, "FAILED"));
					continue;
				}

				File destDir = destFile.getParentFile();
				if (destDir != null && !destDir.isDirectory())
					destDir.mkdirs();

				int len;
				boolean success = false;
				File dest;
				dest = new File(destFile+".__tmp");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(dest, false);
					// Reads only the current entry's bytes; -1 marks the end of that entry, not of
					// the zip.
					while ((len = zin.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, len);
					}
					success = true;
				} catch (Exception ex) {
					logError(chartPack, ex.getLocalizedMessage());
					ex.printStackTrace();
				} finally {
					// An IOException from close is not caught here; it reaches the outer catch and
					// stops the loop over the remaining entries.
					if (out != null)
						out.close();
				}
				if (success) {
					// Validates the written copy, not the zip stream, which has already been
					// consumed.
					InputStream in2 = new FileInputStream(dest);
					success = validateZip(entry, in2);
					in2.close();
					if (success) {
						destFile.delete();
						success = dest.renameTo(destFile);
						if (success)
							installedFiles.add(chartPath);
						else
							logError(chartPack, String.format("%s : rename to %s FAILED", entry, destFile));
					} else {
						logError(chartPack, String.format("%s : %s", entry, "Check FAILED"));
						dest.delete();
					}
				}
				if (success)
					tinst++;
				else
					terr++;
				logInfo(String.format("%s : %s", entry, success ? "OK" : "FAILED"));
			}
		} catch (IOException ex) {
			logError(chartPack, ex.getLocalizedMessage());
		}
		// Removal is deferred and the field nulled, so later advanceProgress calls stop touching
		// the view.
		if (progressView != null) {
			ProgressContainer.getInstance().removeViewDeferred(progressView);
			progressView = null;
		}
		Context ctx = ScanNavActivity.getAppContext();
		StringBuffer msg = new StringBuffer();
		msg.append(ctx.getText(R.string.installpackage) + chartPack + "\n");
		msg.append(ctx.getText(R.string.installdest) + destPath + "\n");
		msg.append(ctx.getText(R.string.installedok) + Integer.toString(tinst) + "\n");

		if (terr > 0)
			msg.append(ctx.getText(R.string.installedfailed) + Integer.toString(terr) + "\n");
		if (tskip > 0)
			msg.append(ctx.getText(R.string.installedskipped) + Integer.toString(tskip) + "\n");
		String legalNotice = findLegalNotice();
		if (legalNotice != null) {
			msg.append(legalNotice);
		}
		if (log != null) {
			msg.append("\n" + log + "\n");
		}
		if (errors != null) {
			msg.append("\n*** " + ctx.getText(R.string.installerrors));
			msg.append(":\n" + errors.toString() + "\n");
		}
		ScanNavActivity.showMessage(msg.toString(), R.string.installresults);
		// The destination is registered only when at least one chart was installed.
		if (tinst > 0)
			ScanNavActivity.addChartDirectoryLater(destPath);
		// Resets the shared state so the next install starts with empty logs and notices.
		log = null;
		errors = null;
		legalNotices = null;
		return installedFiles;
	}
}
