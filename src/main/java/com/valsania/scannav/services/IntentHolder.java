package com.valsania.scannav.services;

import android.content.Intent;

import java.io.Serializable;

/**
 * Wraps one intent for TestService. The service argument is not stored.
 */
public class IntentHolder implements Serializable {
    private Intent intent;
    public IntentHolder(TestService service, Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() { return intent; }
}
