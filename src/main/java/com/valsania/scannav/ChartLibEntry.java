/*
 * Holds one chart-library row: its directory name, which toString shows, and a mutable checked
 * flag that the click listener sets and saveChanges reads.
 */
package com.valsania.scannav;

class ChartLibEntry {
  private final String name;
  private boolean checked;
  final ChartLibDialog dialog;

  ChartLibEntry(ChartLibDialog dialog, String name, boolean checked) {
    this.dialog = dialog;
    this.name = name;
    this.checked = checked;
  }

  String getName() {
    return name == null || name.length() == 0 ? (String) dialog.getContext().getText(R.string.noname) : name;
  }

  boolean isChecked() {
    return checked;
  }

  void setChecked(boolean checked) {
    this.checked = checked;
  }

  @Override
  public String toString() {
    return name;
  }
}
