/*
 * Fills a list row with a navigation item: its name, its comment shown only when details is set,
 * and for a track a line with the point count, length in nautical miles and duration. The views
 * are looked up on the first showItem call that finds no name view and on each attach to a window.
 * Each view is null-checked before use. showItemAfter ignores its previous item.
 */
package com.valsania.scannav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valsania.scannav.geo.TimeFormats;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.NavItem;
import com.valsania.scannav.widgets.CheckableFrameLayout;

public class LVRowTrack extends CheckableFrameLayout implements ListRow {
	private Object item;
	private TextView nameView=null;
	private TextView commentView=null;
	private TextView positionView = null;

	public LVRowTrack(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private void findViews() {
		nameView = (TextView)findViewById(R.id.name);
		commentView = (TextView)findViewById(R.id.comment);
		positionView = (TextView)findViewById(R.id.position);
	}

	@Override
	public void showItemAfter(Object current, Object previous, boolean details) {
		// The previous item is not used.
		showItem(current, details);
	}

	@Override
	public void showItem(Object current, boolean details) {
		// A null nameView marks that the lookups have not run; a layout without R.id.name repeats
		// the lookup on every call.
		if (nameView==null)
			findViews();

        item = current;
		
		// Non-NavItem values are stored but leave every view showing the previous item.
		if(!NavItem.class.isInstance(item))
			return;

		NavItem ni = (NavItem) item;
        if (nameView != null) {
            nameView.setText(ni.getName());
        }
        if (commentView != null) {
            commentView.setText(ni.getComment());
            commentView.setVisibility(details ? View.VISIBLE : View.GONE);
        }

		if (null != positionView) {
			String pos;
			if(MLTrack.class.isInstance(item)) {
				double dist=((MLTrack)item).getLength();
				long duration=((MLTrack)item).getDuration();

				// For 150 points and a length of 4.5 this reads "150 pts, Dist:4.50NM, Durée:"
				// followed by the text TimeFormats.formatDuration gives for the duration.
				pos = String.format("%d pts, Dist:%1.02fNM, Durée:%s",
						((MLTrack)item).getPointCount(),
						dist,
						TimeFormats.formatDuration(duration));
			}
			else {
				pos = "No info";
			}
			positionView.setText(pos);
		}

	}

	protected void onAttachedToWindow() {
		findViews();
	}

}
