package com.valsania.scannav;

/**
 * Declares no members; types are tagged only by implementing it.
 */
public interface MarkerInterface {
}
