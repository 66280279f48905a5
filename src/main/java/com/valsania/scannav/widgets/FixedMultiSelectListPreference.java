/*
 * Builds the dialog's rows from the entries and values set through setChoiceEntries and
 * setChoiceValues, and ticks each row whose value is in the stored set. onPrepareDialogBuilder
 * creates selected[] fresh for every dialog and hands it, together with this preference, to
 * MultiChoiceListener. onDialogClosed reads the ticks back only on a positive close. It then
 * stores them through callChangeListener and setSelectedValues. selected stays null until a dialog
 * has been prepared, and onDialogClosed then does nothing.
 */
package com.valsania.scannav.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-choice list of the chart libraries, stored as a string set. The choices are set in code,
 * and the dialog ticks are kept in selected[], one slot per entry, written by MultiChoiceListener.
 * The stored set is always a copy, never the caller's instance.
 */
public class FixedMultiSelectListPreference extends MultiSelectListPreference {

    /**
     * Index-aligned with getEntries() and getEntryValues(), rebuilt for each dialog.
     */
    boolean[] selected;

    public FixedMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChoiceEntries(CharSequence[] entries) {
        setEntries(entries);
    }

    public void setChoiceValues(CharSequence[] values) {
        setEntryValues(values);
    }

    public void setSelectedValues(Set<String> values) {
        setValues(new HashSet<String>(values));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        // Null entries become an empty array, so the dialog shows no rows and selected has length
        // zero.
        if (entries == null)
            entries = new CharSequence[0];
        Set<String> current = getValues();
        selected = new boolean[entries.length];
        for (int i = 0; i < entries.length; i++)
            selected[i] = values != null && i < values.length && current.contains(values[i].toString());
        builder.setMultiChoiceItems(entries, selected, new MultiChoiceListener(this));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || selected == null)
            return;
        CharSequence[] values = getEntryValues();
        HashSet<String> result = new HashSet<String>();
        // Stops at the shorter of values and selected, so rows beyond either length are dropped
        // from the result.
        for (int i = 0; values != null && i < values.length && i < selected.length; i++) {
            if (selected[i])
                result.add(values[i].toString());
        }
        // If the change listener refuses the set, the stored values are left as they were.
        if (callChangeListener(result))
            setSelectedValues(result);
    }
}
