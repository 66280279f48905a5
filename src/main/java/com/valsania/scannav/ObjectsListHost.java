package com.valsania.scannav;

/**
 * Tags the activity that hosts the objects list; declares no members.
 */
public interface ObjectsListHost {
}
