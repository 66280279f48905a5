/*
 * Lists the graphics of an MLGroup in a ListView with a type choice of waypoints, routes, tracks
 * or all, and lets the user check rows to open their dialogs, delete them or export them to a GPX
 * file. Group changes arrive through onGroupSelected and onGroupUpdated, which store a base group
 * and a filtered group; filterVisible picks which one the ObjectsListAdapter shows, and
 * handleOptionsItem reapplies that choice after most menu actions. Checked rows are read back from
 * the ListView's checked positions, and selection changes are pushed to the activity through
 * notifyListener. The choice mode, filter flag, click mask, type filter and panel size are kept in
 * the saved Bundle and in SharedPreferences, and onActivityCreated restores them into the views
 * built by onCreateView.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.valsania.scannav.geo.GpxFileTasks;
import com.valsania.scannav.graphics.NavItem;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;
import com.valsania.scannav.graphics.MLRoute;
import com.valsania.scannav.graphics.MLTrack;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.widgets.FileDialog;
import com.valsania.scannav.widgets.SplitterControl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers with ScanNavActivity as its objects listener while shown, and acts as the
 * ListCollector that hands checked rows to callers of collect.
 */
public class ObjectsListFragment extends android.support.v4.app.Fragment implements ItemSelectionListener, View.OnClickListener, GroupListener, ListCollector {


    ObjectsListAdapter adapter = null;
    ListView listView = null;
    EditText searchEdit = null;
    ItemSelectionListener selectionListener = null;
    private ObjectsListHost host = null;
    /**
     * Mirrors the ListView choice mode: true means CHOICE_MODE_MULTIPLE and false means
     * CHOICE_MODE_SINGLE; each place that changes it also resets the choice mode and the toolbar
     * icon.
     */
    boolean multipleChoice = false;
    /**
     * When true, the adapter shows filterGroup instead of baseGroup.
     */
    private boolean filterVisible = false;
    // 0x100: autocenter on click, 0x200: autozoom on click
    int clickActionMask = 256;
    int lastPosition = -1;
    java.util.HashSet objectsTypes = new java.util.HashSet();
    /**
     * NavItem.class selects all types. onActivityCreated replaces this value from the Bundle or
     * from preferences, so the initial MLWaypoint only lasts until then.
     */
    Class objectsType = MLWaypoint.class;
    HashMap itemPositions = new HashMap();
    /**
     * The panel dimension that the current layout does not use, kept across rotations:
     * landscapeHeight in the landscape layout and portraitWidth in the portrait one. Each stays -1
     * until it is restored from a Bundle.
     */
    private int landscapeHeight = -1;
    private int portraitWidth = -1;
    /**
     * Latest groups from onGroupSelected and onGroupUpdated. Both are kept whichever one is shown,
     * so toggling objmenu_visible can switch at once.
     */
    private MLGroup baseGroup = null;
    private MLGroup filterGroup = null;

    /**
     * Appends the MLGraphics at each checked position to selection and returns how many were
     * added. Entries whose value is false (rows checked and then unchecked) and positions outside
     * the adapter's current count are skipped. When the ListView reports no checked positions
     * (null), it returns 0 and leaves selection untouched.
     */
    private int collectCheckedGraphics(ArrayList selection) {
        SparseBooleanArray checkeditems = listView.getCheckedItemPositions();
        if (checkeditems == null) return (0);
        int checkedcount = checkeditems.size();
        int itemscount = adapter.getCount();
        int selection_size = 0;
        for (int i = 0; i < checkedcount; i++) {
            int itindex = checkeditems.keyAt(i);
            if (itindex >= 0 && itindex < itemscount && checkeditems.valueAt(i)) {
                MLGraphics g = (MLGraphics) (adapter.getItem(itindex));
                selection.add(g);
                selection_size++;
            }
        }
        return (selection_size);
    }

