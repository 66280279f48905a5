package com.valsania.scannav;

import com.valsania.scannav.graphics.NavItem;

import java.util.ArrayList;

/**
 * Items of one layer. state summarises whether they are enabled: 2 all enabled, 1 all disabled, 0 mixed.
 */
class LayerList extends ArrayList {
  final LayersDialog owner;
  int state = 0;
  boolean changed = false;
  private final String name;


  LayerList(LayersDialog layersDialog, String name) {
    super();
    owner = layersDialog;
    this.name = name;
  }

  public boolean addEntry(NavItem base) {
    int itemState = base.isEnabled() ? 2 : 1;
    // The first item sets state. Once a differing item sets it to 0, it stays 0, since items are
    // only 1 or 2.
    if (this.size() == 0) {
      this.state = itemState;
    } else if (this.state != itemState) {
      this.state = 0;
    }
    super.add(base);
    return true;
  }

  @Override
  public boolean add(Object object) {
    // Every add goes through addEntry; non-NavItem objects throw ClassCastException.
    addEntry((NavItem) object);
    return true;
  }

  String getName() {
    return name;
  }

  String getDisplayName() {
    return name == null || name.length() == 0 ? (String) owner.getContext().getText(R.string.noname) : name;
  }
}
