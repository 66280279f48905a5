/*
 * Builds a read-only dialog that shows one chart's name, dates, comment, file name, corner
 * coordinates, scale and scan resolution from its MLChart. Each value goes into an EditText of the
 * inflated layout through setFieldText, and the OK button uses ChartOkListener.
 */
package com.valsania.scannav.charts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.valsania.scannav.R;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLChart;

public class ChartPropertiesDialog extends AlertDialog {
	public ChartPropertiesDialog(Context context, MLChart mlchart) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chartView = inflater.inflate(R.layout.dialchartproperty, null);

		setTitle(R.string.chart_properties);

		setFieldText(chartView, R.id.edchartname, mlchart.getChartName());
		setFieldText(chartView, R.id.ededition, mlchart.getRevisionDate());
		setFieldText(chartView, R.id.edscandate, mlchart.getScanDate());
		setFieldText(chartView, R.id.edcomments, mlchart.getComment());
		setFieldText(chartView, R.id.edfilename, mlchart.getName());

		// The bounds' bottom-left corner is shown as south-west and the top-right as north-east.
		Rect bounds = mlchart.getBounds2();
		setFieldText(chartView, R.id.edsw,
				GeoUtils.formatMercatorPoint(bounds.left, bounds.bottom));
		setFieldText(chartView, R.id.edne,
				GeoUtils.formatMercatorPoint(bounds.right, bounds.top));

		int scale = mlchart.getOrigScale();
		// A scale of 0 shows unknown, and 50000 shows 1:50000.
		setFieldText(chartView, R.id.edscale, scale == 0 ? "unknown"
				: "1:" + Integer.toString(scale));

		int resolution = (int) mlchart.getScanResolution();
		// The resolution is truncated to an int; 0 shows unknown and 300 shows 300 dpi.
		setFieldText(chartView, R.id.edresol,
				resolution == 0 ? "unknown" : Integer.toString(resolution) + " dpi");

		setView(chartView);

		DialogInterface.OnClickListener okClicker = new ChartOkListener(this);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.ok_button), okClicker);
	}

	/**
	 * Ids missing from the layout are skipped. Removing the key listener blocks editing but keeps
	 * the text selectable, and the old listener is kept in the tag.
	 */
	private void setFieldText(View parent, int id, CharSequence text) {
		EditText et = (EditText) parent.findViewById(id);
		if (et != null) {
			et.setText(text);
			et.setTag(et.getKeyListener());
			et.setKeyListener(null);
			et.setTextIsSelectable(true);
		}
	}
}
