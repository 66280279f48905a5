package com.valsania.scannav.services;

import android.content.Intent;

import java.io.Serializable;
import java.net.URISyntaxException;

/**
 * Wraps one intent for TestService. The service argument is not stored. An Intent is not
 * serializable, so the intent is kept as its URI form.
 */
public class IntentHolder implements Serializable {
    private String intent;
    public IntentHolder(TestService service, Intent intent) {
        this.intent = intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public Intent getIntent() {
        try {
            return Intent.parseUri(intent, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
