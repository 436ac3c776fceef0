/*
 * Checks the usage-logging path from start to upload. A status fetched at application start turns
 * logging on or off. Logged events are written by a worker thread into the "logs" table of
 * RemoteLoggerDBStorage. Once fifty rows are stored on Wi-Fi with enough battery, a LogSendService
 * start is requested, and running it posts the rows to StandInLogServer. setUp points the logger's
 * base URL at that server and swaps the logger's static storage, client and logger before each
 * test, so logging waits on startAgain or checkLoggingStatus. Because storing is asynchronous, the
 * helpers poll the row count rather than reading it once.
 */
package com.alviza.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.utils.ContactsActionsUtils;
import com.alviza.android.widget.ContactsFixture;

import java.util.List;

import logserver.StandInLogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UsageLoggingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInLogServer server;
    private RemoteLoggerDBStorage storage;

    @Before
    public void setUp() throws Exception {
        // Lets any status fetch queued by the application's own start finish first, so it cannot
        // run after the statics below are swapped or be counted by the new server.
        ContactsFixture.awaitStartTasks();
        server = new StandInLogServer();
        // commit writes the URL before returning, so the status fetch and uploads in this test are
        // sent to this test's server.
        ContactsPlusBaseSettings.getBackupPrefs().edit().putString("logBaseUrl", server.baseUrl()).commit();
        // The logger's settings and state are process-wide; here each test is a new process.
        storage = new RemoteLoggerDBStorage(app);
        ContactsFixture.setStatic(RemoteLoggerSettings.class, "storage", storage);
        ContactsFixture.setStatic(RemoteLoggerSettings.class, "client", new RemoteLoggerHTTPClient(app));
        // The logger is nulled so no instance built in an earlier test carries over into this one.
        ContactsFixture.setStatic(DataLogger.class, "logger", null);
        // Wi-Fi connected at 80 % battery is the state under which the upload test expects a send
        // to be requested.
        setNetwork(true, 80);
        // Telephony is on so callPhoneNumber places a call; ContactsActionsTest shows it only
        // toasts without this feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A network id of -1 stands for no connected network. The battery broadcast is sticky so a
     * later registration reads it at once, and a scale of 100 makes batteryLevel a percentage.
     */
    private void setNetwork(boolean wifi, int batteryLevel) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(wifi ? 1 : -1);
        shadowOf(wifiManager).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Runs the application's start again, as a new process would, and waits for its status fetch. */
    private void startAgain() throws Exception {
        app.onCreate();
        ContactsFixture.awaitStartTasks();
        // Exactly one request shows this test's server received the start's status fetch, so the
        // status set just before is the one in force.
        assertEquals(1, server.statusRequests());
    }

    private long storedRows() {
        return DatabaseUtils.queryNumEntries(storage.getReadableDatabase(), "logs");
    }

    /** Waits (at most 10 s) for the logger's worker thread to store that many rows. */
    private void awaitStored(long rows) throws InterruptedException {
        // At most 200 polls of 50 ms each, which gives the 10 s limit. The extra 100 ms afterwards
        // lets a surplus row land, so the assertion also catches too many rows.
        for (int i = 0; i < 200 && storedRows() < rows; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(rows, storedRows());
    }

    private static void logEvents(int count) {
        for (int i = 0; i < count; i++) {
            DataLogger.log(new Event(Event.EventType.Contact_Open));
        }
    }

    private void runSendService(Intent intent) {
        // handleIntent runs the service's work on the test thread, so the upload has ended by the
        // time this returns.
        Robolectric.buildIntentService(RemoteLogger.LogSendService.class, intent).create().handleIntent();
    }

    @Test
    public void onceTheStartFetchedTrueEventsAreStoredAndUploadedInBatchesFromTheFiftiethOn() throws Exception {
        server.setStatus("true");
        startAgain();

        logEvents(49);
        awaitStored(49);
        // Forty-nine rows are one short of a batch, so no send has been requested yet.
        assertNull(shadowOf(app).getNextStartedService());
        // The time is taken in seconds because the uploaded _timestamp is compared in seconds.
        long now = System.currentTimeMillis() / 1000;
        // The call is logged as the fiftieth event; its tag and number are checked on the last
        // uploaded item below.
        ContactsActionsUtils.callPhoneNumber(app, "555-0101", "Anna");
        awaitStored(50);
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(RemoteLogger.LogSendService.class.getName(), send.getComponent().getClassName());
        runSendService(send);

        List<JSONObject> items = server.items();
        assertEquals(50, items.size());
        // Items arrive in the order they were logged: the 49 Contact_Open events first, then the
        // call.
        assertEquals("cplus.event.contact.open", items.get(0).getString("_tag"));
        JSONObject call = items.get(49);
        assertEquals("cplus.event.call.outgoing.internal", call.getString("_tag"));
        assertEquals("555-0101", call.getString("number"));
        assertEquals(ContactsPlusBaseSettings.getUniqueId(), call.getJSONObject("_id").getString("uid"));
        assertTrue(Math.abs(call.getLong("_timestamp") - now) < 10);
        // After an accepted upload the stored rows are gone.
        assertEquals(0, storedRows());
    }

    @Test
    public void nothingIsLoggedWhenTheStartFetchedFalse() throws Exception {
        server.setStatus("false");
        startAgain();
        ContactsActionsUtils.callPhoneNumber(app, "555-0101", "Anna");
        logEvents(50);
        // No count is expected to grow, so a fixed pause gives the worker time to store anything
        // it wrongly would.
        Thread.sleep(300);
        assertEquals(0, storedRows());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noUploadOffWifiOrOnLowBattery() throws Exception {
        server.setStatus("true");
        // Fetches the status directly instead of restarting the application.
        DataLogger.checkLoggingStatus();
        // Fifty rows are stored with Wi-Fi off; then Wi-Fi returns but the battery is at 5 %, and
        // the 51st row still requests no send.
        setNetwork(false, 80);
        logEvents(50);
        awaitStored(50);
        setNetwork(true, 5);
        logEvents(1);
        awaitStored(51);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rowsStayWhenTheServerAnswersOtherThanAnEmptyBody() throws Exception {
        server.setStatus("true");
        DataLogger.checkLoggingStatus();
        // A non-empty answer from the server must leave the stored rows in place.
        server.setAnswer("error");
        logEvents(50);
        awaitStored(50);
        runSendService(shadowOf(app).getNextStartedService());
        // The server still received all fifty items, yet all fifty rows remain, ready for a later
        // send.
        assertEquals(50, server.items().size());
        assertEquals(50, storedRows());
    }

    @Test
    public void aFailedStatusFetchKeepsTheStoredStatus() {
        server.setStatus("true");
        assertTrue(DataLogger.checkLoggingStatus());
        // A null status makes the fetch fail; each failed fetch returns the last successfully
        // fetched value, true and then false.
        server.setStatus(null);
        assertTrue(DataLogger.checkLoggingStatus());
        server.setStatus("false");
        assertFalse(DataLogger.checkLoggingStatus());
        server.setStatus(null);
        assertFalse(DataLogger.checkLoggingStatus());
    }
}
