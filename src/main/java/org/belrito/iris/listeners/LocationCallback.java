/*
 * The two results of the emergency-calling location check: whether location is on, and whether the
 * user accepted the settings dialog.
 */
package org.belrito.iris.listeners;

/**
 * Told by the home screen how the device location check for emergency calling turned out: at
 * once when location is already on, or after the user answered the settings dialog.
 */
public interface LocationCallback {

    void onLocationEnabled(boolean enabled);

    void onLocationServiceResult(boolean accepted);
}
