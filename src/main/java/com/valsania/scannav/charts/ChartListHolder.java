/*
 * Shows one chart pack as a row of a list and handles that row's buttons. The constructor looks up
 * the row's child views once, registers itself as the click listener of each button the layout
 * has, and binds the given position. Each bind reads the pack at that position from the adapter's
 * visible items and uses its installed, failed, pending and chart counts to set button states, the
 * expanded details, the progress bar and the summary text. The last bound position is stored, and
 * every button action is sent to the adapter or fragment with that position. The details and
 * result areas only show for the adapter's selected position.
 */
package com.valsania.scannav.charts;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.text.Strings;

import com.valsania.scannav.R;
import com.valsania.scannav.widgets.MLProgressView;

import java.text.DecimalFormat;

/**
 * Child views that a row layout lacks stay null, and the updates to them are skipped.
 */
class ChartListHolder implements View.OnClickListener {
    private TextView idText = null;
    private TextView chartNameText = null;
    private TextView detailsText = null;
    private TextView legalNoticeText = null;
    private View moreInfoView = null;
    private View purchaseButton = null;
    private View buttonsView = null;
    private MLProgressView progressView = null;
    private View resultView = null;
    private TextView resultText = null;
    private View resultDetailsButton = null;
    private View downloadButton = null;
    private View cancelButton = null;
    private View uninstallButton = null;
    /**
     * Stays -1 until a bind finishes, and onClick passes this value on, so button actions target
     * the item that was last bound rather than the constructor's position.
     */
    private int boundPosition = -1;
    final ChartsAdapter adapter;

    /**
     * Buttons found in the row share this holder as their listener, and onClick tells them apart
     * by view id.
     */
    ChartListHolder(ChartsAdapter adapter, View row, int position) {
        this.adapter = adapter;
        idText = (row.findViewById(R.id.id));
        chartNameText = (row.findViewById(R.id.chartname));
        moreInfoView = row.findViewById(R.id.moreinfo);
        detailsText = (row.findViewById(R.id.detailstxt));
        legalNoticeText = (row.findViewById(R.id.legalnotice));
        buttonsView = row.findViewById(R.id.buttons);
        progressView = (row.findViewById(R.id.progress));
        resultView = row.findViewById(R.id.result);
        resultText = (row.findViewById(R.id.txtresult));
        purchaseButton = row.findViewById(R.id.butpurchase);
        if (purchaseButton != null)
            purchaseButton.setOnClickListener(this);
        resultDetailsButton = row.findViewById(R.id.butresultdetails);
        if (resultDetailsButton != null)
            resultDetailsButton.setOnClickListener(this);
        downloadButton = row.findViewById(R.id.butdownload);
        if (downloadButton != null)
            downloadButton.setOnClickListener(this);
        cancelButton = row.findViewById(R.id.butcancel);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
        uninstallButton = row.findViewById(R.id.butuninstall);
        if (uninstallButton != null)
            uninstallButton.setOnClickListener(this);
        boundPosition = -1;
        bind(position);
    }

