package de.galmerix.android.baselibary.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Shared Preferences Manager.
 * Helper functions for easy access to Shared Preference data
 */
public class Settings
{

	/**
     * Current instance
     */
    private static Settings _current = null;

    /**
     * The bluetooth adapter of the device which is used for all devices. Adapter is only retrieved once.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Shared preferences to be opened. Do not use directly
     */
	public SharedPreferences prefs;

    /**
     * Shared preference editor to be opened. Do not use directly
     */
	public SharedPreferences.Editor prefsEditor;

    /**
     * The settings of all receiver devices.
     */
    private ReceiverSettingsList _deviceSettings = null;

    /**
     * Private Constructor. Only used by static getCurrent
     *
     * @param context The context of the application
     */
	private Settings(Context context)
	{
		// opens the SharedPreferences in PRIVATE context
		prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

		// opens the Editor for SharedPreferences
		prefsEditor = prefs.edit();
	}


	/**
     * Get the current instance of the preferences
     *
     * @param context The context to be used. It is recommended to always use the application context
     * @return the current instance
     */
    static public Settings getCurrent(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (_current == null) {
            // The application context is kept so the singleton never holds on to an Activity.
            _current = new Settings(context.getApplicationContext());
        }
        return _current;
    }

    /**
     * Store the impulse count in Preferences
     *
     * @param value the impulse count to be set
     */
	public void setImpulseCount(int value)
	{
		// All setters share one editor, so this commit also writes any uncommitted puts made
		// through prefsEditor.
		prefsEditor.putInt("impulseCount", value);
		// commit() writes synchronously before returning, so a following getter already sees the
		// new value.
		prefsEditor.commit();
	}

    /**
     * Get the impulse count from Preferences
     *
     * @return the impulse count from the previous save
     */
	public int getImpulseCount()
	{
		// Returns 0 until setImpulseCount has been called once.
		return prefs.getInt("impulseCount", 0);
	}

    /**
     * Store preference if pin has to be been set out on every click
     * If yes the app will ask for the pin even if a pin has already been set
     *
     * @param value true if the app should always ask for the pin
     */
    public void setAllwaysAskForPin(boolean value)
    {
        prefsEditor.putBoolean("allwaysAskForPin", value);
        prefsEditor.commit();
    }

    /**
     * Get the preference if pin has to been set out on every click
     *
     *
     * @return true if the app will ask for the pin even if a pin has already been set
     */
    public boolean getAllwaysAskForPin()
    {
        return prefs.getBoolean("allwaysAskForPin", false);
    }

    /**
     * Set flag if devices still have to be unpaired if no "+++" can be sent
     * If a new device is selected the Bluetooth service remembers the last device and tries
     * to connect to it. If the pin code failed on the last device the pin is also reset on the other device
     * and needs to be set again.
     *
     * @param value value if devices has to be unpaired
     *
     */
    public void setPendingUnpairDevices(boolean value)
    {
        prefsEditor.putBoolean("pendingUnpairDevices", value);
        prefsEditor.commit();
    }

    /**
     * Get flag if devices still have to be unpaired.
     *
     * @return value if devices have to be unpaired
     *
     */
    public boolean getPendingUnpairDevices()
    {
        return prefs.getBoolean("pendingUnpairDevices", false);
    }

    /**
     * Set flag if bluetooth state has to be reset. This flag is to be set if the Bluetooth service
     * cannot be accessed and should be reset when bluetooth service can be accessed again.
     *
     * @param value value if bluetooth state has to be reset
     *
     */
    public void setPendingResetBluetoothState(boolean value)
    {
        prefsEditor.putBoolean("pendingResetBluetoothState", value);
        prefsEditor.commit();
    }

    /**
     * Get flag if bluetooth state is still to be reset. This flag is to be set if the Bluetooth service
     * cannot be accessed.
     *
     * @return value value if bluetooth state has to be reset
     *
     */
    public boolean getPendingResetBluetoothState()
    {
        return prefs.getBoolean("pendingResetBluetoothState", false);
    }

