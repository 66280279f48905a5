/*
 * Copies each check or uncheck from a multi-choice dialog into the preference's selected array at
 * the clicked index.
 */
package com.valsania.scannav.widgets;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final FixedMultiSelectListPreference preference;
    
    MultiChoiceListener(FixedMultiSelectListPreference preference) {
        this.preference = preference;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        
        // which must lie within the bounds of the selected array.
        preference.selected[which] = isChecked;
    }
}
