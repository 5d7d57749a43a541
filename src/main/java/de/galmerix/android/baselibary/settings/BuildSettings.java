package de.galmerix.android.baselibary.settings;

/**
 * This class contains build depending settings, when targeting enterprise or user version
 * Some fields also enable or disable features when certain constraints are true.
 */
public class BuildSettings {

    /**
     * Current instance
     */
    private static BuildSettings _current = null;

    /*
        Instance data
     */

    /**
     * Is debug mode enabled
     */
    public boolean isDebug = false;

    /**
     * Should commands be validated
     */
    public boolean validateCommands = false;

    /**
     * Should the pin be entered for changing the name of the device
     */
    public boolean configureNameRequireAdminPin = false;

    /**
     * Should the pin be entered for changing the impulse duration of the device
     */
    public boolean configureImpulseDurationRequireAdminPin = false;

    /**
     * Should the pin be entered for changing the pairing pin
     */
    public boolean configurePairingPinRequireAdminPin = false;

    /**
     * Should the pin be entered for changing the admin pin
     */
    public boolean configureAdminPinRequireAdminPin = false;

    /**
     * Should the admin pin be entered for executing factory reset command.
     */
    public boolean executeFactoryResetRequireAdminPin = false;

    /**
     * Can we change the name of the device
     */
    public boolean canConfigureName = false;

    /**
     * Can we change the impulse duration of the device
     */
    public boolean canConfigureImpulseDuration = false;

    /**
     * Can we change the pairing pin
     */
    public boolean canConfigurePairingPin = false;

    /**
     * Can we change the admin pin
     */
    public boolean canConfigureAdminPin = false;

    /**
     * Can we Execute a factory reset
     */
    public boolean canExecuteFactoryReset = false;

    /**
     * Can we configure the admin pin of the current device in an SPP connection
     */
    public boolean canConfigureLocalAdminPin = false;

    /**
     * The max impulse duration which can be entered
     */
    public int maxImpulses = 0;


    /**
     * @return The singleton instance
     */
    static public BuildSettings getCurrent() {
        // Created lazily without synchronization; every caller shares and mutates this one
        // instance.
        if (_current == null) {
            // All flags start false and maxImpulses 0, so features stay off until a build's
            // initBuildSettings sets them.
            _current = new BuildSettings();
        }
        // Flags are plain public fields, so values set early in startup are seen by every later
        // getCurrent() caller.
        return _current;
    }

    /**
     * Private constructor
     */
    private BuildSettings() {

    }
}
