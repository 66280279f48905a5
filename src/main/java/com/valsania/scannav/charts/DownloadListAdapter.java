/*
 * Adapts DownloadListFragment's rows array to a list, wrapping each listdownloads_row layout in a
 * CheckableFrameLayout that carries a DownloadRowHolder as its tag. Item lookups check bounds
 * under the fragment's lock, giving null or -1 outside the array.
 */
package com.valsania.scannav.charts;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valsania.scannav.R;
import com.valsania.scannav.widgets.CheckableFrameLayout;

class DownloadListAdapter extends BaseAdapter {
    final DownloadListFragment fragment;

    public DownloadListAdapter(DownloadListFragment fragment) {
        super();
        this.fragment = fragment;
        // Filling the fragment's rows first lets getCount read rows.length as soon as the list
        // asks.
        fragment.updateList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragment.rows.length;
    }

    @Override
    public Object getItem(int position) {
        synchronized (fragment) {
            if (position >= 0 && position < fragment.rows.length) {
                return fragment.rows[position];
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        synchronized (fragment) {
            if (position >= 0 && position < fragment.rows.length) {
                return fragment.rows[position].id;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup from) {
        DownloadRowHolder holder;
        // A fresh row is bound by its holder's constructor; a recycled row keeps its holder and is
        // rebound to the new position.
        if (convertView == null) {
            View row = fragment.getActivity().getLayoutInflater()
                               .inflate(R.layout.listdownloads_row, from, false);

            CheckableFrameLayout r = new CheckableFrameLayout(fragment.getActivity());
            // Checked rows use black as their check color.
            r.setCheckedColor(Color.BLACK);
            r.addView(row);

            holder = new DownloadRowHolder(this, r, position);
            r.setTag(holder);
            return r;
        } else {
            holder = (DownloadRowHolder) convertView.getTag();
            holder.bind(position);
            return convertView;
        }
    }
}
