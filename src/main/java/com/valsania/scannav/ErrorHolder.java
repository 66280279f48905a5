package com.valsania.scannav;

/**
 * Written by the download in the background and read again when it completes.
 */
public class ErrorHolder
{
  // Last error of the licence download, including its stack trace
  static String errorMessage = null;
}
