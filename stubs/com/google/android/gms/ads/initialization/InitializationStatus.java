// Stand-in for Google Mobile Ads: the status handed to the listener; it holds nothing.
package com.google.android.gms.ads.initialization;

/**
 * Empty, unlike the real status, which reports adapter states.
 */
public class InitializationStatus {
}