    /**
     * Set flag if bluetooth device has to be reset to original state.
     * This can be done on disconnectFromReceiver or also if app is closed if device has
     * been changed before by calling unpair command or other commands which change the bluetooth state.
     *
     * @param value value if bluetooth if bluetooth device has to be set to original state.
     *
     */
    public void setResetBluetoothState(boolean value)
    {
        prefsEditor.putBoolean("resetBluetoothState", value);
        prefsEditor.commit();
    }

    /**
     * Get flag if bluetooth device has to be reset to original state.
     * This can be done on disconnectFromReceiver or also if app is closed if device has
     * been changed before by calling unpair command or other commands which change the bluetooth state.
     *
     * @return value value if bluetooth if bluetooth device has to be set to original state.
     *
     */
    public boolean getResetBluetoothState()
    {
        return prefs.getBoolean("resetBluetoothState", false);
    }

    /**
     * Set state of the bluetooth device the first time the app has a connection to the bluegate device
     * and has to be restored later.
     *
     * @param value The bluetooth device state.
     *
     */
    public void setOriginalBluetoothState(boolean value)
    {
        prefsEditor.putBoolean("originalBluetoothState", value);
        prefsEditor.commit();
    }

    /**
     * return Set state of the bluetooth device the first time the app has a connection to the bluegate device
     * and has to be restored later.
     *
     * @return The bluetooth device state.
     *
     */
    public boolean getOriginalBluetoothState()
    {
        return prefs.getBoolean("originalBluetoothState", false);
    }

    /**
     * Gets the time until the bluetooth module is initialized in seconds. The time is read from
     * the shared preferences and defaults to 3 minutes.
     *
     * @return The time until bluetooth module is initialized in seconds.
     */
    public int getInitializeTime() {
        // 180 seconds is the 3 minute default when no value was stored.
        return prefs.getInt("initializeTime", 180);
    }

    /**
     * Gets the time until the bluetooth module can be accessed again after opening the socket in seconds.
     * The time is read from
     * the shared preferences and defaults to 200 seconds.
     * Background: Accessing the bluetooth module while initializing will produce all kind of
     * connection problems.
     *
     * @return The time until bluetooth module can be accessed again.
     */
    public int getCoolDownTime() {
        // 200 seconds by default; nothing in this class writes "coolDownTime", so only the default
        // applies unless set elsewhere.
        return prefs.getInt("coolDownTime", 200);
    }