    /**
     * Writes the settings to the default SharedPreferences; onSaveInstanceState and onStop call
     * it. Only the size for the current orientation is written: a MATCH_PARENT height marks the
     * landscape layout, whose width goes under objl_layoutLandscape, and otherwise the height goes
     * under objl_layoutPortrait, so the other orientation's stored value is left as it was.
     */
    private void savePreferences() {
        // Save user preferences.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("objl_multiplechoice", multipleChoice);
        editor.putBoolean("objl_mfiltervisible", filterVisible);
        editor.putInt("objl_mclickactionmask", clickActionMask);
        // Type codes must match the switch in onActivityCreated: 0 all, 1 waypoints, 2 routes, 3 tracks. Any other
        // class is stored as 0.
        int t = 0;
        if (objectsType != NavItem.class) {
            if (objectsType == MLWaypoint.class) t = 1;
            else if (objectsType == MLRoute.class) t = 2;
            else if (objectsType == MLTrack.class) t = 3;
        }
        editor.putInt("objl_objectstype", t);
        ViewGroup.LayoutParams lp = getView().getLayoutParams();
        if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            editor.putInt("objl_layoutLandscape", lp.width);
        } else {
            editor.putInt("objl_layoutPortrait", lp.height);
        }
        MLPreferences.applyEditor(editor);
    }

    /**
     * Tells the host activity to reapply its object filter from this fragment's state, and does
     * nothing after clearHost. The host must be a ScanNavActivity, or the cast throws
     * ClassCastException.
     */
    final void notifyListener() {
        if (null != host) {
            ScanNavActivity sh = (ScanNavActivity) host;
            sh.applyObjectFilter(this);
        }
    }

    /**
     * Runs once the view exists. It registers with the activity unless hidden, points the splitter
     * at the root view and hooks the four buttons to onClick. It then restores settings from the
     * Bundle after recreation, or from preferences on a fresh start, and finally syncs the
     * multiselect icon with the restored mode.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isHidden()) {
            try{
                ScanNavActivity sh=(ScanNavActivity)getActivity();
                if(null != sh){
                    sh.setObjectsListener(this);
                }
            }catch (ClassCastException ex){
                ex.printStackTrace();
            }
        }
        View view_ = getView();
        SplitterControl sc = (SplitterControl) view_.findViewById(R.id.list_splitter);
        if (null != sc) sc.setTarget(view_);
        int buttonsIds[] = {R.id.list_butmenu, R.id.list_multiselect, R.id.list_delete, R.id.list_butsearch};
        for (int bid : buttonsIds) {
            View butv = view_.findViewById(bid);
            if (null != butv) butv.setOnClickListener(this);
        }
        if (savedInstanceState != null) {
            multipleChoice = savedInstanceState.getBoolean("objl_multiplechoice", multipleChoice);
            filterVisible = savedInstanceState.getBoolean("objl_mfiltervisible", filterVisible);
            clickActionMask = savedInstanceState.getInt("objl_mclickactionmask", clickActionMask);
            // objectsType comes back as the Class object saved by onSaveInstanceState, not as the
            // type code used in preferences.
            objectsType = (Class) savedInstanceState.getSerializable("objl_class");
            listView.setChoiceMode(multipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            ViewGroup.LayoutParams lp = view_.getLayoutParams();
            if (null != lp) {
                int w = savedInstanceState.getInt("objl_layoutw", lp.width);
                int h = savedInstanceState.getInt("objl_layouth", lp.height);
                // In the landscape layout the width is restored, in portrait the height. Values of
                // 0 or less are ignored, so a -1 keeps the layout's own size. For example, saving
                // in landscape before any rotation writes objl_layouth = -1, and restoring that in
                // portrait leaves lp.height unchanged.
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (w > 0) lp.width = w;
                    // Remembers the dimension not applied in this layout, so onSaveInstanceState can write it back
                    // and it survives the next rotation.
                    landscapeHeight = savedInstanceState.getInt("objl_layouth", lp.height);
                } else {
                    if (h > 0) lp.height = h;
                    portraitWidth = savedInstanceState.getInt("objl_layoutw", lp.width);
                }
                view_.setLayoutParams(lp);
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            multipleChoice = prefs.getBoolean("objl_multiplechoice", multipleChoice);
            filterVisible = prefs.getBoolean("objl_mfiltervisible", filterVisible);
            clickActionMask = prefs.getInt("objl_mclickactionmask", clickActionMask);
            listView.setChoiceMode(multipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            int t = prefs.getInt("objl_objectstype", 0);
            // Unknown codes fall through default into case 0, so they select all types.
            switch (t) {
                default:
                case 0:
                    objectsType = NavItem.class;
                    break;
                case 1:
                    objectsType = MLWaypoint.class;
                    break;
                case 2:
                    objectsType = MLRoute.class;
                    break;
                case 3:
                    objectsType = MLTrack.class;
                    break;
            }
            ViewGroup.LayoutParams lp = view_.getLayoutParams();
            if (null != lp) {
                int orgW = lp.width;

                int orgH = lp.height;
                // Uses the same orientation test as savePreferences; stored sizes of 0 or less
                // keep the layout's size.
                if (orgH == ViewGroup.LayoutParams.MATCH_PARENT) {
                    int w = prefs.getInt("objl_layoutLandscape", orgW);
                    if (w > 0) lp.width = w;
                } else {
                    int h = prefs.getInt("objl_layoutPortrait", orgH);
                    if (h > 0) lp.height = h;
                }
                view_.setLayoutParams(lp);
            }
        }
        updateMultiselectButton();
    }

    /**
     * Handles the FileDialog result for request code 4, which handleOptionsItem starts. It
     * remembers the chosen directory as pref_lastgpxdir and exports to the chosen path; other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String resultPath;
        switch (requestCode) {
            case 4:  //pk file to save gpx
                if (null == data) break;
                resultPath = data.getStringExtra("RESULT_PATH");
                String resultDir = data.getStringExtra("RESULT_DIR");
                if (null != resultDir) {
                    android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_lastgpxdir", resultDir);
                    MLPreferences.applyEditor(editor);
                }
                if (null != resultPath) {
                    // Adds ".gpx" unless the path already ends with it, ignoring case: "trip"
                    // becomes "trip.gpx", "trip.GPX" is kept, and a path shorter than 4 characters
                    // always gets the suffix.
                    boolean appendgpx = (4 <= resultPath.length() ? !resultPath.regionMatches(true, (resultPath.length() - 4), ".gpx", 0, 4) : true);
                    if (appendgpx) resultPath = resultPath + ".gpx";
                    System.out.println("Exporting Objects to... " + resultPath);
                    // The checked rows are collected when the result arrives, so the export uses
                    // the rows checked now, not those checked when the dialog opened.
                    ArrayList selection = new ArrayList();
                    collectCheckedGraphics(selection);
                    GpxFileTasks.saveGpx(selection, resultPath);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu items go through the same handler; returning false lets normal context-menu
        // processing go on.
        handleOptionsItem(item);
        return (false);
    }

    /**
     * Unchecks the rows, sets the adapter's selectedIndex to -1 and notifies the host. Does
     * nothing before onCreateView has created the adapter.
     */
    void clearSelection() {
        if (null != adapter) {
            setRangeChecked(0, adapter.getCount(), false);
            adapter.selectedIndex = -1;
            notifyListener();
        }
    }

    /**
     * Walks the checked positions the same way as collectCheckedGraphics but adds the adapter
     * items without a cast. The caller owns the list, and the method only appends to it.
     */
    public int collectCheckedItems(ArrayList selection) {
        SparseBooleanArray checkeditems = listView.getCheckedItemPositions();
        if (checkeditems == null) return (0);
        int checkedcount = checkeditems.size();
        int itemscount = adapter.getCount();
        int selection_size = 0;
        for (int i = 0; i < checkedcount; i++) {
            int itindex = checkeditems.keyAt(i);
            if (itindex >= 0 && itindex < itemscount && checkeditems.valueAt(i)) {
                Object l = (adapter.getItem(itindex));
                selection.add(l);
                selection_size++;
            }
        }
        return (selection_size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the adapter and one ObjectsListItemListener that receives both plain and long
        // clicks. The list starts in single choice; onActivityCreated then applies the saved mode.
        View layout = inflater.inflate(R.layout.listobjects_layout, container, false);
        SplitterControl sc = (SplitterControl) layout.findViewById(R.id.list_splitter);
        if (null != sc) sc.setTarget(getView());
        searchEdit = (EditText) layout.findViewById(R.id.list_editsearch);
        listView = (ListView) layout.findViewById(R.id.listView01);

        adapter = new ObjectsListAdapter(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ObjectsListItemListener itemslistener = new ObjectsListItemListener(this);
        listView.setOnItemClickListener(itemslistener);
        listView.setOnItemLongClickListener(itemslistener);
        return(layout);
    }

    /**
     * Applies one popup or context menu action and always returns false. After actions that leave
     * handled true, the list is rebuilt from filterGroup when filterVisible is set, or from
     * baseGroup otherwise; nothing is redrawn while that group is still null.
     */
    public boolean handleOptionsItem(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Close is forwarded to the activity; like multiselect and unknown ids, it skips the
            // refilter below.
            case R.id.objmenu_close:
                getActivity().onOptionsItemSelected(item);
                handled = false;
                break;
            case R.id.objmenu_autozoom:
                // Each press flips one bit: a clickActionMask of 0x100 (256) becomes 0x300 (768)
                // after autozoom, and a second press restores 0x100.
                if (0 == (clickActionMask & 0x200)) clickActionMask |= 0x200;
                else clickActionMask &= (~0x200);
                break;
            case R.id.objmenu_autocenter:
                if (0 == (clickActionMask & 0x100)) clickActionMask |= 0x100;
                else clickActionMask &= (~0x100);
                break;
            case R.id.action_layers:
                ArrayList layers = new ArrayList();
                ScanNavActivity.collectLayers(MLGraphics.class, layers);
                new LayersDialog(getActivity(), layers).show();

                break;
            case R.id.objmenu_saveselection:
                ArrayList selection = new ArrayList();
                int selection_size = collectCheckedGraphics(selection);
                // Nothing is exported and no file dialog opens when no row is checked. Request
                // code 4 must match the case in onActivityResult.
                if (selection_size > 0) {
                    android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String gpxDirPath = prefs.getString("pref_lastgpxdir", MLPreferences.getFilesDirPath(false));
                    // SELECT FILE
                    Intent intent = new Intent(getActivity(), FileDialog.class);
                    intent.putExtra("TITLE", "Export fichier GPX");
                    intent.putExtra("START_PATH", gpxDirPath);
                    intent.putExtra("SELECTION_MODE", 0);
                    intent.putExtra("FORMAT_FILTER", new String[]{"gpx"});
                    intent.putExtra("SHORTCUT_SUBDIR", "files");
                    intent.putExtra("INCLUDE_DOWNLOADS", true);
                    this.startActivityForResult(intent, 4);
                }

                break;
            case R.id.objmenu_visible:
                filterVisible = !filterVisible;
                break;

            case R.id.objmenu_properties:
                ArrayList dialogs = new ArrayList();
                // Opens one dialog per checked item, each of which must be an MLGraphics.
                // updateMenuState enables this entry only for 1 to 4 checked rows.
                collectCheckedItems(dialogs);
                for (Object l : dialogs) {
                    if (null != l) {
                        Dialog newpopup = ((MLGraphics) l).createDialog(null, true);
                        if (null != newpopup) newpopup.show();
                    }

                }
                break;
            case R.id.objmenu_multiselect:
                // Switching mode also clears all checks and notifies the host.
                multipleChoice = !multipleChoice;
                listView.setChoiceMode(multipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
                updateMultiselectButton();
                clearSelection();
                handled = false;
                break;
            case R.id.objmenu_selectall:
                multipleChoice = true;
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                updateMultiselectButton();
                // setRangeChecked includes both ends, so the last index is getCount() - 1; for
                // example, 5 rows check positions 0 to 4. With an empty list nothing is checked,
                // but the host is still notified.
                if (adapter.getCount() > 0) setRangeChecked(0, adapter.getCount() - 1, true);
                notifyListener();
                break;
            case R.id.objmenu_unselectall:
                clearSelection();
                break;

            case R.id.objmenu_showall:
                // These entries only change objectsType and rely on the refilter below.
                objectsType = NavItem.class;
                break;
            case R.id.objmenu_showroutes:
                objectsType = MLRoute.class;
                break;
            case R.id.objmenu_showtracks:
                objectsType = MLTrack.class;
                break;
            case R.id.objmenu_showwp:
                objectsType = MLWaypoint.class;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            // apply filter
            MLGroup filter = null;
            if (filterVisible) filter = filterGroup;
            else filter = baseGroup;
            if (null != filter) {
                adapter.onGroupSelected(filter);
                listView.invalidateViews();
                listView.invalidate();

            }
        }
        return false;
    }

    /**
     * Syncs a menu's check marks and enabled states with the current fields; both the popup and
     * the context menu use it. Autocenter is disabled while the autozoom bit is set, and
     * Properties is enabled only for 1 to 4 checked rows, so 5 checked rows disable it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void updateMenuState(Menu popupMenu) {
        MenuItem item;
        // Types other than the three named classes map to the "all" item, matching code 0 in
        // savePreferences.
        item = popupMenu.findItem(objectsType == MLWaypoint.class ? R.id.objmenu_showwp :
                (objectsType == MLRoute.class ? R.id.objmenu_showroutes :
                        (objectsType == MLTrack.class ? R.id.objmenu_showtracks : R.id.objmenu_showall)));
        if (null != item)
            item.setChecked(true);
        item = popupMenu.findItem(R.id.objmenu_multiselect);
        if (null != item)
            item.setChecked(multipleChoice);
        item = popupMenu.findItem(R.id.objmenu_visible);
        if (null != item)
            item.setChecked(filterVisible);
        item = popupMenu.findItem(R.id.objmenu_autocenter);
        if (null != item) {
            item.setChecked(0 != (clickActionMask & 0x100));
            item.setEnabled(0 == (clickActionMask & 0x200));
        }

        item = popupMenu.findItem(R.id.objmenu_autozoom);
        if (null != item) {
            item.setChecked(0 != (clickActionMask & 0x200));
        }

        item = popupMenu.findItem(R.id.objmenu_properties);
        if (null != item) {
            int selcount = listView.getCheckedItemCount();
            boolean enabled = selcount <= 0 || selcount >= 5 ? false : true;
            item.setEnabled(enabled);
        }
    }

    /**
     * Unregisters from the activity before the view goes away, mirroring the registration in
     * onActivityCreated and onHiddenChanged.
     */
    @Override
    public void onDestroyView() {
        try{
            ScanNavActivity sh = (ScanNavActivity) getActivity();
            if (null != sh) {
                sh.unregisterListener(this);
            }
        }catch(ClassCastException ex){
            ex.printStackTrace();
        }
        super.onDestroyView();

    }

    public void setSelectionListener(ItemSelectionListener l) {
        selectionListener = l;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the activity is not a ScanNavActivity, only the stack trace is printed.
        try {
            ScanNavActivity sh = (ScanNavActivity) getActivity();
            if (null != sh) {
                // Hiding unregisters this fragment; showing it registers it again.
                if (hidden)
                    sh.unregisterListener(this);
                else
                    sh.setObjectsListener(this);
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    public void setHost(ObjectsListHost host) {
        this.host = host;
    }

    /**
     * Sets the checked state of each position from rstart to rend inclusive, with the bounds in
     * either order: (3, 1, true) checks 1, 2 and 3.
     */
    void setRangeChecked(int rstart, int rend, boolean ch) {
        if (rstart > rend) {
            int temp = rstart;
            rstart = rend;
            rend = temp;
        }
        for (int i = rstart; i <= rend; i++) {
            listView.setItemChecked(i, ch);
        }
    }

    public void clearSelectionListener() {
        selectionListener = null;
    }

    public void clearHost() {
        host = null;
    }

    /**
     * Saves the settings in the Bundle for onActivityCreated and also writes preferences. The
     * layout keys always hold both dimensions: the live one of the current orientation and the
     * remembered one from landscapeHeight or portraitWidth, which may be -1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("objl_multiplechoice", multipleChoice);
        outState.putBoolean("objl_mfiltervisible", filterVisible);
        outState.putInt("objl_mclickactionmask", clickActionMask);
        outState.putSerializable("objl_class", objectsType);
        ViewGroup.LayoutParams lp = getView().getLayoutParams();
        if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            outState.putInt("objl_layoutw", lp.width);
            outState.putInt("objl_layouth", landscapeHeight);
        } else {
            outState.putInt("objl_layouth", lp.height);
            outState.putInt("objl_layoutw", portraitWidth);
        }
        savePreferences();
    }

    @Override
    public void onStop() {
        // Writes preferences on every stop, not only when instance state is saved.
        savePreferences();
        super.onStop();
    }

    @Override
    public void onGroupSelected(MLGroup source) {
        // Stores the group in any case; the list shows it only while the visible filter is off.
        baseGroup = source;
        if (!filterVisible) {
            adapter.onGroupSelected(baseGroup);
            listView.invalidateViews();
            listView.invalidate();
        }
    }

    /**
     * Finds itemref by identity among the adapter's visibleLayers. On a match, its position
     * becomes selectedIndex, gets checked and scrolled to, and the host is notified. Returns false
     * and changes nothing when the item is not currently listed.
     */
    @Override
    public boolean onItemSelected(Object itemref, int flags, ListCollector selection) {
        int pos = 0;
        for (Object item : adapter.visibleLayers) {
            if (item == itemref) {
                adapter.selectedIndex = pos;
                adapter.notifyDataSetChanged();
                listView.setItemChecked(pos, true);
                listView.setSelection(pos);
                notifyListener();
                return true;

            }
            pos++;
        }
        return false;
    }

    @Override
    public void onGroupUpdated(MLGroup source) {
        // Counterpart of onGroupSelected for the filtered group, which is shown only while
        // filterVisible is set.
        filterGroup = source;
        if (filterVisible) {
            adapter.onGroupSelected(filterGroup);
            listView.invalidateViews();
            listView.invalidate();
        }
    }

    /**
     * Appends checked items that are instances of objclass, and returns the number of valid
     * checked rows, rows of other classes included: 3 checked rows of which 2 match return 3 and
     * add 2 items. objclass must be MLGraphics or one of its supertypes; otherwise 0 is returned
     * and nothing is added.
     */
    @Override
    public int collect(Class objclass, ArrayList collection) {
        if (!objclass.isAssignableFrom(MLGraphics.class)) return (0);
        SparseBooleanArray checkeditems = listView.getCheckedItemPositions();
        if (checkeditems == null) return (0);
        int selection_size = 0;
        int checkedcount = checkeditems.size();
        int itemscount = adapter.getCount();
        for (int i = 0; i < checkedcount; i++) {
            int itindex = checkeditems.keyAt(i);
            if (itindex >= 0 && itindex < itemscount && checkeditems.valueAt(i)) {
                Object myobj = (adapter.getItem(itindex));
                if (objclass.isInstance(myobj)) {
                    collection.add(myobj);
                }
                selection_size++;
            }
        }
        return (selection_size);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.list_butsearch:
                // Selecting the search text lets the next typing replace it; the adapter then
                // refilters and redraws.
                if (null != searchEdit) searchEdit.selectAll();
                adapter.applyFilter();
                adapter.notifyDataSetChanged();
                break;

            case R.id.list_delete:
                // Removes the checked graphics through the activity and refreshes the navigation
                // view. With nothing checked, or no activity attached, nothing happens.
                ArrayList selection = new ArrayList();
                int selection_size = collectCheckedGraphics(selection);
                if (selection_size > 0) {
                    ScanNavActivity sa = (ScanNavActivity) getActivity();
                    if (null != sa) {
                        sa.removeGraphics(selection);
                        ScanNavActivity.refreshNavView();
                    }
                }
                break;

            case R.id.list_multiselect:
                multipleChoice = !multipleChoice;
                if (!multipleChoice) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                } else {
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
                updateMultiselectButton();
                clearSelection();
                break;
            case R.id.list_butmenu:
                // Builds a fresh popup each time, with clicks routed through
                // ObjectsMenuItemClickListener; updateMenuState runs before show so the checks
                // reflect the current settings.
                Context context = getActivity();
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenuInflater()
                        .inflate(R.menu.menuobjlist, popup.getMenu());

                popup.setOnMenuItemClickListener(new ObjectsMenuItemClickListener(this));
                updateMenuState(popup.getMenu());
                popup.show();
                break;

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu button gets the same menu as the popup; any other view gets one fixed item with
        // id 0, which no case in handleOptionsItem matches.
        if (R.id.list_butmenu == v.getId()) {
            getActivity().getMenuInflater().inflate(R.menu.menuobjlist,
                    menu);
            updateMenuState(menu);
        } else {
            menu.setHeaderTitle("Sample menu");
            menu.add(0, 0, 0, "This is the menu Item");
        }

    }

    /**
     * Shows the multiselect or monoselect icon for the current mode; needs the fragment's view to
     * exist.
     */
    void updateMultiselectButton() {

        ImageButton mpbut = ((ImageButton) getView().findViewById(
                R.id.list_multiselect));
        if (null != mpbut) {
            mpbut.setImageResource(multipleChoice ? R.drawable.multiselect
                    : R.drawable.monoselect);
        }
    }

}
