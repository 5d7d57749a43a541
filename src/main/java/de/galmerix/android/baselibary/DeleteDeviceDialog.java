/*
 * Shows a yes/no dialog and reports the answer to the starting activity only through the result
 * code, RESULT_OK on confirm and RESULT_CANCELED on cancel, with no extras.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * This Activity appears as a dialog. It asks later if the device was successful deleted after reset
 */
public class DeleteDeviceDialog extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.delete_device_dialog);
    }
	
	/**
     * Closes the dialog -> cancel
     */
    public void onCancelButtonClicked(View v) {
    	// Set result and finish this Activity
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    /**
     * Closes the dialog -> confirm
     */
    public void onConfirmButtonClicked(View v) {
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK);
        // A back press also ends this activity with RESULT_CANCELED, the default result, so the
        // caller sees it the same as cancel.
        finish();
    }
}
