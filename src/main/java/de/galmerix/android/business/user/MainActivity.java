/*
 * Configures the shared BuildSettings singleton so the admin pin is required for factory reset and
 * for changing the name, impulse duration, admin pin and pairing pin, with debug off and command
 * validation on.
 */
package de.galmerix.android.business.user;

import de.galmerix.android.baselibary.settings.BuildSettings;

public class MainActivity extends de.galmerix.android.baselibary.MainActivity
{

    @Override
    protected void initBuildSettings() {
        // getCurrent hands back one lazily created instance, so these writes are seen by every
        // later caller; the can-configure flags and maxImpulses are not touched here.
        BuildSettings.getCurrent().executeFactoryResetRequireAdminPin = true;
        BuildSettings.getCurrent().configureImpulseDurationRequireAdminPin = true;
        BuildSettings.getCurrent().configureNameRequireAdminPin = true;
        BuildSettings.getCurrent().configureAdminPinRequireAdminPin = true;
        BuildSettings.getCurrent().configurePairingPinRequireAdminPin = true;
        BuildSettings.getCurrent().isDebug = false;
        BuildSettings.getCurrent().validateCommands = true;
    }

}
