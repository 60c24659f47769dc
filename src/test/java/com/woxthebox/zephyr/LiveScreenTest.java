/*
 * Drives the live screen with a paired test sensor. Each test pairs a device by name, chooses
 * whether Bluetooth is on and whether the device's socket accepts a connection, and launches the
 * app with the drawer closed. It then waits on texts, panel visibility and the service's
 * connection state. Readings go in through Sensor.send as a heart rate and a battery level. Their
 * effects are checked in the graph, the toolbar menu, the notification, the spoken text and the
 * provider's tables. tearDown closes only the last host, so a test that launches twice closes the
 * first host itself.
 */
package com.woxthebox.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.woxthebox.zephyr.graph.GraphView;
import com.woxthebox.zephyr.provider.ProviderContract.HeartRateContract;
import com.woxthebox.zephyr.provider.ProviderContract.SessionContract;
import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyr.service.SensorService.ConnectionState;
import com.woxthebox.zephyr.ui.HistoryListFragment;
import com.woxthebox.zephyr.ui.LiveHeartRateFragment;
import com.woxthebox.zephyr.ui.MainActivity;
import com.woxthebox.zephyr.ui.dialog.InfoDialog;
import com.woxthebox.zephyrsensor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private MainActivity mMain;
    /**
     * The paired device that Sensor's helpers act on; launch sets it.
     */
    private BluetoothDevice mSensor;

    @After
    public void tearDown() {
        // close also stops tracking and the service's thread, so a session does not outlive its
        // test.
        mHost.close();
    }

    @Test
    public void reconnectConnectsAndAConnectedSensorOffersTracking() throws IOException {
        // The socket is closed before launch, so the first automatic connection fails and the
        // screen shows disconnected.
        launch("HXM012345", true, false);
        waitForTitle(R.string.status_title_disconnected);
        assertEquals(mApp.getString(R.string.status_button_disconnected), text(R.id.status_button));

        // The sensor comes back in reach.
        ShadowBluetoothDevice.reset();
        // After the shadow reset a new socket can connect. The click shows the connecting state at
        // once, before the attempt ends.
        mMain.findViewById(R.id.status_button).performClick();
        assertEquals(mApp.getString(R.string.status_title_connecting), text(R.id.status_title));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.left_connecting_animation).getVisibility());

        waitForTitle(R.string.status_title_connected);
        assertEquals(mApp.getString(R.string.status_button_connected), text(R.id.status_button));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.status_icons).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.left_connecting_animation).getVisibility());
    }

    @Test
    public void bluetoothOffAndNoPairedSensorLeadToTheBluetoothSettings() {
        // With Bluetooth off, the status panel says so and its button opens the system Bluetooth
        // settings.
        launch("HXM012345", false, true);
        waitForTitle(R.string.status_title_bluetooth_disabled);
        assertEquals(mApp.getString(R.string.status_text_bluetooth_disabled), text(R.id.status_text));
        assertOpensBluetoothSettings(R.string.status_button_bluetooth_disabled);
        // This host is closed here because tearDown closes only the last one. The second launch
        // pairs a device named Phone, which the app reports as no paired sensor.
        mHost.close();

        launch("Phone", true, true);
        waitForTitle(R.string.status_title_not_paired);
        assertEquals(mApp.getString(R.string.status_text_not_paired), text(R.id.status_text));
        assertOpensBluetoothSettings(R.string.status_button_not_paired);
    }

    @Test
    public void trackingShowsStoresAndCompletesASession() throws IOException {
        // With the display time-out override on, tracking sets FLAG_KEEP_SCREEN_ON on the window.
        setSetting(R.string.settings_key_override_display_time_out, true);
        launchConnected();
        mMain.findViewById(R.id.status_button).performClick();
        // The status panel hides once tracking has started.
        waitForPanel(View.GONE);
        assertTrue(keepsScreenOn());
        // The screen loses the user for a moment, as under the recent apps, and gets them back.
        mHost.activity.pause().resume();
        // The flag must survive a pause and resume, not just be set once when tracking starts.
        assertTrue(keepsScreenOn());

        // Each send is one reading of heart rate and battery percent. After two sends the shown
        // rate is 80 and the graph holds two points.
        Sensor.send(mSensor, 72, 90);
        Sensor.send(mSensor, 80, 90);
        mHost.waitFor(() -> text(R.id.heart_rate_text).equals("80"));
        GraphView graph = mMain.findViewById(R.id.graph_view);
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(graph, "mDataItems")).size());
        assertEquals("90%", ((TextView) menuItem(R.id.item_battery).getActionView()).getText().toString());
        // The battery level is also kept in Preferences as text, which the menu item shows.
        assertEquals("90%", Preferences.getInstance().getLastKnownBatteryLevelText(mApp).toString());
        // Readings reach the provider later than the screen, hence the wait.
        mHost.waitFor(() -> count(HeartRateContract.CONTENT_URI) == 2);

        // The interval spinner sets the graph's width: position 2 is five minutes.
        ((Spinner) mMain.getSupportActionBar().getCustomView()).setSelection(2);
        // Both the saved spinner position and the viewport width, 5 × 60 000 = 300 000 ms, are
        // checked.
        mHost.waitFor(() -> Preferences.getInstance().getLiveIntervalSpinnerPosition() == 2);
        Object viewPort = ReflectionHelpers.getField(graph, "mViewPort");
        assertEquals(300000d, (double) ReflectionHelpers.callInstanceMethod(viewPort, "getWidth"), 0);

        assertTrue(menuItem(R.id.item_stop).isVisible());
        // The stop item is found as a view in the toolbar so it is clicked as the user clicks it,
        // not through the menu.
        TextView stop = mMain.findViewById(R.id.toolbar).findViewById(R.id.item_stop);
        assertEquals(mApp.getString(R.string.menu_stop), stop.getText().toString());
        stop.performClick();
        waitForPanel(View.VISIBLE);
        assertFalse(keepsScreenOn());
        // Stopping shows the panel again, drops the keep-screen-on flag and shows a toast.
        assertEquals(mApp.getString(R.string.toast_stop_tracking), ShadowToast.getTextOfLatestToast());
        try (Cursor session = mApp.getContentResolver().query(SessionContract.CONTENT_URI, null, null, null, null)) {
            assertTrue(session.moveToFirst());
            assertEquals(1, session.getInt(session.getColumnIndex("state")));
            // The average is (72 + 80) / 2 = 76, the maximum 80 and the beat count 2. Unlike the
            // one-beat session of the next test, this session is kept.
            assertEquals(76, session.getInt(session.getColumnIndex("average_heart_rate")));
            assertEquals(80, session.getInt(session.getColumnIndex("max_heart_rate")));
            assertEquals(2, session.getInt(session.getColumnIndex("heart_beats")));
            // Duration depends on when the readings arrived, so only its sign is checked.
            assertTrue(session.getLong(session.getColumnIndex("duration")) >= 0);
        }
    }

    @Test
    public void aSessionOfOneBeatIsDeletedOnStop() throws IOException {
        // The screen shows tracking only once the service's change has reached it.
        launchTracking();
        // One reading is stored before stop, and stopping then removes the whole session.
        Sensor.send(mSensor, 72, 90);
        mHost.waitFor(() -> count(HeartRateContract.CONTENT_URI) == 1);

        // clickMenuItem goes through the toolbar menu rather than the item's view.
        clickMenuItem(R.id.item_stop);
        waitForPanel(View.VISIBLE);
        assertEquals(0, count(SessionContract.CONTENT_URI));
    }

    @Test
    public void aLowBatteryAsksBeforeTrackingStarts() throws IOException {
        launchConnected();
        // A reading exactly at the warning level already counts as low. The status icon shows it,
        // and the start button asks before tracking.
        int warningLevel = mApp.getResources().getInteger(R.integer.low_battery_warning_level);
        Sensor.send(mSensor, 72, warningLevel);
        mHost.waitFor(() -> text(R.id.status_icon_battery).equals("Battery " + warningLevel + "%"));

        mMain.findViewById(R.id.status_button).performClick();
        // The dialog fragment is added by a transaction that idle runs.
        mHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is up, the service stays connected and does not track.
        assertEquals(ConnectionState.CONNECTED, mHost.service.get().getConnectionState());
        assertEquals(mApp.getString(R.string.dialog_low_battery_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // Starting anyway switches the service to tracking and dismisses the dialog.
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        mHost.waitFor(() -> mHost.service.get().getConnectionState() == ConnectionState.TRACKING);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackingGoesOnInTheForegroundAndItsNotificationLeadsBack() throws IOException {
        // leaveAppWhileTracking returns the foreground notification that the service posted once
        // the app had unbound.
        Notification notification = leaveAppWhileTracking();
        assertNotNull(notification);
        // A channel with IMPORTANCE_NONE would block the notification, so the channel must have
        // another importance.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, mApp.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());

        Sensor.send(mSensor, 95, 90);
        Sensor.send(mSensor, 97, 90);
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // Updates made while the app is away must bring the text to the latest heart rate, 97.
        mHost.waitFor(() -> manager.getActiveNotifications().length > 0
                && notificationText(manager).endsWith(", 97 bpm"));

        // Back in the app the user opens History; a tap on the notification brings the live screen.
        mHost.activity.restart().resume();
        // The activity restarts as on a return to the app, and History is opened over the live
        // screen.
        mMain.findViewById(R.id.history_item).performClick();
        mHost.settleDrawer();
        assertTrue(AppStartTest.visibleFragment(mMain) instanceof HistoryListFragment);
        mHost.activity.pause();
        // The notification's content intent arrives as a new intent between pause and resume, as
        // it does for an activity that is already running. MainActivity must then switch back to
        // the live screen.
        mHost.activity.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        mHost.activity.resume();
        mHost.idle();
        assertTrue(AppStartTest.visibleFragment(mMain) instanceof LiveHeartRateFragment);
    }

    @Test
    public void theNotificationsStopActionStopsTrackingAndDisconnects() throws IOException {
        Notification notification = leaveAppWhileTracking();
        // The first action's PendingIntent carries ACTION_STOP_TRACKING to the service.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(SensorService.ACTION_STOP_TRACKING, stop.getAction());

        // Delivered as a start command with start id 2, it does what a tap on the action does.
        mHost.service.withIntent(stop).startCommand(0, 2);
        mHost.waitFor(() -> mHost.service.get().getConnectionState() == ConnectionState.DISCONNECTED);
        // Stopping leaves the foreground and disconnects. The session had no readings, so no
        // session row is left.
        assertTrue(shadowOf(mHost.service.get()).isForegroundStopped());
        assertEquals(0, count(SessionContract.CONTENT_URI));
    }

    @Test
    public void speechSaysTheZoneWhenItChanges() throws IOException {
        setSetting(R.string.settings_key_heart_rate_speech, true);
        launchTracking();
        // The speech engine has US English and reports that it is ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The engine's init is completed by hand with SUCCESS after US English is made available,
        // which is what lets the app speak.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Default thresholds 120, 150 and 170.
        for (int heartRate : new int[]{100, 110, 130, 140, 175}) {
            // 100 and 110 fall in green, 130 and 140 in yellow, and 175 in red. Only a change of
            // zone is spoken, so five readings give three words.
            Sensor.send(mSensor, heartRate, 90);
        }
        // Waiting for all five rows ensures every reading was handled before the spoken list is
        // read.
        mHost.waitFor(() -> count(HeartRateContract.CONTENT_URI) == 5);
        assertEquals(List.of("Green", "Yellow", "Red"), shadowOf(speech).getSpokenTextList());
    }

    @Test
    @Config(shadows = SpeechEngineThatCannotStart.class)
    public void trackingGoesOnWhenTheSpeechEngineCannotStart() throws IOException {
        // With speech on but the engine failing, readings must still be stored.
        setSetting(R.string.settings_key_heart_rate_speech, true);
        launchTracking();
        Sensor.send(mSensor, 100, 90);
        mHost.waitFor(() -> count(HeartRateContract.CONTENT_URI) == 1);
    }

    /**
     * A speech engine that cannot start, and says so from its constructor.
     */
    @Implements(TextToSpeech.class)
    public static class SpeechEngineThatCannotStart extends ShadowTextToSpeech {
        @Override
        @Implementation
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                       String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            // The failure is reported inside the constructor, before the app's new TextToSpeech
            // has even been returned to it.
            listener.onInit(TextToSpeech.ERROR);
        }
    }

    @Test
    public void helpIsOfferedWhileDisconnected() {
        // The sensor is out of reach, so the screen stays disconnected. There help is offered and
        // stop is hidden.
        launch("HXM012345", true, false);
        waitForTitle(R.string.status_title_disconnected);
        assertTrue(menuItem(R.id.item_help).isVisible());
        assertFalse(menuItem(R.id.item_stop).isVisible());

        clickMenuItem(R.id.item_help);
        mHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Help is an InfoDialog fragment, and its positive button closes it.
        assertTrue(mMain.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InfoDialog));
        assertEquals(mApp.getString(R.string.dialog_help_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(mApp.getString(R.string.dialog_help_text),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        mHost.idle();
        assertFalse(dialog.isShowing());
    }

    private void launch(String deviceName, boolean bluetoothEnabled, boolean sensorInReach) {
        // Skipping first start makes launch land on MainActivity.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(MainActivity.PREF_FIRST_START, false).commit();
        // The device is paired under the given name before the app looks for it; the name decides
        // whether the app takes it as its sensor.
        mSensor = Sensor.pair(deviceName, bluetoothEnabled);
        if (!sensorInReach) {
            try {
                // A closed socket refuses to connect, as a sensor out of reach does.
                Sensor.socket(mSensor).close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // AppHost is built after pairing, so the service's first connection attempt finds the
        // device.
        mHost = new AppHost();
        mMain = (MainActivity) mHost.launch();
        // The drawer is closed so the tests start from the live screen alone.
        mHost.closeDrawer();
    }

    private void launchConnected() {
        launch("HXM012345", true, true);
        waitForTitle(R.string.status_title_connected);
    }

    private void launchTracking() {
        launchConnected();
        mMain.findViewById(R.id.status_button).performClick();
        waitForPanel(View.GONE);
    }

    private void waitForPanel(int visibility) {
        mHost.waitFor(() -> mMain.findViewById(R.id.status_layout).getVisibility() == visibility);
    }

    /**
     * The user leaves the app: the activity stops and unbinds, and Android unbinds the service.
     */
    private Notification leaveAppWhileTracking() {
        launchTracking();
        // The activity's stop unbinds its own connection. The controller's unbind is what calls
        // the service's onUnbind, as the system does.
        mHost.activity.pause().stop();
        mHost.service.unbind();
        // This is null if the service never went to the foreground; the callers assert it is not,
        // or use its actions.
        return shadowOf(mHost.service.get()).getLastForegroundNotification();
    }

    private void setSetting(int keyId, boolean value) {
        // commit writes synchronously, so the value is stored before AppHost creates the service.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(keyId), value).commit();
    }

    private void waitForTitle(int titleId) {
        mHost.waitFor(() -> text(R.id.status_title).equals(mApp.getString(titleId)));
    }

    private void assertOpensBluetoothSettings(int buttonTextId) {
        assertEquals(mApp.getString(buttonTextId), text(R.id.status_button));
        mMain.findViewById(R.id.status_button).performClick();
        // The button starts the system's Bluetooth settings activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(mMain).getNextStartedActivity().getAction());
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        // idle runs first so the menu reflects the latest invalidation.
        mHost.idle();
        return ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void clickMenuItem(int id) {
        ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private boolean keepsScreenOn() {
        // Only the keep-screen-on bit of the window flags is tested.
        return (mMain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int count(android.net.Uri uri) {
        try (Cursor cursor = mApp.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String notificationText(NotificationManager manager) {
        // Reads the text of the first active notification. The caller checks that the array is not
        // empty before calling.
        return manager.getActiveNotifications()[0].getNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
