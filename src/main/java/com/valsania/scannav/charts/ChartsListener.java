/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package com.valsania.scannav.charts;

public interface ChartsListener
{
}
