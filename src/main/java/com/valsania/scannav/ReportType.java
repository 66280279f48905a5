/*
 * Declares ten report type constants; their ordinals follow declaration order.
 */
package com.valsania.scannav;

public enum ReportType
{
	REPTYPE_GEN, REPTYPE_COG, REPTYPE_SOG, REPTYPE_VMG, REPTYPE_BTW, REPTYPE_DTW, REPTYPE_XTE, REPTYPE_ETE, REPTYPE_ETA, REPTYPE_DPT
}
