/*
 * Runs a catalog's folder browse on a background thread and merges the result into the
 * ChartManager's list on the UI thread. With reload set, the constructor moves the current list to
 * pendingCharts so readers keep seeing it while the browse runs. onPostExecute clears
 * pendingCharts again and removes the catalog from browsingFolders on both success and failure.
 */
package com.valsania.scannav.charts;

import android.os.AsyncTask;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

import java.util.ArrayList;

class ChartLoadTask extends AsyncTask<Void, Void, ArrayList<ChartInfo>> {
	  final ChartManager chartManager;
	  ChartCatalog catalog;
	  boolean reload;

	  ChartLoadTask(ChartManager chartManager, ChartCatalog catalog, boolean reload) {
	    this.chartManager = chartManager;
	    this.reload = reload;

	    synchronized (chartManager) {
	      if (this.reload) {
	        chartManager.pendingCharts = chartManager.currentCharts();
	        chartManager.charts = null;
	      }
	    }

	    this.catalog = catalog;
	    // Suppresses the per-chart toasts during the browse.
	    catalog.quiet = true;
	  }

	  @Override
	  protected ArrayList<ChartInfo> doInBackground(Void... theVoid) {
	    return ChartCatalog.browseFolder(catalog);
	  }

	  @Override
	  protected void onPostExecute(ArrayList<ChartInfo> results) {
	    if (results != null) {
	      synchronized (chartManager) {
	        // merge with charts that have been added while we were browsing
	        ArrayList<ChartInfo> charts = chartManager.charts;
	        if (charts != null) {
	          for (int i = 0; i < charts.size(); i++) {
	            ChartInfo o = charts.get(i);
	            for (int j = 0; j < results.size(); j++)
	              if (results.get(j).getName().equals(o.getName())) {
	                o = null;
	                break;
	              }
	            if (o != null) {
	              results.add(o);
	            }
	          }
	        }
	        chartManager.charts = results;
	        if (reload) {
	        	chartManager.pendingCharts = null;
	        }
	        chartManager.browsingFolders.remove(catalog);
	      }
	    } else {
	      synchronized (chartManager) {
	    	  if (reload) {
	    		  chartManager.pendingCharts = null;
	    	  }
	    	  chartManager.browsingFolders.remove(catalog);
	      }
	    }

	    ChartCatalog.hideProgress(catalog);
	    // Failures gathered by the browse are shown together in one message.
	    String s = catalog.errorLog;
	    if (s.length() > 0) {
	      ScanNavActivity.showMessage(s, R.string.title_unreadablecharts);
	    }
	  }
	}
