package com.valsania.scannav.charts;

/**
 * One chart file of a pack. status is used as bit flags: 6 means handed to the installer, 16 means
 * failed, and 0 means reset before a retry. fileSize and modTime start at 0 so sums over charts
 * never unbox null.
 */
class ChartEntry {
   final ChartPackRegistry parent; //!< Parent ChartPackRegistry

   String fileName; //!< Source filename
   String md5;      //!< Associated .md5 hash value
   Long fileSize;   //!< Bytes sizes
   Long modTime     //!< Modification time
   ;
   int status;      //!< Download state
   int reason;      //!< Download result code
   int retries;     //!< Download retry count
   int attempts;    //!< Attempt count
   Throwable error; //!< Error

   ChartEntry(ChartPackRegistry registry) {
      this.parent = registry;
      fileName = null;
      md5 = null;
      modTime = fileSize = 0L;
      status = 0;
      reason = 0;
      retries = 0;
      attempts = 0;
      error = null;
   }
}
