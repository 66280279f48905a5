package com.valsania.scannav.charts;

import android.view.View;

import com.valsania.scannav.R;
import com.valsania.scannav.widgets.InputDialog;

/**
 * Opens a name prompt prefilled with "Nouveau"; the entered name goes to FolderCreatedListener,
 * which can read fileName from here.
 */
class NewPackClickListener implements View.OnClickListener {
   final ChartInstallDialog owner;
   final String fileName;

   NewPackClickListener(ChartInstallDialog owner,
         String fileName) {
      this.owner = owner;
      this.fileName = fileName;
   }

   @Override
   public void onClick(View view) {
      FolderCreatedListener dialogListener = new FolderCreatedListener(this);
      InputDialog dialog = new InputDialog(owner.getContext(), dialogListener, R.string.name);
      dialog.setText("Nouveau");
      dialog.show();
   }
}
