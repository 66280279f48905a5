/*
 * Keeps one folder's list of chart references and saves it in curlib.mlb, one flattened reference
 * per line. browseFolder scans the folder's .snmap files into a pending list and rewrites
 * pendingreload.mlb after each new chart. A browse that stops midway therefore resumes by skipping
 * the names already recorded there. At the end the pending list becomes charts, curlib.mlb is
 * rewritten and the checkpoint is deleted. reloadChart adds or replaces a single chart in
 * whichever list is active, and shared state is guarded by locking the catalog instance.
 */
package com.valsania.scannav.charts;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLChart;
import com.valsania.scannav.widgets.MLProgressView;
import com.valsania.scannav.widgets.ProgressContainer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class ChartCatalog {
  final ChartManager manager;
  ArrayList charts;
  /**
   * List built by a browse; it is non-null only while browseFolder runs, and reloadChart and
   * loadCatalogIfNeeded test it to detect a running browse.
   */
  private ArrayList pendingCharts;
  /**
   * Maps bare file names to pending entries, so files already recorded by the checkpoint or by
   * reloadChart are not loaded again.
   */
  private HashMap pendingByName;
  File folder;
  /**
   * Newline-separated paths of charts that failed to load; it is reset at the start of each
   * browse, and ChartLoadTask shows it when non-empty.
   */
  String errorLog;
  /**
   * Stays -1 until a browse has listed the folder.
   */
  private int totalFiles;
  private int processedFiles;
  private MLProgressView progressView;
  /**
   * When true, the per-chart toast after a successful load is suppressed; ChartLoadTask sets it.
   */
  boolean quiet;

  ChartCatalog(ChartManager chartManager, File folder){
    
    this.manager = chartManager;
    this.errorLog = "";
    this.totalFiles = -1;
    this.processedFiles = 0;
    this.charts = null;
    this.pendingCharts = null;
    this.pendingByName = null;
    this.progressView = null;
    this.quiet = false;
    this.folder = folder;
  }

  /**
   * Returns the list read from curlib.mlb, or null when the file is missing or unreadable. In that
   * case charts is set to an empty list, so callers can tell a missing catalog from an empty one.
   */
  final ArrayList loadCatalog() {
    this.folder.getAbsolutePath();
    String filename = this.folder + "/curlib.mlb";
    ArrayList charts = readCatalog(filename);
    if (charts != null){
      this.charts = charts;
    } else{
      this.charts = new ArrayList();
    }

    return charts;
  }

  /**
   * Parses one reference per line and hands unflatten the catalog's own directory; lines that give
   * null are dropped. A missing file returns null without logging, while other read errors are
   * logged and also return null.
   */
  private synchronized ArrayList readCatalog(String filename) {
    try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
      ArrayList charts = new ArrayList();
      String parent = new File(filename).getParent();

      while (true) {
        String s = r.readLine();
        if (s == null){
          break;
        }

        ChartReference chart = ChartReference.unflatten(s, parent);
        if (chart != null)
          charts.add(chart);
      }

      return charts;
    }
    catch (FileNotFoundException e)
    {
      return null;
    }
    catch (IOException e)
    {
      Log.e("ChartManager", "IO Exception Loading Chart Catalog " + filename, e);
    }
    return null;
  }

  private synchronized boolean writeCatalog(ArrayList charts, String filename)
  {
    // FileWriter truncates any existing file, so the catalog is replaced rather than appended to.
    try (BufferedWriter w = new BufferedWriter(new FileWriter(filename)))
    {
      String parent = new File(filename).getParent();

      // A bad entry is logged and skipped so the rest still save, and the method still returns
      // true. It returns false only when the file itself cannot be opened or written.
      for (int i = 0; i < charts.size(); i++)
      {
        ChartReference mlc = (ChartReference)charts.get(i);
        try
        {
          String s = mlc.flatten(parent);
          if (s == null)
            throw new RuntimeException("failed to flatten String");
          w.write(s);
          w.newLine();
        }
        catch (Exception ex)
        {
          Log.e("ChartManager", "Invalid chart Entry " + i + " " + (mlc == null ? "null" : mlc.getName()) + " while saving " + filename, ex);
        }
      }

      return true;
    }
    catch (FileNotFoundException e)
    {
      Log.e("ChartManager", "File Not found Saving Chart Catalog " + filename, e);
    }
    catch (IOException e)
    {
      Log.e("ChartManager", "IO Exception Saving Chart Catalog " + filename, e);
    }
    return false;
  }

  /**
   * Loads one chart file into the list being built: pendingCharts during a browse, otherwise
   * charts. It replaces the entry with the same file name, or else is appended. Outside a browse,
   * curlib.mlb is rewritten at once. During a browse, only the name map is updated, and the file
   * is written when the browse ends. Failures are appended to errorLog and return null.
   */
  static ChartReference reloadChart(ChartCatalog catalog, String filename)
  {
    synchronized (catalog)
    {
      MLChart mlc = new MLChart();
      if (!mlc.load(filename, false))
      {
        catalog.errorLog += "\n" + filename;

        ScanNavActivity.showToast("Failed to load chart " + filename);
        Log.e("ChartManager", "Failed to load chart " + filename);
        return null;
      }

      // make sure the chart's path is loaded
      Path path = mlc.getPath();
      RectF bounds = new RectF();
      path.computeBounds(bounds, true);

      synchronized (catalog) {
        ArrayList charts = null;

        if (catalog.pendingCharts == null)
          charts = catalog.charts;
        else {
          charts = catalog.pendingCharts;
        }

        if (charts == null) {
          Log.e("ChartManager", "ReloadChart charts is null!!! : " + filename);
          return null;
        }
        ChartReference ci = new ChartReference(mlc);

        ci.releaseChart();

        // Entries match on bare file name only, so /a/x.snmap replaces an entry named /b/x.snmap;
        // with no match the chart is appended.
        String f = new File(filename).getName();
        int i = 0;
        while (i < charts.size() && !new File(((ChartInfo)charts.get(i)).getName()).getName().equals(f))
          i++;
        if (i < charts.size())
          charts.set(i, ci);
        else
          charts.add(ci);

        if (catalog.pendingCharts != null)
          catalog.pendingByName.put(f, ci);
        else {
          // Writes the whole charts list back, not just the changed entry.
          catalog.writeCatalog(catalog.charts, catalog.folder + "/curlib.mlb");
        }

        return ci;
      }
    }
  }

  static ArrayList browseFolder(ChartCatalog catalog)
  {
    // Failures found during this browse accumulate from here on.
    catalog.errorLog = "";

    synchronized (catalog) {
      catalog.pendingByName = new HashMap();
      // Resumes from the checkpoint of an earlier unfinished browse when its file exists; the
      // names in it are skipped below.
      catalog.pendingCharts = catalog.readCatalog(catalog.folder + "/pendingreload.mlb");
      if (catalog.pendingCharts == null) {
        catalog.pendingCharts = new ArrayList();
      }

      for (int i = 0; i < catalog.pendingCharts.size(); i++) {
        ChartInfo mlc = (ChartInfo)catalog.pendingCharts.get(i);
        String f = new File(mlc.getName()).getName();
        catalog.pendingByName.put(f, mlc);
      }
    }

    SnmapFilenameFilter filter = new SnmapFilenameFilter(catalog);
    // A null folder or one that cannot be listed gives null files, which leads to the null return
    // at the end.
    File[] files = catalog.folder == null ? null : catalog.folder.listFiles(filter);

    if (files != null) {
      int numFiles = files.length;
      // The progress view may be null, and then each file's progress message is shown as a toast
      // instead.
      catalog.progressView = ProgressContainer.getInstance().createProgressView();
      if (catalog.progressView != null) {
        catalog.progressView.setMaxProgress(numFiles);
        catalog.progressView.setProgress(0);
        catalog.progressView.setProgressText(catalog.manager.statusText);
      }
      catalog.totalFiles = numFiles;
      catalog.processedFiles = 0;

      if (ChartManager.debugLogging) {
        ScanNavActivity.showToast(String.format("Browsing %d charts in folder %s", files.length, catalog.folder));
      }

      for (int i = 0; i < files.length; i++) {
        String filename = files[i].getName();
        catalog.processedFiles += 1;

        // For example, with status text Loading charts the third of ten files gives Loading charts
        // 3/10 : x.snmap.
        String msg = String.format("%s %d/%d : %s", catalog.manager.statusText, catalog.processedFiles, catalog.totalFiles, filename);

        MLProgressView v = catalog.progressView;
        if (v != null) {
          v.setProgress(catalog.processedFiles);
          v.setProgressText(msg);
        } else {
          ScanNavActivity.showToast(msg);
        }

        filename = files[i].getAbsolutePath();
        String f = new File(filename).getName();

        // Files already recorded by the checkpoint or by reloadChart are not loaded again.
        if (catalog.pendingByName.containsKey(f)) {
          if (ChartManager.debugLogging)
            String.format("Chart %s already browsed, skipping", f);
        }
        else {
          MLChart mlc = new MLChart();

          if (!mlc.load(filename, true))
          {
            synchronized (catalog) {
              catalog.errorLog = (catalog.errorLog + "\n" + filename);
            }

            ScanNavActivity.showToast("Failed to load chart " + filename);
          }
          else {
            Path path = mlc.getPath();

            RectF r = new RectF();
            path.computeBounds(r, true);

            if (!catalog.quiet) {
              msg = String.format("%d/%d : %s", i, files.length, mlc.getChartName());

              if (!catalog.quiet) {
                ScanNavActivity.showToast(msg);
              }
            }
            synchronized (catalog)
            {
              // reloadChart may have put this file in the pending list while it was loading here.
              if (catalog.pendingByName.containsKey(f))
                continue;
              ChartReference ref = new ChartReference(mlc);
              ref.releaseChart();

              catalog.pendingByName.put(f, ref);
              catalog.pendingCharts.add(ref);

              // Rewrites the checkpoint after every new chart, so if the browse stops only the
              // chart being loaded is lost.
              catalog.writeCatalog(catalog.pendingCharts, catalog.folder + "/pendingreload.mlb");
            }
          }
        }
      }

      // Swaps in the finished list, rewrites curlib.mlb and deletes the checkpoint. Clearing
      // pendingByName and pendingCharts here ends the browse as far as reloadChart and
      // loadCatalogIfNeeded can see.
      synchronized (catalog){
        catalog.pendingByName = null;
        catalog.charts = catalog.pendingCharts;
        catalog.pendingCharts = null;
        catalog.writeCatalog(catalog.charts, catalog.folder + "/curlib.mlb");
        new File(catalog.folder, "pendingreload.mlb").delete();

        return catalog.charts;
      }
    }

    // The folder could not be listed: no browse is running, so reloads go to charts again.
    synchronized (catalog) {
      catalog.pendingByName = null;
      catalog.pendingCharts = null;
    }
    return null;
  }

  static void hideProgress(ChartCatalog catalog)
  {
    // Removal is deferred to the progress container, and nulling the field makes a second call do
    // nothing.
    if (catalog.progressView != null)
    {
      ProgressContainer.getInstance().removeViewDeferred(catalog.progressView);
      catalog.progressView = null;
    }
  }

  static void loadCatalogIfNeeded(ChartCatalog catalog)
  {
    synchronized (catalog)
    {
      // While a browse runs its pending list is the one in use, so the catalog file is not read
      // over it.
      if (catalog.pendingCharts == null)
        catalog.loadCatalog();
    }
  }

  public void clearCatalog()
  {
    // After this, charts stays null until loadCatalog or a browse sets it, so reloadChart outside
    // a browse logs an error and returns null.
    new File(this.folder, "curlib.mlb").delete();
    this.charts = null;
  }
}
