/*
 * Shows two checkboxes bound to the app Settings: onCreate loads their state from Settings, and
 * each click writes the new value straight back through the matching setter, with no separate save
 * step.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import de.galmerix.android.baselibary.settings.Settings;

/**
 * Activity for configuring the application settings
 */
public class SettingsActivity extends Activity {
	
	// Current application settings
	private Settings settings = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.settings);
        
        settings = Settings.getCurrent(this);
        
     	CheckBox checkBoxAllwaysAskForPin = (CheckBox) findViewById(R.id.chkAllwaysAskForPin);
     	// The boxes start from the stored values, so reopening the screen shows what was last set.
     	checkBoxAllwaysAskForPin.setChecked(settings.getAllwaysAskForPin());
     	
     	CheckBox checkBoxResetBluetoothState = (CheckBox) findViewById(R.id.chkResetBluetoothState);
     	checkBoxResetBluetoothState.setChecked(settings.getResetBluetoothState());
	}
	
	/**
	 * Handles both checkboxes; the view id picks the setting and any other id is ignored. The
	 * value written is the state after the click.
	 */
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    // Check which checkbox was clicked
	    int id = view.getId();
	    if (id == R.id.chkAllwaysAskForPin) {
	        settings.setAllwaysAskForPin(checked);
	    } else if (id == R.id.chkResetBluetoothState) {
	        settings.setResetBluetoothState(checked);
	    }
	}
}
