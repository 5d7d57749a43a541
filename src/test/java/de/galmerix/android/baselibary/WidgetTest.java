/*
 * Tests the home screen widgets against three receivers: moving between them with the arrow
 * buttons, sending an impulse from each widget type, and the alarms an impulse leaves behind. A
 * widget's selection is the widget receiver index in Settings, which all widgets share, so the
 * tests set it before creating one. Each impulse gets a fresh receiver attached at the widget's
 * current address. The alarm tests check that cancelling removes the scheduled alarm and that
 * firing it unpairs every receiver or switches Bluetooth off.
 */
package de.galmerix.android.baselibary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import bluegate.BluegateReceiver;
import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.broadcast.UnpairDeviceReceiver;
import de.galmerix.android.baselibary.settings.Settings;

public class WidgetTest extends AppTest {

	static final String[] ADDRESSES = { "00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03" };

	/**
	 * Created anew for each test instance; the shadows wrap the system services of the test
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Three receivers added on the main screen with Bluetooth on, each paired */
	private void addReceivers() {
		MainActivity activity = startApp();
		// Bluetooth is turned on before the adds; an add made with it off leaves a switch-off
		// alarm pending.
		BluetoothAdapter.getDefaultAdapter().enable();
		for (int i = 0; i < ADDRESSES.length; i++) {
			shadowOf(device(ADDRESSES[i])).setCreatedBond(true);
			addReceiver(activity, ADDRESSES[i], "Gate " + i);
		}
	}

	private static BluetoothDevice device(String address) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	private static void click(View widget, int buttonId) {
		widget.findViewById(buttonId).performClick();
		// Lets the work the click posted to the main looper run before the widget is checked.
		ShadowLooper.idleMainLooper();
	}

	private static String impulseText(View widget) {
		return ((TextView) widget.findViewById(R.id.widget_button_impulse)).getText().toString();
	}

	private static void assertButtons(View widget, boolean previous, boolean next) {
		// Each arrow has an active and a disabled view, and exactly one of the pair is visible.
		assertEquals(previous ? View.VISIBLE : View.GONE, widget.findViewById(R.id.widget_button_previous).getVisibility());
		assertEquals(previous ? View.GONE : View.VISIBLE, widget.findViewById(R.id.widget_button_previous_disabled).getVisibility());
		assertEquals(next ? View.VISIBLE : View.GONE, widget.findViewById(R.id.widget_button_next).getVisibility());
		assertEquals(next ? View.GONE : View.VISIBLE, widget.findViewById(R.id.widget_button_next_disabled).getVisibility());
	}

	/** Clicks the widget's impulse button; the receiver stand-in answers */
	private BluegateReceiver sendImpulse(View widget) throws Exception {
		// Clears the Bluetooth device shadows left by the previous impulse before a receiver is
		// attached at the address the widget currently shows.
		ShadowBluetoothDevice.reset();
		BluegateReceiver receiver = BluegateReceiver.attach(ADDRESSES[Settings.getCurrent(app).getWidgetReceiverSettingsIndex()]);
		click(widget, R.id.widget_button_impulse);
		finishCommands();
		return receiver;
	}

	@SuppressWarnings("unchecked")
	private View createWidget(Object provider, int layoutId) {
		// The cast is unchecked because the tables below mix provider classes and layout ids in
		// Object arrays.
		return widgets.getViewFor(widgets.createWidget((Class<? extends AppWidgetProvider>) provider, layoutId));
	}

	@Test
	public void widgetShowsReceiverAndMovesBetweenReceivers() {
		addReceivers();
		Object[][] widgetTypes = { { WidgetProvider.class, R.layout.widget_layout }, { TransparentWidgetProvider.class, R.layout.widget_transparent_layout } };
		for (Object[] widgetType : widgetTypes) {
			// Reset for each widget type, because the index is shared and the previous type left
			// it at 1.
			Settings.getCurrent(app).setWidgetReceiverSettingsIndex(0);
			View widget = createWidget(widgetType[0], (Integer) widgetType[1]);
			assertEquals("Gate 0\n" + app.getString(R.string.no_last_impulse), impulseText(widget));
			// At index 0 only next is active. After two steps, at the last of three receivers,
			// only previous is. At index 1 both are.
			assertButtons(widget, false, true);

			click(widget, R.id.widget_button_next);
			click(widget, R.id.widget_button_next);
			assertTrue(impulseText(widget).startsWith("Gate 2\n"));
			assertButtons(widget, true, false);

			click(widget, R.id.widget_button_previous);
			assertTrue(impulseText(widget).startsWith("Gate 1\n"));
			assertButtons(widget, true, true);
		}
	}

