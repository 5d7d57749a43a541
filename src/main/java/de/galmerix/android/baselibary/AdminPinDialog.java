/*
 * Collects an admin pin in a dialog-styled activity and hands it back to the caller through the
 * activity result: cancel ends with RESULT_CANCELED and no data, confirm ends with RESULT_OK and
 * the typed text under EXTRA_ADMIN_PIN.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * This Activity appears as a dialog. It asks for an admin pin
 */
public class AdminPinDialog extends Activity {
    
	// Extra name for the admin pin
	public static String EXTRA_ADMIN_PIN = "admin_pin";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after the content is set.
        setContentView(R.layout.admin_pin_dialog);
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
     * @param v
     */
    public void onConfirmButtonClicked(View v) {
    	EditText editTextAdminPin = (EditText) findViewById(R.id.edit_text_local_admin_pin);
    	
    	// Create the result Intent and include the admin pin
        Intent intent = new Intent();
        // The text goes back exactly as typed, with no length check, so an empty pin can come back
        // with RESULT_OK.
        intent.putExtra(EXTRA_ADMIN_PIN, editTextAdminPin.getText().toString());

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
