/*
 * Holds the combined chart list of the loaded folders and answers drawing and lookup queries
 * against it. loadFolder reads a folder's catalog file and falls back to browseFolder, which
 * starts a ChartLoadTask unless that folder is already being browsed. Readers use currentCharts,
 * which returns pendingCharts while a reload runs, and the public query methods lock the manager.
 * Two shared preferences set a debug flag and a priority that scales the target scale used by
 * selectCharts.
 */
package com.valsania.scannav.charts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLChart;
import com.valsania.scannav.graphics.MLGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class ChartManager
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  CharSequence statusText = null;
  ArrayList charts = null;
  ArrayList pendingCharts = null;
  HashMap catalogsByFolder = new HashMap();
  /**
   * Catalogs whose browse is running; browseFolder adds them and ChartLoadTask removes them when
   * it finishes.
   */
  protected transient HashSet browsingFolders = new HashSet();
  static boolean debugLogging;
  private static int priority;
  private static float priorityScale = 1.0F;
  
  final synchronized ArrayList currentCharts()
  {
    if (this.pendingCharts != null) return this.pendingCharts;
    return this.charts;
  }
  
  public ChartManager()
  {
    Context context = ScanNavActivity.getAppContext();
    if (context == null)
    {
      Log.e("ChartManager", "Internal error: MLChartManager constructor without context");

      this.statusText = "loading charts";
    } else {
      this.statusText = context.getText(R.string.msg_loadingcharts);
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      
      debugLogging = sharedPref.getBoolean("debug_showloadedcharts", debugLogging);
      priority = sharedPref.getInt("pref_chartspriority", priority);
      sharedPref.registerOnSharedPreferenceChangeListener(this);
    }
    updatePriority();
  }

  private void updatePriority()
  {
    if (priority > 0) {
      // A positive priority raises the factor by a tenth per step, so 5 gives 1.5; a negative one
      // lowers it by a hundredth, so -20 gives 0.8.
      priorityScale = 1.0F + priority / 10.0F;
    }
    else if (priority < 0)
    {
      priorityScale = (100 + priority) / 100.0F;
    }
    else
      priorityScale = 1.0F;
  }

  private boolean intersects(Rect selectedArea, Region currentRegion)
  {
    // quickReject is a cheap bounds test. Only when it cannot rule the area out is the exact
    // intersection computed, and op returns whether that result is non-empty.
    if (!currentRegion.quickReject(selectedArea))
    {
      Region reg1 = new Region();
      return reg1.op(selectedArea, currentRegion, Region.Op.INTERSECT);
    }
    return false;
  }

  public synchronized void drawCharts(Canvas canvas)
  {
    ArrayList charts = currentCharts();
    if (charts == null) return;

    Rect clip = canvas.getClipBounds();

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setARGB(255, 255, 0, 0);
    paint.setStrokeWidth(0.0F);

    for (int i = 0; i < charts.size(); i++)
    {
      ChartInfo mlc = (ChartInfo)charts.get(i);

      Rect bounds = mlc.getBounds2();

      // intersect both tests for overlap and shrinks bounds to it, so only the visible part of the
      // rectangle is drawn in red; the chart's outline path follows in blue.
      if (bounds.intersect(clip))
      {
        paint.setARGB(255, 255, 0, 0);
        canvas.drawRect(bounds, paint);

        Path path = mlc.getPath();
        if (path != null)
        {
          paint.setARGB(255, 0, 0, 255);
          canvas.drawPath(path, paint);
        }
      }
    }
  }

  public synchronized MLGroup selectCharts(float scale, RectF selectedArea)
  {
    // With a factor of 1.5, a request for 10 ranks charts by closeness to 15.
    scale *= priorityScale;
    ArrayList charts = currentCharts();
    if (charts == null) return null;

    Rect r = new Rect((int)selectedArea.left, (int)selectedArea.top, (int)selectedArea.right, (int)selectedArea.bottom);

    Region reg = new Region(r);
    // Sorts the shared list in place, so the order every other reader sees changes too.
    Collections.sort(charts, new ScaleComparator(scale));

    MLGroup group = new MLGroup();
    String selected = "Selected charts:";
    // Each chart claims only the part of the area still uncovered: the region loses each accepted
    // chart's outline bounds, and the walk stops once the region is empty. Stored bounds serve as
    // a quick filter before the chart and its path are loaded.
    for (int i = 0; (reg.isEmpty() == false) && (i < charts.size()); i++)
    {
      ChartInfo mlci = (ChartInfo)charts.get(i);
      if (intersects(mlci.getBounds2(), reg))
      {
        MLChart mlc = mlci.getChart();

        if (mlc != null)
        {
          Path path = mlc.getPath();
          RectF bounds = new RectF();
          path.computeBounds(bounds, true);

          r = new Rect((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);

          if (intersects(r, reg))
          {
            reg.op(r, Region.Op.DIFFERENCE);
            group.addToFront(mlc);
            selected = selected + "\n   " + mlc.getChartName();
          }
        }
      }
    }

    if (debugLogging) {
      ScanNavActivity.showToast(selected);
    }
    return group;
  }

  public synchronized float chartValueAt(double lon, double lat)
  {
    ArrayList charts = currentCharts();
    if (charts == null) return 0.0F;

    int y = (int)Math.round(GeoUtils.latToMercatorY(lat));
    int x = (int)Math.round(GeoUtils.degreesToMeters(lon));

    Collections.sort(charts, new ScaleComparator(10.0F));

    ChartInfo mlc = null;
    for (int j = 0; j < charts.size(); j++)
    {
      mlc = (ChartInfo)charts.get(j);

      if (!mlc.getBounds2().contains(x, y)) {
        continue;
      }
      MLChart mlchart = mlc.getChart();
      if (mlchart == null) {
        continue;
      }

      Path path = mlchart.getPath();

      RectF r = new RectF();
      path.computeBounds(r, true);

      if (r.contains(x, y))
      {
        return mlc.getScale();
      }

    }

    // When no chart contains the point, the last chart in sorted order gives the result, or 0 for
    // an empty list.
    return mlc != null ? mlc.getScale() : 0.0F;
  }

  public void clearFolder(String folder)
  {
    catalogFor(new File(folder)).clearCatalog();
  }

  public boolean loadFolder(String folder, boolean force)
  {
    File folderObj = new File(folder);
    if (!folderObj.isDirectory()) return false;

    ChartCatalog catalog = catalogFor(folderObj);
    boolean result = false;
    synchronized (this)
    {
      // A forced load starts a fresh list; otherwise the catalog's charts are appended to those
      // already loaded.
      if ((force) || (this.charts == null)) {
        this.charts = new ArrayList();
      }
      ArrayList catalogCharts = catalog.loadCatalog();
      if (catalogCharts != null)
      {
        this.charts.addAll(catalogCharts);
        result = true;
      }
    }
    // No catalog file could be read, so the folder is scanned in the background and the method
    // returns false.
    if (!result)
    {
      browseFolder(folder, force);
    }
    return result;
  }

  @TargetApi(11)
  public void browseFolder(String folder, boolean forceRecompute) { File folderObj = new File(folder);

    if (!folderObj.isDirectory()) {
      return;
    }
    ChartCatalog catalog = catalogFor(folderObj);

    synchronized (this) {
      // A second request for the same folder starts no task; a forced one only empties the current
      // list.
      if (this.browsingFolders.contains(catalog))
      {
        if (forceRecompute) {
          this.charts = new ArrayList();
        }if (debugLogging) {
          ScanNavActivity.showToast(String.format("Already browsing folder : %s", folderObj));
        }
        return;
      }
      this.browsingFolders.add(catalog);
    }

    ChartLoadTask task = new ChartLoadTask(this, catalog, forceRecompute);

    // The thread pool executor lets browses of different folders run in parallel.
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void preloadFolder(String folder)
  {
    ChartReloadTask preload = new ChartReloadTask(this);
		preload.execute(folder);
  }

  public synchronized void clearCharts()
  {
    this.charts = new ArrayList();
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    if (key.equals("debug_showloadedcharts"))
    {
      debugLogging = sharedPreferences.getBoolean("debug_showloadedcharts", debugLogging);
    }
    if (key.equals("pref_chartspriority"))
    {
      priority = sharedPreferences.getInt(key, priority);
      updatePriority();
    }
  }

  ChartCatalog catalogFor(File folder)
  {
    synchronized (this.catalogsByFolder)
    {
      // Keeps one catalog per folder; File keys compare by path, so the same path yields the same
      // catalog and its browse state.
      if (!this.catalogsByFolder.containsKey(folder))
      {
        this.catalogsByFolder.put(folder, new ChartCatalog(this, folder));
      }
      return (ChartCatalog)this.catalogsByFolder.get(folder);
    }
  }

  public int chartCount() {
    ArrayList charts = currentCharts();
    if (charts == null) return 0;
    return charts.size();
  }
}
