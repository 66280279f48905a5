/*
 * Lets callers read a chart pack's identifying and descriptive text, toggle its selection, test
 * its availability and clear its progress without depending on the class that implements it.
 */
package com.valsania.scannav.charts;

/**
 * One chart pack as the list, the downloader and the pack tasks see it (implemented by ChartPack).
 */
interface PackInfo {
   void setSelected(boolean value);

   boolean isAvailable();

   String getId();

   /** The folder name under the charts dir. */
   String getDisplayName();

   String getSubtitle();

   String getTitle();

   String getLegalNotice();

   String getVersion();

   /** Clears the progress counters. */
   void reset();
}
