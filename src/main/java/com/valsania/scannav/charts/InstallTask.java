/*
 * A single install step, returning whether it succeeded; ChartInstallRequest implements it.
 */
package com.valsania.scannav.charts;

public interface InstallTask
{
    boolean install ();
}
