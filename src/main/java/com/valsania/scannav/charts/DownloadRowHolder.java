/*
 * Holds the views of one download row and fills them from the DownloadRowInfo the adapter returns
 * for a position. Each view is looked up once; any view the layout lacks stays null and is skipped
 * when binding.
 */
package com.valsania.scannav.charts;

import android.view.View;
import android.widget.TextView;

import com.valsania.scannav.R;
import com.valsania.scannav.widgets.MLProgressView;

/*package*/ class DownloadRowHolder implements View.OnClickListener {
    final DownloadListAdapter adapter;
    private TextView idView;
    private TextView nameView;
    private TextView statusView;
    private View cancelButton;
    private MLProgressView progressView;

    DownloadRowHolder(DownloadListAdapter adap, View row, int position) {
        adapter = adap;
        idView = null;
        nameView = null;
        statusView = null;
        cancelButton = null;
        progressView = null;
        idView = (TextView) row.findViewById(R.id.id);
        nameView = (TextView) row.findViewById(R.id.chartname);
        statusView = (TextView) row.findViewById(R.id.status);
        progressView = (MLProgressView) row.findViewById(R.id.progress);
        cancelButton = row.findViewById(R.id.butcancel);
        if (cancelButton != null) {
            // The holder itself handles the cancel button's clicks.
            cancelButton.setOnClickListener(this);
        }
        bind(position);
    }

    void bind(int position) {
        DownloadRowInfo info = (DownloadRowInfo) adapter.getItem(position);
        // An out-of-range position gives null info and leaves the row showing its previous values.
        if (info == null) {
            return;
        }
        if (idView != null) {
            idView.setText(Long.toString(info.id));
        }
        if (nameView != null) {
            nameView.setText(info.title);
        }
        if (statusView != null) {
            statusView.setText(info.describeStatus());
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setMaxProgress(info.totalBytes);
            progressView.setProgress(info.bytesSoFar);
            int percentProgress = 0;
            // Percent rounds to the nearest whole number: 2 of 3 bytes gives 66.67 + 0.5,
            // truncated to 67. A total of zero or less leaves 0% and avoids dividing by zero.
            if (info.totalBytes > 0) {
                // Compute percent progress
                percentProgress = (int) (100.F * (((float) info.bytesSoFar) / info.totalBytes) + 0.5);
            }
            progressView.setProgressText(String.format("%d%%", percentProgress));
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }
}
