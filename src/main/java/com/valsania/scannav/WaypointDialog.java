/*
 * Builds the waypoint editor from the dialwaypoint layout, filling it from the waypoint or making
 * every field read-only. Button clicks come back to onClick(DialogInterface, int), which writes
 * the fields, records Cancel or removes the waypoint. The static fields carry the last outcome and
 * the last applied symbol and scale settings beyond this dialog's life. The comment toggle is
 * wired in onCreate.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLWaypoint;

/**
 * Edits an MLWaypoint's name, comment, class name, visibility, symbol and minimum scale; nothing is
 * written back until OK. Delete removes the waypoint from the objects.
 */
public class WaypointDialog extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener
{
	/**
	 * Values of lastAction: NONE is set when a dialog is built, and the others are set by the
	 * button that closed it.
	 */
	public static final int	LAST_ACTION_NONE = 0;

	public static final int	LAST_ACTION_OK = 1;

	public static final int	LAST_ACTION_CANCEL = 2;

	public static final int	LAST_ACTION_DELETE = 3;

	/**
	 * Symbol and scale settings from the last applied OK, used for new waypoints.
	 */
	static boolean			hasLastSettings = false;

	static boolean			lastUseMinMaxScale = false;

	/**
	 * Default until an OK has been applied.
	 */
	static int				lastMinScale = 300000;

	static String			lastSymbol = null;

	/**
	 * Button that closed the last waypoint dialog.
	 */
	static int				lastAction = LAST_ACTION_NONE;

	/**
	 * Set to null after Delete, so getWaypoint then returns null.
	 */
	MLWaypoint				waypoint = null;

	EditText				nameEdit = null;

	EditText				commentsEdit = null;

	EditText				classNameEdit = null;

	EditText				minScaleEdit = null;

	CheckBox				visibleCheck = null;

	CheckBox				minMaxScaleCheck = null;

	Spinner					symbolSpinner = null;

