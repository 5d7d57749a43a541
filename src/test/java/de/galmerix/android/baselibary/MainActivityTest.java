package de.galmerix.android.baselibary;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherStarts() {
		de.galmerix.android.business.user.MainActivity activity = Robolectric.setupActivity(de.galmerix.android.business.user.MainActivity.class);
		assertNotNull(activity.findViewById(R.id.list_receivers));
	}
}
