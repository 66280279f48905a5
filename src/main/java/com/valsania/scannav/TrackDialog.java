/*
 * Shows a track's properties in an alert dialog built from the dialroute layout, and can edit
 * them. The constructor copies the track's name, comment, class name, visibility, width, points,
 * point count, length and duration into the views. Clicking OK writes the edited values back to
 * the track and records the width and color as class-wide defaults. The working color lives in a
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

import com.valsania.scannav.geo.TimeFormats;
import com.valsania.scannav.graphics.MLTrack;

import java.util.ArrayList;

public class TrackDialog extends AlertDialog implements DialogInterface.OnClickListener, net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener
{
	/**
	 * Set to true only after an OK click has stored lastBrushWidth and lastColor; these statics
	 * are shared by all TrackDialog instances.
	 */
	static boolean		defaultsStored = false;

	static float		lastBrushWidth = 2f;

	static int			lastColor = Color.BLACK;

	MLTrack				track = null;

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
	 * The working color: seeded from the track at the end of the constructor, changed by the
	 * picker, and written to the track only on OK.
	 */
	int					color = Color.BLACK;

	/**
	 * Read by TrackColorClickListener to decide whether the picker shows its alpha slider;
	 * hexEnabled, false by default here, likewise controls hex entry.
	 */
	boolean				alphaEnabled = false;

	boolean				hexEnabled = false;

	private Button		colorButton = null;

	@SuppressWarnings("boxing")
	@TargetApi(Build.VERSION_CODES.FROYO)
	public TrackDialog(Context context, MLTrack track, boolean editable)
	{
		super(context);
		this.track = track;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialroute, null);
		this.setView(layout);
		this.setTitle(R.string.trk_properties);
		this.nameEdit = (EditText) layout.findViewById(R.id.edname);
		this.classNameEdit = (EditText) layout.findViewById(R.id.edclassname);
		this.visibleCheck = (CheckBox) layout.findViewById(R.id.visible);
		this.commentsEdit = (EditText) layout.findViewById(R.id.edcomments);
		this.brushWidthEdit = (EditText) layout.findViewById(R.id.brushwidth);
		this.waypointList = (ListView) layout.findViewById(R.id.listwp);
		this.pointCountLabel = (TextView) layout.findViewById(R.id.labnbpoints);
		this.distanceLabel = (TextView) layout.findViewById(R.id.labtotaldist);
		if (this.track != null)
		{
			if (this.nameEdit != null)
				this.nameEdit.setText(this.track.getName());
			if (this.commentsEdit != null)
				this.commentsEdit.setText(this.track.getComment());
			if (this.classNameEdit != null)
				this.classNameEdit.setText(this.track.getClassName());
			if (this.visibleCheck != null)
				this.visibleCheck.setChecked(this.track.isEnabled());
			if (this.brushWidthEdit != null)
			{
				// The width is truncated to an int for display; for example, 2.7 shows as 2.
				int width = (int) this.track.getWidth();
				this.brushWidthEdit.setText(String.valueOf(width));
			}
			if (this.waypointList != null)
			{
				// Assumes the list already holds a WaypointAdapter; its items are replaced
				// directly rather than through setRoute, which accepts only a route.
				WaypointAdapter adapter = (WaypointAdapter) this.waypointList.getAdapter();
				// Fill the adapter with a copy of the track's points
				ArrayList points = this.track != null ? this.track.getPoints() : null;
				ArrayList list = new ArrayList();
				if (points != null)
				{
					for (Object point : points)
					{
						list.add(point);
					}
				}
				// Both adapter lists refer to the same copy, which is the state
				// WaypointAdapter.setRoute also leaves. A null point list yields an empty copy,
				// never null.
				adapter.allItems = list;
				adapter.visibleItems = list;
				// Makes the list redraw from the new items.
				adapter.notifyDataSetChanged();
			}
			if (this.pointCountLabel != null)
			{
				// For example, a count of 40 gives "40 points".
				int count = this.track.getPointCount();
				String msg = String.format("%d points", count);
				pointCountLabel.setText(msg);
			}
			if (this.distanceLabel != null)
			{
				double totalDist = this.track.getLength();
				long duration = this.track.getDuration();
				// Appends the duration as formatted by TimeFormats.formatDuration; for example, a
				// length of 3.456 gives "Dist. totale:3.46NM  Durée:" followed by that text.
				String msg = String.format("Dist. totale:%1.02fNM  Durée:%s", totalDist, TimeFormats.formatDuration(duration));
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
		this.setOnShowListener(new TrackKeyboardHideListener(this));
		this.color = this.track.getColor();
	}

	/**
	 * Disabling stores the current KeyListener in the view's tag and then clears it; enabling
	 * restores it from that tag. Enabling is therefore only meaningful after a disable, since the
	 * tag could otherwise hold anything. setTextIsSelectable requires API 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void setEditable(EditText editText, boolean b)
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
	 * track only changes on OK.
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
	 * Both dialog buttons arrive here: only BUTTON_POSITIVE writes to the track, and the handler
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
				// so the track is left as it was and the error is logged.
				int width = Integer.parseInt(this.brushWidthEdit.getText().toString());
				String newName = this.nameEdit.getText().toString();
				this.track.setName(newName);
				String comments = this.commentsEdit.getText().toString();
				this.track.setComment(comments);
				this.track.setColor(this.color);
				this.track.setWidth(width);
				if (this.classNameEdit != null)
					this.track.setClassName(this.classNameEdit.getText().toString());
				if (this.visibleCheck != null)
					this.track.setEnabled(this.visibleCheck.isChecked());
				// Reads the values back from the track so the stored defaults match whatever
				// setWidth and setColor actually kept. They are stored only if no earlier step
				// threw.
				lastBrushWidth = this.track.getWidth();
				lastColor = this.track.getColor();
				defaultsStored = true;
			}
			catch (Exception e)
			{
				Log.e("templates", "Exception assigning Track values", e);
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
			this.colorButton.setOnClickListener(new TrackColorClickListener(this));
		}
		// The comment toggle is wired whenever the comments field exists, whether or not a color
		// button was found. The toggle button and the comment label share one listener, so either
		// one flips the field.
		if (this.commentsEdit != null)
		{
			ImageButton toggleButton = (ImageButton) this.findViewById(R.id.buthidecomment);
			View labelView = this.findViewById(R.id.labcomment);
			View.OnClickListener listener = new TrackCommentToggleListener(this, toggleButton);
			if (toggleButton != null)
			{
				// The icon starts as minimize, the same icon the toggle sets while the comments
				// are visible.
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