    /**
     * Opens the bluetooth adapter of the device if not already opened and returns it
     * @return The bluetooth adapter of the device
     */
    public BluetoothAdapter getAdapter() {
        // The adapter is fetched once and reused for the lifetime of this singleton.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }


    /**
     * Sets the settings which define the configuration of all receiver and stores it in
     * the shared preferences
     * @param obj The list of all receiver
     */
    public void setReceiverSettings(ReceiverSettingsList obj) {
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        // The whole receiver list is stored as one JSON string under "devices".
        prefsEditor.putString("devices", json);
        prefsEditor.commit();

        // Dropping the cache makes the next getReceiverSettings() reload from JSON, so list
        // references held by callers no longer belong to the cache.
        _deviceSettings= null;
    }

    /**
     * Returns the settings of all receivers and loads the settings if not loaded yet.
     * @return The list of all receiver settings
     */
    public ReceiverSettingsList getReceiverSettings() {
        // Callers may change the returned list in place; commitReceiverSettingsChanges() is needed
        // to persist those edits.
        if (_deviceSettings == null) {
            _deviceSettings = getReceiverSettingsInternal();
            // With nothing stored the JSON is empty and Gson yields null, so an empty list is used
            // instead.
            if (_deviceSettings == null) {
                _deviceSettings = new ReceiverSettingsList();
            }
        }
        return _deviceSettings;
    }

    /**
     * Loads the settings of all receivers from the shared preference and returns it
     * @return The list of all receiver settings
     */
    private ReceiverSettingsList getReceiverSettingsInternal() {
        Gson gson = new Gson();
        // The TypeToken keeps the ReceiverSettingsList type so entries come back as
        // ReceiverSettings, not generic maps.
        String json = prefs.getString("devices", "");
        ReceiverSettingsList obj = gson.fromJson(json, new TypeToken<ReceiverSettingsList>() {}.getType());
        return obj;
    }


    /**
     * Commits any changes made do the Receiver Settings
     */
    public void commitReceiverSettingsChanges() {
        // Saves the cached list, including in-place edits, then clears the cache via
        // setReceiverSettings.
        setReceiverSettings(getReceiverSettings());
    }

    /**
     * Sets the index number of the receiver which is selected by the user
     * @param index The index of the selected receiver
     */
    public void setReceiverSettingsIndex(int index) {
        // The index is not checked against the list here; getReceiverSettingsIndexIsValid() does
        // that on read.
        prefsEditor.putInt("deviceIndex", index);
        prefsEditor.commit();
    }

    /**
     * Returns the index of the receiver which is selected by the user
     * @return Index of selected receiver, 0 if never set
     */
    public int getReceiverSettingsIndex() {
        // Defaults to 0, so the first receiver counts as selected once any exist.
        return prefs.getInt("deviceIndex", 0);
    }

    /**
     * Sets the index number of the receiver which is selected for the widget by the user
     * @param index The index of the selected receiver
     */
    public void setWidgetReceiverSettingsIndex(int index) {
        prefsEditor.putInt("widgetDeviceIndex", index);
        prefsEditor.commit();
    }

    /**
     * Returns the index of the receiver which is selected for the widget by the user
     * @return Index of selected receiver for the widget, 0 if never set
     */
    public int getWidgetReceiverSettingsIndex() {
        return prefs.getInt("widgetDeviceIndex", 0);
    }

    /**
     * Returns the number of receiver available
     * @return The number of receiver available
     */
    public int getReceiverSettingsCount() {
        // Loads the list on first use, so this may parse the stored JSON.
        return getReceiverSettings().size();
    }

    /**
     * Returns the settings of the receiver which is selected by the user
     * @return The receiver which is selected by the user or null if not selected yet
     */
    public ReceiverSettings getCurrentReceiverSettings() {
        ReceiverSettings result = null;
        // Example: with 3 receivers index 2 is used, while index 3 or -1 yields null.
        if (getReceiverSettingsIndexIsValid()) {
            result = getReceiverSettings().get(getReceiverSettingsIndex());
        }
        return result;
    }

    /**
     * Checks if the index of the selected receiver is valid
     * @return True if valid, false if invalid
     */
    public Boolean getReceiverSettingsIndexIsValid() {
        // An empty list makes the default index 0 invalid, since 0 < 0 fails.
        return getReceiverSettingsIndex() != -1 &&
                getReceiverSettingsIndex() < getReceiverSettings().size();
    }

    /**
     * Returns the settings of the receiver which is selected for the widget by the user
     * @return The receiver which is selected for the widget or null if not selected yet
     */
    public ReceiverSettings getCurrentWidgetReceiverSettings() {
        ReceiverSettings result = null;
        // Same bounds rule as getReceiverSettingsIndexIsValid, applied to the widget index.
        if (getWidgetReceiverSettingsIndex() != -1 &&
                getWidgetReceiverSettingsIndex() < getReceiverSettings().size()) {
            result = getReceiverSettings().get(getWidgetReceiverSettingsIndex());
        }
        return result;
    }

    /**
     * Returns the bluetooth device object for the given receiver
     * @param receiverSettings The receiver whose address is used
     * @return the bluetooth device object to connect to
     * @throws IllegalArgumentException Thrown if Bluetooth address is invalid
     */
    public BluetoothDevice getRemoteDevice(ReceiverSettings receiverSettings) throws IllegalArgumentException {
        // Uses the default adapter directly instead of the cached one from getAdapter().
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The adapter throws IllegalArgumentException when Address is not a valid Bluetooth
        // address.
        return bluetooth.getRemoteDevice(receiverSettings.Address);
    }
}
