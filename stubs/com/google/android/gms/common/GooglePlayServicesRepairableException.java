// Plain stand-in for Google Play services' exception of that name, caught by DeviceInfoController.
package com.google.android.gms.common;

/**
 * Unlike the real class, it carries no status code or repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
