/*
 * AsyncTask that takes one chart file path. It finds the owner's catalog for the file's folder,
 * loads that folder first if the catalog has no chart list, reloads the chart and merges the
 * result into the owner's shared list. ChartManager's monitor guards both the folder check and the
 * merge.
 */
package com.valsania.scannav.charts;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Reloads one chart file in the background. It stores the result in owner.charts, replacing the
 * first entry with the same name or else appending.
 */
class ChartReloadTask extends AsyncTask<String, Void, ChartReference> {
    final ChartManager owner;

    ChartReloadTask(ChartManager owner) {
        this.owner = owner;
    }

    @Override
    protected ChartReference doInBackground(String... params) {
        // Only the first parameter is read; exactly one path is expected.
        String chartPath = params[0];
        // The chart's parent directory selects the catalog.
        File chartDir = (new File(chartPath)).getParentFile();
        ChartCatalog catalog = owner.catalogFor(chartDir);
        // The null check and folder load share the owner's lock, so concurrent tasks do not both
        // load the same folder.
        synchronized (owner) {
            if ((catalog.charts == null)) {
                owner.loadFolder(chartDir.getAbsolutePath(), false);
            }
        }
        // Runs outside the lock, after any folder load.
        ChartCatalog.loadCatalogIfNeeded(catalog);
        // A null reference means nothing is merged and the task returns null.
        ChartReference ref = ChartCatalog.reloadChart(catalog, chartPath);
        if (ref != null) {
            String refName = ref.getName();
            // owner.charts is changed only under the owner's lock.
            synchronized (owner) {
                // A folder reload clears the list to collect charts added while it browses.
                if (owner.charts == null)
                    owner.charts = new ArrayList();
                boolean replaced = false;
                for (int i = 0; i < owner.charts.size(); i++) {
                    ChartInfo chart = (ChartInfo) owner.charts.get(i);
                    // Charts match by name, so reloading A when the list holds [B, A] replaces the
                    // entry at index 1.
                    if (chart.getName().equals(refName)) {
                        owner.charts.set(i, ref);
                        replaced = true;
                        break;
                    }
                }
                if (replaced == false)
                    owner.charts.add(ref);

            }
            return ref;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ChartReference result) {
        // Does nothing beyond the superclass, so callers see the result only through the owner's
        // chart list.
        super.onPostExecute(result);
    }
}
