/*
 * Home-screen widget that lets the user step through the configured receivers with previous and
 * next buttons and send an impulse to the selected one through BluegateSPPService. Every button
 * click comes back to this provider as a broadcast with the action "previous", "next" or
 * "impulse". onReceive reloads Settings, performs that action, then redraws every instance through
 * updateWidgets and onUpdate. The selected receiver is the widget index stored in Settings, so all
 * instances show the same one. Sending an impulse also cancels and re-arms the timed unpair and
 * Bluetooth-disable receivers around the command.
 */
package de.galmerix.android.baselibary;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import de.galmerix.android.baselibary.broadcast.DisableBluetoothReceiver;
import de.galmerix.android.baselibary.broadcast.UnpairDeviceReceiver;
import de.galmerix.android.baselibary.handler.DefaultHandler;
import de.galmerix.android.baselibary.handler.WidgetHandler;
import de.galmerix.android.baselibary.services.BaseSendImpulseCommand;
import de.galmerix.android.baselibary.services.BluegateSPPService;
import de.galmerix.android.baselibary.settings.ReceiverSettings;
import de.galmerix.android.baselibary.settings.Settings;

import java.text.Format;
import java.text.SimpleDateFormat;

public class TransparentWidgetProvider extends AppWidgetProvider
{

    private BluegateSPPService sppService = null;
    /**
     * Reloaded at the start of onUpdate and onReceive, so each broadcast works on the currently
     * stored settings.
     */
    private Settings settings = null;
    /**
     * Set in onReceive before any action runs; SendImpulseCommand reads it to report success.
     */
    private DefaultHandler handler = null;


    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {

        settings = Settings.getCurrent(context);

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int widgetId = appWidgetIds[i];

            // A fresh RemoteViews is built per widget, so every visibility below must be set
            // explicitly instead of relying on an earlier state.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_layout);

            // Each arrow exists as an active and a disabled view; exactly one is shown, and only
            // the active one gets a click intent.
            if (previousEnabled())
            {
                Intent intent = new Intent(context, TransparentWidgetProvider.class);
                intent.setAction("previous");
                // The intent targets this provider with action "previous", so the click returns
                // through onReceive.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget_button_previous, pendingIntent);

                remoteViews.setViewVisibility(R.id.widget_button_previous_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_button_previous, View.VISIBLE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.widget_button_previous, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_button_previous_disabled, View.VISIBLE);
            }

            if (nextEnabled())
            {
                Intent intent = new Intent(context, TransparentWidgetProvider.class);
                intent.setAction("next");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget_button_next, pendingIntent);

                remoteViews.setViewVisibility(R.id.widget_button_next_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_button_next, View.VISIBLE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.widget_button_next, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_button_next_disabled, View.VISIBLE);
            }

            // Without a selected receiver the impulse label keeps its layout text, but the click
            // intent below is still attached.
            if (settings.getCurrentWidgetReceiverSettings() != null)
            {

                ReceiverSettings device = settings.getCurrentWidgetReceiverSettings();
                String lastImpulse = context.getString(R.string.no_last_impulse);
                if (device.LastImpulse != null)
                {
                    Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    lastImpulse = formatter.format(device.LastImpulse);
                }
                // Two-line label: the receiver name, then either the last impulse time as
                // yyyy-MM-dd HH:mm:ss or the no-last-impulse text.
                remoteViews.setTextViewText(R.id.widget_button_impulse, device.Name + "\n" + lastImpulse);
            }

            Intent intent = new Intent(context, TransparentWidgetProvider.class);
            intent.setAction("impulse");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_impulse, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * With three receivers the indexes run from 0 to 2, so next is enabled at 0 and 1 and disabled
     * at 2; with no receivers the bound is -1 and it is never enabled.
     */
    private boolean nextEnabled()
    {
        return settings.getWidgetReceiverSettingsIndex() < settings.getReceiverSettingsCount() - 1;
    }

    private boolean previousEnabled()
    {
        return settings.getWidgetReceiverSettingsIndex() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the framework's own widget broadcasts, such as updates, to
        // onUpdate; the custom actions are handled below.
        super.onReceive(context, intent);

        settings = Settings.getCurrent(context);
        handler = new WidgetHandler(context);
        // The service is fetched with the freshly created handler before the action, so an impulse
        // command reports through it.
        sppService = BluegateSPPService.getInstance(settings, handler);

        String action = intent.getAction();

        if (action.equals("previous"))
        {
            previous();
        }
        else if (action.equals("next"))
        {
            next();
        }
        else if (action.equals("impulse"))
        {
            sendImpulse(context);
        }

        // Every broadcast ends with a redraw, so the arrows and the label reflect the new index or
        // impulse time.
        updateWidgets(context);
    }

    private void updateWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects all placed instances of this provider, so each one is redrawn and not just the
        // one clicked.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), TransparentWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private synchronized void previous()
    {
        // Matches previousEnabled, so a stale click at index 0 leaves the index unchanged.
        if (settings.getWidgetReceiverSettingsIndex() > 0)
            settings.setWidgetReceiverSettingsIndex(settings.getWidgetReceiverSettingsIndex() - 1);
    }

    private synchronized void next()
    {
        // The upper bound uses the receiver list size, so a click at the last index changes
        // nothing.
        if (settings.getWidgetReceiverSettingsIndex() < settings.getReceiverSettings().size() - 1)
            settings.setWidgetReceiverSettingsIndex(settings.getWidgetReceiverSettingsIndex() + 1);
    }

    private synchronized void sendImpulse(Context context)
    {
        // A pending unpair is cancelled so the device stays paired while this impulse is sent; the
        // finally block restarts it when PIN prompting is on.
        UnpairDeviceReceiver.Cancel(context);

        boolean hasToDisableBluetooth = false;
        // A disable still pending from an earlier impulse is cancelled here and restarted after
        // this one, which pushes the switch-off later. Otherwise, with reset enabled, Bluetooth is
        // scheduled off afterward only if the adapter was off before this impulse.
        if (DisableBluetoothReceiver.IsPending(context))
        {
            hasToDisableBluetooth = true;
            DisableBluetoothReceiver.Cancel(context);
        }
        else if (settings.getResetBluetoothState())
        {

            if (!settings.getAdapter().isEnabled())
            {
                hasToDisableBluetooth = true;
            }
        }

        // The finally block re-arms both timers even when executeCommand throws; the exception
        // still propagates out of onReceive.
        try
        {
            sppService
                    .executeCommand(new SendImpulseCommand(settings, context));
        }
        finally
        {
            if (settings.getAllwaysAskForPin())
                UnpairDeviceReceiver.Start(context, 30000L);

            if (hasToDisableBluetooth)
            {
                DisableBluetoothReceiver.Start(context, 30000L);
            }
        }
    }


    /**
     * An inner class, so execute can use the outer handler and updateWidgets; the target receiver
     * is fixed at construction from the current widget index.
     */
    private class SendImpulseCommand extends BaseSendImpulseCommand
    {
        private Context context;

        public SendImpulseCommand(Settings settings, Context context)
        {
            super(settings, settings.getCurrentWidgetReceiverSettings());
            this.context = context;
        }


        @Override
        public void execute(BluegateSPPService commandService) throws Exception
        {
            // The success message and redraw follow only when the base execute returns without
            // throwing.
            super.execute(commandService);
            handler.sendInfo(context.getString(R.string.success_dialog_title),
                    context.getString(R.string.success_send_impulse));
            updateWidgets(this.context);
        }
    }
}