	@Test
	public void widgetImpulseReachesReceiverAndShowsToast() throws Exception {
		addReceivers();
		Settings.getCurrent(app).setWidgetReceiverSettingsIndex(1);
		Object[][] widgetTypes = { { WidgetProvider.class, R.layout.widget_layout }, { TransparentWidgetProvider.class, R.layout.widget_transparent_layout },
				{ SmallWidgetProvider.class, R.layout.small_widget_layout }, { TransparentSmallWidgetProvider.class, R.layout.transparent_small_widget_layout } };
		for (int i = 0; i < widgetTypes.length; i++) {
			View widget = createWidget(widgetTypes[i][0], (Integer) widgetTypes[i][1]);
			// One impulse per widget type, all sent to the receiver at index 1.
			assertEquals(Collections.singletonList("I\r"), sendImpulse(widget).received);
			assertEquals(app.getString(R.string.success_dialog_title) + ": " + app.getString(R.string.success_send_impulse), ShadowToast.getTextOfLatestToast());
			// The count is shared, so after the widget at position i it is i + 1.
			assertEquals(i + 1, Settings.getCurrent(app).getImpulseCount());
			// LastImpulse and the widget text are checked only for the first two types.
			if (i < 2) {
				assertNotNull(reloadedSettings().getCurrentWidgetReceiverSettings().LastImpulse);
				assertFalse(impulseText(widget).endsWith(app.getString(R.string.no_last_impulse)));
			}
		}
	}

	@Test
	public void unpairAlarmUnpairsEveryReceiverUnlessCancelled() throws Exception {
		addReceivers();
		// With the PIN asked for every time, each impulse schedules the unpair alarm.
		Settings.getCurrent(app).setAllwaysAskForPin(true);
		View widget = createWidget(SmallWidgetProvider.class, R.layout.small_widget_layout);

		sendImpulse(widget);
		assertTrue(UnpairDeviceReceiver.IsPending(app));
		UnpairDeviceReceiver.Cancel(app);
		// Cancelling removes the alarm itself, not only the pending state.
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(UnpairDeviceReceiver.IsPending(app));

		sendImpulse(widget);
		// Until the alarm fires, the receiver at index 0 stays bonded. Firing it unbonds all
		// three, not only the one that got the impulse.
		assertEquals(BluetoothDevice.BOND_BONDED, device(ADDRESSES[0]).getBondState());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		for (String address : ADDRESSES) {
			assertEquals(BluetoothDevice.BOND_NONE, device(address).getBondState());
		}
		assertFalse(UnpairDeviceReceiver.IsPending(app));
	}

	@Test
	public void bluetoothOffAlarmSwitchesAdapterOffUnlessCancelled() throws Exception {
		addReceivers();
		Settings.getCurrent(app).setResetBluetoothState(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		View widget = createWidget(SmallWidgetProvider.class, R.layout.small_widget_layout);

		// The adapter is off before each impulse. The impulse turns it on and, because
		// reset-Bluetooth is set, schedules the switch-off.
		adapter.disable();
		sendImpulse(widget);
		assertTrue(adapter.isEnabled());
		assertTrue(DisableBluetoothReceiver.IsPending(app));
		DisableBluetoothReceiver.Cancel(app);
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(DisableBluetoothReceiver.IsPending(app));

		adapter.disable();
		sendImpulse(widget);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// Firing the alarm switches the adapter off and clears the pending state.
		assertFalse(adapter.isEnabled());
		assertFalse(DisableBluetoothReceiver.IsPending(app));
	}
}