	/**
	 * Spinner position shown at open; OK writes the symbol only if the selection moved away from
	 * it.
	 */
	private int				initialSymbolPosition = 0;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public WaypointDialog(Context context, MLWaypoint waypoint, boolean editable)
	{
		super(context);
		this.waypoint = waypoint;
		// Reset here, so lastAction only ever describes the most recently built dialog.
		lastAction = LAST_ACTION_NONE;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; setView makes the dialog host it.
		View layout = inflater.inflate(R.layout.dialwaypoint, null);
		this.setView(layout);
		this.setTitle(R.string.wpt_properties);
		this.nameEdit = (EditText) layout.findViewById(R.id.edname);
		this.commentsEdit = (EditText) layout.findViewById(R.id.edcomments);
		this.classNameEdit = (EditText) layout.findViewById(R.id.edclassname);
		this.visibleCheck = (CheckBox) layout.findViewById(R.id.visible);
		this.symbolSpinner = (Spinner) layout.findViewById(R.id.spsymbol);
		this.minScaleEdit = (EditText) layout.findViewById(R.id.edminscale);
		this.minMaxScaleCheck = (CheckBox) layout.findViewById(R.id.useminmaxscale);
		TextView positionLabel = (TextView) layout.findViewById(R.id.labposition);
		// With a null waypoint the fields keep the layout's own contents.
		if (this.waypoint != null)
		{
			this.nameEdit.setText(this.waypoint.getName());
			this.commentsEdit.setText(this.waypoint.getComment());
			this.classNameEdit.setText(this.waypoint.getClassName());
			this.visibleCheck.setChecked(this.waypoint.isEnabled());
			// A symbol missing from the list leaves the first entry shown; it is only replaced if
			// the user picks another one.
			int position = ((ArrayAdapter) this.symbolSpinner.getAdapter()).getPosition(this.waypoint.getSymbol());
			if (position >= 0)
				this.symbolSpinner.setSelection(position);
			this.initialSymbolPosition = this.symbolSpinner.getSelectedItemPosition();
			this.minScaleEdit.setText(String.valueOf(this.waypoint.getMinScale()));
			this.minMaxScaleCheck.setChecked(this.waypoint.isMinMaxScaleActive());
			// The position is shown as a label, so it cannot be edited even in editable mode.
			positionLabel.setText(GeoUtils.formatPoint(this.waypoint.toCoordinates()));
		}
		if (editable)
		{
			// All three buttons call back into onClick(DialogInterface, int) of this dialog.
			this.setButton(BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
			this.setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_button), this);
			this.setButton(BUTTON_NEUTRAL, context.getText(R.string.delete_button), this);
			// Touching outside no longer cancels. The back key still does, without calling
			// onClick, and leaves lastAction at NONE.
			this.setCanceledOnTouchOutside(false);
		}
		else
		{
			// Read-only: no buttons are added, and the fields keep their text selectable.
			RouteDialog.setEditable(this.nameEdit, false);
			RouteDialog.setEditable(this.commentsEdit, false);
			RouteDialog.setEditable(this.classNameEdit, false);
			RouteDialog.setEditable(this.minScaleEdit, false);
			this.visibleCheck.setEnabled(false);
			this.minMaxScaleCheck.setEnabled(false);
			this.symbolSpinner.setEnabled(false);
		}
		// Hides any keyboard once the dialog is shown.
		this.setOnShowListener(new WaypointKeyboardHideListener(this));
	}

	public MLWaypoint getWaypoint()
	{
		return this.waypoint;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == BUTTON_POSITIVE)
		{
			try
			{
				this.waypoint.setName(this.nameEdit.getText().toString());
				this.waypoint.setComment(this.commentsEdit.getText().toString());
				this.waypoint.setClassName(this.classNameEdit.getText().toString());
				this.waypoint.setEnabled(this.visibleCheck.isChecked());
				if (this.symbolSpinner.getSelectedItemPosition() != this.initialSymbolPosition)
					this.waypoint.setSymbol((String) this.symbolSpinner.getSelectedItem());
				// parseInt throws on empty or non-numeric text; the setters above have then
				// already run, and the ones below plus the last-settings copy are skipped.
				this.waypoint.setMinScale(Integer.parseInt(this.minScaleEdit.getText().toString()));
				this.waypoint.setUseMinMaxScale(this.minMaxScaleCheck.isChecked());
				lastSymbol = this.waypoint.getSymbol();
				lastMinScale = this.waypoint.getMinScale();
				lastUseMinMaxScale = this.minMaxScaleCheck.isChecked();
				// Becomes true only when every assignment above succeeded.
				hasLastSettings = true;
			}
			catch (Exception e)
			{
				Log.e("templates", "Exception assigning Waypoint values", e);
			}
			// Set whether or not the assignments completed.
			lastAction = LAST_ACTION_OK;
			ScanNavActivity.refreshNavView();
		}
		else if (which == BUTTON_NEGATIVE)
		{
			lastAction = LAST_ACTION_CANCEL;
		}
		else if (which == BUTTON_NEUTRAL)
		{
			ScanNavActivity sna = (ScanNavActivity) ScanNavActivity.getMainActivity();
			// With no main activity nothing is removed, but the view is still refreshed and
			// lastAction still becomes DELETE.
			if (sna != null)
				sna.removeGraphic(this.waypoint);
			ScanNavActivity.refreshNavView();
			this.waypoint = null;
			lastAction = LAST_ACTION_DELETE;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Dialog.findViewById finds the setView layout only once super.onCreate has installed it.
		super.onCreate(savedInstanceState);
		ImageButton toggleButton = (ImageButton) this.findViewById(R.id.buthidecomment);
		// The minimise icon matches the comment field starting visible.
		toggleButton.setImageResource(R.drawable.ico_minimize);
		toggleButton.setOnClickListener(this);
		// Tapping the comment label toggles the field as well.
		this.findViewById(R.id.labcomment).setOnClickListener(this);
	}

	/**
	 * Comment toggle (button or label): shows or hides the comment field; the icon shows the next
	 * action.
	 */
	@Override
	public void onClick(View v)
	{
		ImageButton toggleButton = (ImageButton) this.findViewById(R.id.buthidecomment);
		// Only GONE counts as hidden; any other visibility is switched to GONE.
		if (this.commentsEdit.getVisibility() == View.GONE)
		{
			toggleButton.setImageResource(R.drawable.ico_minimize);
			this.commentsEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			toggleButton.setImageResource(R.drawable.ico_expand);
			this.commentsEdit.setVisibility(View.GONE);
		}
	}
}
