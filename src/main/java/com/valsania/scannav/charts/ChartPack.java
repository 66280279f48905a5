/*
 * Holds one chart pack, with its chart list and the counters that download code updates. parseXml
 * fills it from a catalogue XML element: identity fields, links, charts with their summed sizes,
 * and a legal notice matched to the user's languages. loadCustom fills it from a local folder,
 * turning each accepted file into a chart. activeDownloads, installedCount and failedCount feed
 * getPendingCount, and reset clears them, the failed map and the completed flag before a new run.
 */
package com.valsania.scannav.charts;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import com.valsania.scannav.ScanNavActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ChartPack implements PackInfo {
   final ChartPackRegistry registry;

   private String packId;
   private String name;
   private String title;
   private String subtitle;
   private String version;
   private String edition;
   private String legalNotice;
   private boolean available;
   private boolean upToDate;
   private String subdir;
   private int chartCount;
   /**
    * Sum of chart sizes in bytes; each += casts the long total back to int, so totals beyond
    * Integer.MAX_VALUE wrap.
    */
   private int totalSize;
   private boolean custom;
   /**
    * PackLink objects from parseXml; loadCustom sets this to null, so readers must allow for null.
    */
   private ArrayList links;
   /**
    * ChartEntry objects; getCharts hands out this very list, so changes made through it affect the
    * pack.
    */
   private ArrayList charts;
   /**
    * Failed charts keyed by file name in insertion order; null until the first failure and again
    * after reset.
    */
   private LinkedHashMap failedCharts;
   private boolean selected;
   private int activeDownloads;
   private int installedCount;
   private int failedCount;
   /**
    * Files found on disk, by loadCustom's filter or refreshFileCount's .snmap filter; separate
    * from chartCount, which counts catalogue or folder entries.
    */
   private int fileCount;
   private boolean downloading;
   private boolean completed;

   ChartPack(ChartPackRegistry registry) {
      this.registry = registry;
      this.packId = null;
      this.name = null;
      this.title = null;
      this.subtitle = null;
      this.version = null;
      this.edition = null;
      this.legalNotice = null;
      this.available = false;
      this.upToDate = false;
      this.custom = false;
      this.subdir = null;
      this.chartCount = 0;
      this.totalSize = 0;
      this.links = new ArrayList();
      this.charts = new ArrayList();
      this.failedCharts = null;
      this.selected = false;
      this.installedCount = 0;
      this.activeDownloads = 0;
      this.failedCount = 0;
      this.fileCount = 0;
      this.downloading = false;
      this.completed = false;
   }

   public boolean isCustom() {
      return this.custom;
   }

   public boolean isDownloadable() {
      return !this.custom && this.available;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public boolean isUpToDate() {
      return this.upToDate;
   }

   /**
    * Returns false without touching any field when dir is not a directory. A null tag falls back
    * to the folder name, so folder Coast gives id and name Coast. Each file accepted by
    * CustomPackFileFilter becomes a ChartEntry without md5, and its size is added to totalSize.
    */
   public boolean loadCustom(File dir,
         String tag) {

      if (dir.isDirectory()) {
         this.subdir = dir.getName();
         if (tag == null) {
            tag = dir.getName();
         }
      }
      else {
         return false;
      }

      this.packId = tag;
      this.name = tag;
      this.title = "Custom pack";
      this.subtitle = "installation manuelle";
      this.version = "Custom";
      this.edition = "Unkown";
      this.available = false;
      this.upToDate = false;
      this.custom = true;
      this.links = null;
      this.charts = new ArrayList();
      this.totalSize = 0;
      this.chartCount = 0;

      FilenameFilter filter = new CustomPackFileFilter(this);
      File[] files = dir.listFiles(filter);
      fileCount = files.length;
      ChartEntry chartEntry;
      for (File file : files) {
         chartEntry = new ChartEntry(this.registry);
         chartEntry.fileName = file.getName();
         chartEntry.md5 = null;
         chartEntry.fileSize = file.length();
         chartEntry.modTime = file.lastModified();
         this.charts.add(chartEntry);
         totalSize += chartEntry.fileSize;
         chartCount += 1;
      }

      return true;
   }

   /**
    * Returns false and leaves the pack unchanged when the element has no id attribute. Each child
    * lookup receives the current field value as its fallback argument.
    */
   public boolean parseXml(Element source) {
      Node valueAttr = source.getAttributes().getNamedItem("id");
      if (valueAttr == null) {
         return false;
      }

      this.packId = valueAttr.getNodeValue();
      this.name = this.registry.getChildText(source, "name", this.name);
      this.title = this.registry.getChildText(source, "title", this.title);
      this.subtitle = this.registry.getChildText(source, "subtitle", this.subtitle);
      this.version = this.registry.getChildText(source, "version", this.version);
      this.edition = this.registry.getChildText(source, "edition", this.edition);
      this.available = ChartPackRegistry.getBooleanTag(this.registry, source, "isavailable", this.available);
      this.upToDate = ChartPackRegistry.getBooleanTag(this.registry, source, "isuptodate", this.upToDate);

      this.custom = false;

      // links is replaced only when at least one link element exists anywhere below source;
      // otherwise the previous list stays.
      NodeList nodes = source.getElementsByTagName("link");
      if (nodes != null && nodes.getLength() != 0) {
         this.links = new ArrayList();
         for (int i = 0; i < nodes.getLength(); i++) {
            PackLink link = new PackLink(this.registry);
            Node node = nodes.item(i);
            link.format = ChartPackRegistry.getAttributeValue(link.parent, node, "format", link.format);
            link.fileName = ChartPackRegistry.getAttributeValue(link.parent, node, "fname", link.fileName);
            link.md5 = ChartPackRegistry.getAttributeValue(link.parent, node, "md5", link.md5);
            link.fileSize = ChartPackRegistry.getLongAttribute(link.parent, node, "fsize", link.fileSize);
            link.modTime = ChartPackRegistry.getLongAttribute(link.parent, node, "mtime", link.modTime);
            node.getNodeValue();
            this.links.add(link);
         }
      }

      nodes = source.getElementsByTagName("charts");
      if (nodes != null) {
         // Charts, totalSize and chartCount are rebuilt from zero on each parse; chart elements
         // are collected from every charts element at any depth.
         this.charts = new ArrayList();
         this.totalSize = 0;
         this.chartCount = 0;
         for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            NodeList chartList = element.getElementsByTagName("chart");
            if (nodes == null && chartList.getLength() == 0) {
               continue;
            }

            for (int j = 0; j < chartList.getLength(); j++) {
               ChartEntry chart = new ChartEntry(this.registry);
               Node node = chartList.item(j);
               chart.fileName = ChartPackRegistry.getAttributeValue(chart.parent, node, "fname", chart.fileName);
               chart.md5 = ChartPackRegistry.getAttributeValue(chart.parent, node, "md5", chart.md5);
               chart.fileSize = ChartPackRegistry.getLongAttribute(chart.parent, node, "fsize", chart.fileSize);
               chart.modTime = ChartPackRegistry.getLongAttribute(chart.parent, node, "mtime", chart.modTime);
               node.getNodeValue();
               this.charts.add(chart);
               // Example: two charts of 1000 and 2500 bytes end with totalSize 3500 and chartCount
               // 2.
               totalSize += chart.fileSize;
               chartCount += 1;
            }
         }
      }

      nodes = source.getElementsByTagName("meta");
      if (nodes != null) {
         ArrayList strings = new ArrayList();
         String notice = null;
         HashMap map = null;
         for (int i = 0; i < nodes.getLength(); i++) {
            Node node;
            Element element = (Element) nodes.item(i);
            NodeList chartList = element.getElementsByTagName("file");
            if (nodes == null && chartList.getLength() == 0) {
               continue;
            }

            for (int j = 0; j < chartList.getLength(); j++) {
               node = chartList.item(j);
               String fileName = ChartPackRegistry.getAttributeValue(this.registry, node, "fname", "");
               // Only names starting with legalNotice in any letter case are kept, keyed in upper
               // case, with the element's text as value: legalNotice-fr.txt becomes
               // LEGALNOTICE-FR.TXT.
               if (fileName.length() >= 11 && fileName.substring(0, 11).compareToIgnoreCase("legalNotice") == 0) {
                  if (map == null) {
                     map = new HashMap();
                  }
                  map.put(fileName.toUpperCase(), node.getTextContent());
               }
            }
         }

         if (map != null) {
            String key = null;
            boolean found = false;
            Context context = ScanNavActivity.getAppContext();
            // Example: locales de then fr, with only LEGALNOTICE-FR.TXT present, stop at fr; with
            // neither language present the key falls back to LEGALNOTICE.TXT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               /* Pick the appropriate legal notice */
               LocaleList list = context.getResources().getConfiguration().getLocales();
               int languages = list.size();
               for (int n = 0 ; n < languages ; n++) {
                  /*ISO639 name*/
                  Locale locale = list.get(n);
                  String language = locale.getLanguage();
                  found = language == "en";
                  if (found) {
                     key = "LEGALNOTICE.TXT"; //!< Discard any other option and exit
                     break;
                  }
                  key = String.format("LEGALNOTICE-%s.TXT", language.toUpperCase());
                  found = map.containsKey(key);
                  if (found) { //!< Pick the first locale-matched legal notice and exit
                     break;
                  }
               }
               if (!found) { //!< Pick english legal notice as the fallback
                  key = "LEGALNOTICE.TXT";
               }
            }
            else { /* Android 7.0- */
               /* Pick the appropriate legal notice */
               key = String.format("LEGALNOTICE-%s.TXT", context.getResources().getConfiguration().locale.getLanguage().toUpperCase());
               // Older releases check only the single configured locale before the same fallback.
               if (!map.containsKey(key)) {
                  key = "LEGALNOTICE.TXT";
               }
            }

            // If even the fallback key is missing, notice stays null; with no legal notice files
            // at all, any earlier notice is also replaced by null.
            if (map.containsKey(key)) {
               notice = (String) map.get(key);
            }
         }
         this.legalNotice = notice;
      }
      return true;
   }

   public void markCompleted() {
      this.completed = true;
   }

   public void setSubdir(String value) {
      this.subdir = value;
   }

   public void setId(String value) {
      this.packId = value;
   }

   @Override public void setSelected(boolean value) {
      this.selected = value;
   }

   // PackInfo interface

   @Override public boolean isAvailable() {
      return this.available;
   }

   @Override public String getId() {
      return this.packId;
   }

   /**
    * The folder name wins over the id, so a pack loaded from folder Coast, or given one by
    * setSubdir, shows its subdir. ChartDownloader and refreshFileCount use this value as the
    * pack's folder name.
    */
   @Override public String getDisplayName() {
      return this.subdir == null ? this.packId : this.subdir;
   }

   @Override public String getSubtitle() {
      return this.subtitle;
   }

   @Override public String getTitle() {
      return this.title;
   }

   @Override public String getLegalNotice() {
      return this.legalNotice;
   }

   @Override public String getVersion() {
      return this.version;
   }

   /**
    * Clears only the per-run counters, the failed map and the completed flag; downloading,
    * selected, charts and fileCount keep their values.
    */
   @Override public void reset() {
      this.failedCharts = null;
      this.activeDownloads = 0;
      this.failedCount = 0;
      this.installedCount = 0;
      this.completed = false;
   }

   /**
    * processDownloads calls this only on a chart's first move to status 16, so each chart is
    * counted once there; the map keeps the latest entry per file name.
    */
   public void addFailedChart(ChartEntry chartEntry) {
      if (this.failedCharts == null) {
         this.failedCharts = new LinkedHashMap();
      }
      this.failedCharts.put(chartEntry.fileName, chartEntry);
      this.failedCount++;
   }

   /**
    * Counts .snmap files in dir/<display name>; a missing folder leaves the count at 0.
    */
   void refreshFileCount(File dir) {
      fileCount = 0;
      dir = new File(dir, this.getDisplayName());
      if (dir.isDirectory()) {
         FilenameFilter filter = new SnmapFileFilter(this);
         File[] files = dir.listFiles(filter);
         fileCount = files.length;
      }
   }

   public final ArrayList getCharts() {
      return this.charts;
   }

   public void startDownloading() {
      downloading = true;
   }

   public void stopDownloading() {
      downloading = false;
   }

   /**
    * Undoes one incrementActive; processDownloads calls it before re-enqueueing a chart, and
    * enqueue adds the count back.
    */
   public void releaseActive() {
      --activeDownloads;
   }

   public int getInstalledCount() {
      return installedCount;
   }

   public int getFailedCount() {
      return this.failedCount;
   }

   public LinkedHashMap getFailedCharts() {
      return this.failedCharts;
   }

   public int getChartCount() {
      return this.chartCount;
   }

   /**
    * Counts downloads started but not yet settled: 10 active with 6 installed and 1 failed leaves
    * 3 pending.
    */
   public int getPendingCount() {
      return this.activeDownloads - (this.installedCount + this.failedCount);
   }

   public int getFileCount() {
      return this.fileCount;
   }

   public int getTotalSize() {
      return this.totalSize;
   }

   public void incrementInstalled() {
      ++installedCount;
   }

   public void incrementActive() {
      ++activeDownloads;
   }

   public boolean isCompleted() {
      return completed;
   }

   public boolean isDownloading() { return downloading; }
}
