package com.valsania.scannav;

import com.valsania.scannav.graphics.NavItem;

import java.util.ArrayList;

/**
 * Items of one layer. kind summarises their enabled state: 2 all enabled, 1 all disabled, 0 mixed.
 */
class LayerList extends ArrayList {
  final LayersDialog owner;
  int kind = 0;
  boolean hasMixed = false;
  private final String name;


  LayerList(LayersDialog layersDialog, String name) {
    super();
    owner = layersDialog;
    this.name = name;
  }

  public boolean addEntry(NavItem base) {
    int kind = base.isEnabled() ? 2 : 1;
    // The first item sets kind. Once a differing item sets it to 0, it stays 0, since items are
    // only 1 or 2.
    if (this.size() == 0) {
      this.kind = kind;
    } else if (this.kind != kind) {
      this.kind = 0;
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
