package com.valsania.scannav.widgets;

/**
 * Receives the text entered in an InputDialog
 */
public interface InputCallback {

    /**
     * Called when the dialog's OK button is pressed
     * @param value The entered value
     * @return a result flag for the caller
     */
    boolean validate(String value);
}
