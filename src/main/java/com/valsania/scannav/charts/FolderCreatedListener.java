/*
 * Input callback that creates the entered folder under the default charts directory, including any
 * missing parents. It then refreshes the owner's chart library spinner and selects the new name.
 * validate returns false in every case.
 */
package com.valsania.scannav.charts;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.widgets.InputCallback;

import java.io.File;

class FolderCreatedListener
  implements InputCallback
{
  final NewPackClickListener owner;
  
  FolderCreatedListener(NewPackClickListener newPackClickListener)
  {
    this.owner = newPackClickListener;
  }
  
  @Override
  public boolean validate(String str)
  {
    String packFolder = MLPreferences.getDefaultChartsDir() + "/" + str;
    File packFolderObj = new File(packFolder);
    packFolderObj.mkdirs();
    
    this.owner.owner.chartLibSpinner.refresh(this.owner.fileName);
    this.owner.owner.chartLibSpinner.selectItem(str);
    
    return false;
  }
}
