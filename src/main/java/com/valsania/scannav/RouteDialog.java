/*
 * Shows a route's properties in an alert dialog built from the dialroute layout, and can edit
 * them. The constructor copies the route's name, comment, class name, visibility, width,
 * waypoints, point count and length into the views. Clicking OK writes the edited values back to
 * the route and records the width and color as class-wide defaults. The working color lives in a
 * field that the picker, opened from the color button wired in onCreate, updates through
 * onColorChanged. Every click on either registered button then posts a message to the optional
 * handler.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valsania.scannav.graphics.MLRoute;

public class RouteDialog extends AlertDialog implements DialogInterface.OnClickListener, net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener
{
	/**
	 * Set to true only after an OK click has stored lastBrushWidth and lastColor; these statics
	 * are shared by all RouteDialog instances.
	 */
	static boolean		defaultsStored = false;

	static float		lastBrushWidth = 2f;

	static int			lastColor = Color.BLACK;

	MLRoute				route = null;

	EditText			nameEdit = null;

	EditText			commentsEdit = null;

	EditText			brushWidthEdit = null;

	EditText			classNameEdit = null;

	CheckBox			visibleCheck = null;

	TextView			pointCountLabel = null;

	TextView			distanceLabel = null;

	/**
	 * When set, receives a bare message after every button click, whether OK or cancel.
	 */
	Handler				handler = null;

	private ListView	waypointList = null;

	/**
	 * The working color: seeded from the route at the end of the constructor, changed by the
	 * picker, and written to the route only on OK.
	 */
	int					color = Color.BLACK;

	/**
	 * Read by RouteColorClickListener to decide whether the picker shows its alpha slider;
	 * hexEnabled likewise controls hex entry.
	 */
	boolean				alphaEnabled = false;

	boolean				hexEnabled = true;

	private Button		colorButton = null;

	/**
	 * Every view is found by id and may be null, so each use below is guarded. The route itself
	 * must be non-null, because its color is read unconditionally on the last line.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public RouteDialog(Context context, MLRoute route, boolean editable)
	{
		super(context);
		this.route = route;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialroute, null);
		this.setView(layout);
		this.setTitle(R.string.rte_properties);
		this.nameEdit = (EditText) layout.findViewById(R.id.edname);
		this.classNameEdit = (EditText) layout.findViewById(R.id.edclassname);
		this.visibleCheck = (CheckBox) layout.findViewById(R.id.visible);
		this.commentsEdit = (EditText) layout.findViewById(R.id.edcomments);
		this.brushWidthEdit = (EditText) layout.findViewById(R.id.brushwidth);
		this.waypointList = (ListView) layout.findViewById(R.id.listwp);
		this.pointCountLabel = (TextView) layout.findViewById(R.id.labnbpoints);
		this.distanceLabel = (TextView) layout.findViewById(R.id.labtotaldist);
		if (this.route != null)
		{
			if (this.nameEdit != null)
				this.nameEdit.setText(this.route.getName());
			if (this.commentsEdit != null)
				this.commentsEdit.setText(this.route.getComment());
			if (this.classNameEdit != null)
				this.classNameEdit.setText(this.route.getClassName());
			if (this.visibleCheck != null)
				this.visibleCheck.setChecked(this.route.isEnabled());
			if (this.brushWidthEdit != null)
			{
				// The width is truncated to an int for display; for example, 2.7 shows as 2.
				int width = (int) this.route.getWidth();
				this.brushWidthEdit.setText(String.valueOf(width));
			}
			if (this.waypointList != null)
			{
				// Assumes the list already holds a WaypointAdapter; setRoute then replaces its
				// items with a copy of the route's waypoints.
				WaypointAdapter adapter = (WaypointAdapter) this.waypointList.getAdapter();
				adapter.setRoute(this.route);
			}
			if (this.pointCountLabel != null)
			{
				int count = this.route.getWaypointCount();
				// For example, a route with 12 waypoints gives "12 points".
				String msg = String.format("%d points", count);
				pointCountLabel.setText(msg);
			}
			if (this.distanceLabel != null)
			{
				double totalDist = this.route.getLength();
				// Formats the length with two decimals; for example, 3.456 gives "Dist.
				// totale:3.46NM", with the decimal separator taken from the default locale.
				String msg = String.format("Dist. totale:%1.02fNM", totalDist);
				distanceLabel.setText(msg);
			}
		}
		// Only an editable dialog gets OK and cancel buttons here, and it ignores touches outside
		// it so edits are not dropped by accident.
		if (editable)
		{
			this.setButton(BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
			this.setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_button), this);
			this.setCanceledOnTouchOutside(false);
		}
		else
		{
			// In read-only mode the text stays selectable but key input is removed, and the
			// visibility check box stops responding to taps.
			setEditable(this.nameEdit, false);
			setEditable(this.commentsEdit, false);
			setEditable(this.brushWidthEdit, false);
			setEditable(this.classNameEdit, false);
			if (this.visibleCheck != null)
				this.visibleCheck.setClickable(false);
		}
		this.setOnShowListener(new RouteKeyboardHideListener(this));
		this.color = route.getColor();
	}

	/**
	 * Disabling stores the current KeyListener in the view's tag and then clears it; enabling
	 * restores it from that tag. Enabling is therefore only meaningful after a disable, since the
	 * tag could otherwise hold anything. setTextIsSelectable requires API 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static void setEditable(EditText editText, boolean b)
	{
		if (b)
		{
			editText.setKeyListener((KeyListener) editText.getTag());
		}
		else
		{
			editText.setTag(editText.getKeyListener());
			editText.setKeyListener(null);
			editText.setTextIsSelectable(true);
		}

	}

	/**
	 * Called by the color picker. It updates the working color and the button swatch, but the
	 * route only changes on OK.
	 */
	@Override
	public void onColorChanged(int color)
	{
		this.color = color;
		if (this.colorButton != null)
		{
			this.colorButton.setBackgroundColor(color);
		}
	}

	/**
	 * Both dialog buttons arrive here: only BUTTON_POSITIVE writes to the route, and the handler
	 * is notified after any click.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == BUTTON_POSITIVE)
		{
			try
			{
				// An empty or non-numeric width throws NumberFormatException before any field is set,
				// so the route is left as it was and the error is logged.
				int width = Integer.parseInt(this.brushWidthEdit.getText().toString());
				String newName = this.nameEdit.getText().toString();
				this.route.setName(newName);
				String comments = this.commentsEdit.getText().toString();
				this.route.setComment(comments);
				this.route.setColor(this.color);
				this.route.setWidth(width);
				if (this.classNameEdit != null)
					this.route.setClassName(this.classNameEdit.getText().toString());
				if (this.visibleCheck != null)
					this.route.setEnabled(this.visibleCheck.isChecked());
				// Reads the values back from the route so the stored defaults match whatever
				// setWidth and setColor actually kept. They are stored only if no earlier step
				// threw.
				lastBrushWidth = this.route.getWidth();
				lastColor = this.route.getColor();
				defaultsStored = true;
			}
			catch (Exception e)
			{
				Log.e("templates", "Exception assigning Route values", e);
			}
		}
		if (this.handler != null)
			this.handler.sendMessage(this.handler.obtainMessage());
	}

	/**
	 * Looks up the color button only after super.onCreate has installed the dialog's content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.colorButton = (Button) this.findViewById(R.id.butcolor);
		if (this.colorButton != null)
		{
			this.colorButton.setBackgroundColor(this.color);
			this.colorButton.setOnClickListener(new RouteColorClickListener(this));
			// This block sits inside the color button check, so the comment toggle is wired only
			// when a color button exists. The toggle button and the comment label share one
			// listener, so either one flips the comments field.
			if (this.commentsEdit != null)
			{
				ImageButton toggleButton = (ImageButton) this.findViewById(R.id.buthidecomment);
				View labelView = this.findViewById(R.id.labcomment);
				View.OnClickListener listener = new RouteCommentToggleListener(this, toggleButton);
				if (toggleButton != null)
				{
					// The icon starts as minimize, the same icon the toggle sets while the
					// comments are visible.
					toggleButton.setImageResource(R.drawable.ico_minimize);
					toggleButton.setOnClickListener(listener);
				}
				if (labelView != null)
				{
					labelView.setOnClickListener(listener);
				}
			}
		}
	}
}
