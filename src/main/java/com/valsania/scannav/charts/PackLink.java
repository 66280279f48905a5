/*
 * Holds one link from a pack's link element: format, file name, md5, size and modification time.
 */
package com.valsania.scannav.charts;

class PackLink {
   final ChartPackRegistry parent;
   String format;
   String fileName;
   String md5;
   Long fileSize;
   Long modTime;

   PackLink(ChartPackRegistry registry) {
      this.parent = registry;
      format = null;
      fileName = null;
      md5 = null;
      modTime = fileSize = 0L;
   }
}
