package com.valsania.scannav;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the main activity: a support-library FragmentActivity with nothing added.
 */
public class BaseActivity extends FragmentActivity {
}
