/*
 * Shows the info layout in a dialog-styled activity that closes on its OK button without setting a
 * result, so a caller using startActivityForResult would get RESULT_CANCELED.
 */
package de.galmerix.android.baselibary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * This Activity appears as a dialog. It shows info for the user
 */
public class InfoActivity extends Activity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.info);
    }
	
	/**
     * Closes the dialog
     */
    public void onInfoDialogOkButtonClicked(View v) {
        finish();
    }
    
}