    void bind(int position) {
        ChartPack pack;
        // The position must be a valid index into the adapter's visible items.
        PackInfo item = (PackInfo) adapter.visibleItems.get(position);
        String id = item.getId();
        try {
            pack = (ChartPack) item;
        } catch (ClassCastException ex) {
            Log.e("ChartlistEntry", "Internal error: Not a SnMapPack entry!", ex);
            return;
        }
        // A pack is done once every chart is either installed or failed, for example 10 charts
        // with 7 installed and 3 failed; a pack with zero charts and zero counts also counts as
        // done.
        boolean isDone = (pack.getInstalledCount() + pack.getFailedCount()) == pack.getChartCount();
        if (isDone) {
            // Clearing the selection here makes the steps below treat a finished pack as idle,
            // with download enabled and cancel disabled.
            pack.setSelected(false);
            if (progressView != null)
                progressView.setVisibility(View.GONE);
            if (pack.getFailedCount() > 0 && !pack.isCompleted()) {
                // Marking the pack completed first means the error dialog shows once, because bind
                // runs again each time the row is redrawn.
                pack.markCompleted();
                ChartsListFragment.showErrors(adapter.fragment, pack);
            }
        }
        boolean isSelected = pack.isSelected();
        if (downloadButton != null) {
            // Download and cancel are always enabled in opposite states, and both are hidden for
            // packs that cannot be downloaded.
            downloadButton.setEnabled(!isSelected);
            downloadButton.setVisibility(pack.isDownloadable() ? View.VISIBLE : View.GONE);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(isSelected);
            cancelButton.setVisibility(pack.isDownloadable() ? View.VISIBLE : View.GONE);
        }
        if (uninstallButton != null) {
            uninstallButton.setVisibility(pack.getFileCount() > 0 ? View.VISIBLE : View.GONE);
        }
        if (idText != null) {
            idText.setText(id);
        }
        if (chartNameText != null) {
            chartNameText.setText(item.getTitle());
        }
        if (moreInfoView != null) {
            // Only the selected row shows the subtitle and version, the purchase button, the legal
            // notice and the buttons area.
            if (position == adapter.selectedPosition) {
                String info = item.getSubtitle() + '\n' + item.getVersion();
                if (detailsText != null) {
                    detailsText.setText(info);
                }
                if (purchaseButton != null) {
                    // Purchase shows only for packs that are neither up to date nor custom.
                    purchaseButton.setVisibility((!pack.isUpToDate() && !pack.isCustom()) ? View.VISIBLE : View.GONE);
                }
                if (legalNoticeText != null) {
                    String legal = item.getLegalNotice();
                    if (legal == null) {
                        legal = "";
                    }
                    // Strip trailing whitespace
                    legal = legal.replaceAll("\\s+$", "");
                    // Without a details view, subtitle and version go in front of the notice, as
                    // in "Sub\n1.2\n------\nText"; the notice is then never empty, so it stays
                    // visible.
                    if (detailsText == null) {
                        legal = Strings.concat3(info, "\n------\n", legal);
                    }
                    legalNoticeText.setText(legal);
                    // A notice made only of whitespace, such as "  \n", is empty after stripping
                    // and is hidden.
                    legalNoticeText.setVisibility(legal.isEmpty() ? View.GONE : View.VISIBLE);
                }
                moreInfoView.setVisibility(View.VISIBLE);
                buttonsView.setVisibility(View.VISIBLE);
            } else {
                moreInfoView.setVisibility(View.GONE);
                buttonsView.setVisibility(View.GONE);
            }
        }
        if (progressView != null) {
            // Progress stays visible after a run that had failures, so the failed share can still
            // be seen.
            if (isSelected || pack.getFailedCount() != 0) {
                int pending = pack.getPendingCount();
                String txt = String.format("Total:%d, Queued:%d , done:%d, failed:%d",
                        pack.getChartCount(), pending, pack.getInstalledCount(), pack.getFailedCount());
                progressView.setVisibility(View.VISIBLE);
                progressView.setMaxProgress(pack.getChartCount());
                progressView.setProgress(pack.getInstalledCount());
                if (pack.getFailedCount() > 0) {
                    // The secondary bar reaches installed plus failed, so the part past the
                    // primary bar shows the failures: 10 charts with 6 installed and 2 failed
                    // gives 6 and 8.
                    progressView.setSecondaryProgress(pack.getInstalledCount() + pack.getFailedCount());
                } else {
                    progressView.setSecondaryProgress(0);
                }
                progressView.setProgressText(txt);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
        if (resultView != null) {
            resultView.setVisibility(position == adapter.selectedPosition ? View.VISIBLE : View.GONE);
            if (resultText != null) {
                int chartCount = pack.getChartCount();
                DecimalFormat numFormat = new DecimalFormat("0.00");
                // Converts bytes to MiB, so 5,242,880 bytes shows as "5.00".
                float size = pack.getTotalSize() / (1024.0f * 1024.0f);
                String result = String.format("Total charts:%d, Size:%sMb", chartCount, numFormat.format(size));
                // The counts are added when the pack is done, or when it is idle with failures,
                // giving for example "Total charts:10, Size:5.00Mb, up to date:7, errors:3".
                if (isDone || (!isSelected && pack.getFailedCount() != 0)) {
                    StringBuilder builder = Strings.startBuilder(result);
                    result = Strings.appendFormat(", up to date:%d, errors:%d", new Object[]{pack.getInstalledCount(), pack.getFailedCount()}, builder);
                }
                resultText.setText(result);
            }
            if (resultDetailsButton != null) {
                resultDetailsButton.setVisibility(pack.getFailedCount() == 0 ? View.GONE : View.VISIBLE);
            }
        }
        // Set only after a full bind, so an entry rejected by the cast above keeps the earlier
        // position.
        boundPosition = position;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.butdownload:
                ChartsAdapter.installPack(adapter, boundPosition);
                break;
            case R.id.butcancel:
                ChartsAdapter.cancelDownload(adapter, boundPosition);
                // The buttons are switched at once instead of waiting for the next bind.
                if (downloadButton != null) {
                    downloadButton.setEnabled(true);
                }
                if (cancelButton != null) {
                    cancelButton.setEnabled(false);
                }
                break;
            case R.id.butresultdetails:
                ChartsAdapter.showDetails(adapter, boundPosition);
                break;
            case R.id.butpurchase:
                // Purchase reads the pack id straight from the visible items with the bound
                // position.
                String packId = ((PackInfo) adapter.visibleItems.get(boundPosition)).getId();
                ChartsListFragment.openUpdateOrderPage(adapter.fragment, packId);
                break;
            case R.id.butuninstall:
                ChartsAdapter.confirmUninstall(adapter, boundPosition);
                break;
        }
    }
}
