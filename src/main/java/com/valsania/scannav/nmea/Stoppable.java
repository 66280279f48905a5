/*
 * Lets the owner stop a talker without knowing whether it uses TCP or UDP.
 */
package com.valsania.scannav.nmea;

interface Stoppable {
    public void shutdown();
}
