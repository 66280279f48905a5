package com.valsania.scannav.charts;

// Marker type passed to the ProgressThread constructor.
/*package*/ class EmptyMarker {
}
