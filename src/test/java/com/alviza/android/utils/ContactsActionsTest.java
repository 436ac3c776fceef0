/*
 * Exercises ContactsActionsUtils against Robolectric shadows and contacts from ContactsFixture. It
 * covers calls (including the dual-SIM path through phone accounts, with usage logging and the
 * statistics broadcast), choosing among several numbers, and the sms, email and chat intents. It
 * also checks refusals for an empty number or a device without telephony, and the phone list built
 * for a contact. Each test gets a fresh fixture, telephony turned on and a resumed plain Activity
 * to act from. Started activities and broadcasts are read back from the application's shadow.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.alviza.android.data.DataItem;
import com.alviza.android.data.DataLogger;
import com.alviza.android.data.IDataLogger;
import com.alviza.android.widget.ContactsFixture;
import com.alviza.android.widget.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication started = shadowOf(app);
    private ContactsFixture contacts;
    private Activity activity;

    @Before
    public void setUp() {
        contacts = new ContactsFixture();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void callOnDualSimUsesTheChosenSimAndIsLoggedAndBroadcast() throws Exception {
        // Two SIM slots, both ready, so the dual-SIM path is taken.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> sims = new ArrayList<PhoneAccountHandle>();
        // Registers two call-capable accounts in order and enables them, so SIM index 1 maps to
        // the second handle.
        for (String id : new String[] { "sim1", "sim2" }) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, Activity.class), id);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
            sims.add(handle);
        }
        final List<DataItem> logged = new ArrayList<DataItem>();
        // The start's status fetch must finish before loggingStatus is forced, or it could
        // overwrite the forced value.
        ContactsFixture.awaitStartTasks();
        // Logging is forced on with no server, and the logger is swapped for one that only records
        // items, so the logged event can be checked right after the call.
        ContactsFixture.setStatic(DataLogger.class, "loggingStatus", Boolean.TRUE);
        ContactsFixture.setStatic(DataLogger.class, "logger", new IDataLogger() {
            @Override
            public void log(DataItem item) {
                logged.add(item);
            }
        });

        ContactsActionsUtils.callPhoneNumberWithSim(activity, "555-0101", "Anna", 1);

        Intent call = started.getNextStartedActivity();
        assertEquals("tel:555-0101", call.getDataString());
        assertEquals(sims.get(1), call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // Besides the account handle, the slot index is passed in the
        // "com.android.phone.extra.slot" extra.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals("cplus.event.call.outgoing.internal", logged.get(0).getTag());
        assertEquals("555-0101", logged.get(0).getData().getString("number"));
        // Each outgoing call also broadcasts the statistics action naming the preference key for
        // the last call day.
        Intent statistics = started.getBroadcastIntents().get(0);
        assertEquals("com.alviza.android.statistics_action", statistics.getAction());
        assertEquals("lastOutgoingCallDay", statistics.getStringExtra("statisticsPrefKey"));
        // The statics are reset because every test runs in the same JVM and would otherwise see
        // logging forced on.
        ContactsFixture.setStatic(DataLogger.class, "loggingStatus", null);
        ContactsFixture.setStatic(DataLogger.class, "logger", null);
    }

    @Test
    public void callByIdWithSeveralNumbersLetsTheUserChooseThenCalls() {
        long anna = contacts.addContact("Anna", 1, "555-0101", "555-0202");
        final List<String> picked = new ArrayList<String>();

        boolean called = ContactsActionsUtils.callContactById(activity, anna, "Anna",
                new ContactsActionsUtils.OnPhoneSelectedListener() {
                    @Override
                    public void onPhoneSelected(String phone) {
                        picked.add(phone);
                    }

                    @Override
                    public void onNoPhoneNumbers() {
                        picked.add("none");
                    }
                });
        // With two numbers, a chooser is shown and nothing is dialled yet, so the call returns
        // false.
        assertEquals(false, called);
        // Picks the second entry; the looper must run before the listener and the call happen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        assertEquals("[555-0202]", picked.toString());
        assertEquals("tel:555-0202", started.getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsMessageEmailAndChatStartTheirIntents() {
        ContactsActionsUtils.sendMessage(activity, "555-0101", "Anna");
        assertEquals("sms:555-0101", started.getNextStartedActivity().getDataString());
        // An sms sends the same statistics broadcast, keyed to the last sms day.
        assertEquals("lastOutgoingSmsDay", started.getBroadcastIntents().get(0).getStringExtra("statisticsPrefKey"));
        ContactsActionsUtils.sendEmail(activity, "anna@example.com");
        // The address comes back as the scheme-specific part of the email intent's data URI.
        assertEquals("anna@example.com", started.getNextStartedActivity().getData().getSchemeSpecificPart());
        ContactsActionsUtils.openChat(activity, "anna", "skype");
        assertEquals("imto://skype/anna", started.getNextStartedActivity().getDataString());

        // With this check on, startActivity fails for an intent that no activity resolves, and
        // sendEmail then shows the unknown_intent toast.
        started.checkActivities(true);
        ContactsActionsUtils.sendEmail(activity, "anna@example.com");
        assertEquals(app.getString(R.string.unknown_intent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCallOnAnEmptyNumberAndAToastWithoutTelephony() {
        // An empty number starts nothing and needs no telephony check to fail.
        ContactsActionsUtils.callPhoneNumber(activity, "", "Anna");
        assertNull(started.getNextStartedActivity());

        // Without telephony a valid number is not dialled either; a toast explains why.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        ContactsActionsUtils.callPhoneNumber(activity, "555-0101", "Anna");
        assertNull(started.getNextStartedActivity());
        assertEquals(app.getString(R.string.no_telephony_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneEntriesPutThePrimaryFirstDropDuplicatesAndKeepItAloneWhenPrimaryOnly() {
        // "555-0101" and "5550101" differ only in formatting, and 555-0202 is added as
        // super-primary. The expected list puts the primary first, keeps the first spelling of the
        // duplicate and drops the second.
        long anna = contacts.addContact("Anna", 1, "555-0101", "5550101", "555-0303");
        contacts.addData(anna, "vnd.android.cursor.item/phone_v2", "555-0202", true);

        List all = ContactsActionsUtils.loadPhoneEntries(anna, app.getContentResolver(), app.getResources(), false);
        List<String> numbers = new ArrayList<String>();
        for (Object entry : all) {
            numbers.add(((InfoEntry) entry).getValue());
        }
        assertEquals("[555-0202, 555-0101, 555-0303]", numbers.toString());
        // With primary-only set, just the super-primary entry is returned.
        List primary = ContactsActionsUtils.loadPhoneEntries(anna, app.getContentResolver(), app.getResources(), true);
        assertEquals(1, primary.size());
        assertEquals("555-0202", ContactsActionsUtils.getPrimaryNumber(primary));
    }
}
