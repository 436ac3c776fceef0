/*
 * Starts calls, text messages, emails and chats for contacts through Android intents, and records
 * outgoing calls and texts through the data logger, a statistics broadcast and analytics. The
 * by-id methods load a contact's phone rows with loadPhoneEntries and pick a number with
 * getPrimaryNumber. They then either place the call or send the text directly, or open a
 * disambiguation dialog when no single number can be chosen. Every call goes through
 * callUriWithSim, and texts try the app's own message screen before falling back to
 * sendSmsMessage. The picker path reports its outcome through OnPhoneSelectedListener.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.ContactsPlusBaseSettings;
import com.alviza.android.board.GridContact;
import com.alviza.android.data.DataLogger;
import com.alviza.android.data.Event;
import com.alviza.android.widget.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContactsActionsUtils {
    /**
     * A null or empty number is logged and dropped; otherwise it becomes a tel: URI such as
     * "tel:5551234" and is placed without choosing a SIM.
     */
    public static void callPhoneNumber(Context context, String number, String displayName) {
        if (TextUtils.isEmpty(number)) {
            LogUtils.logLevel(1, "Attempt to call an empty number");
            return;
        }

        callUri(context, Uri.fromParts("tel", number, null), displayName);
    }

    /**
     * Same as callPhoneNumber but passes the SIM index through; a negative index leaves the SIM
     * unselected.
     */
    public static void callPhoneNumberWithSim(Context context, String number, String displayName, int sim) {
        if (TextUtils.isEmpty(number)) {
            LogUtils.logLevel(1, "Attempt to call an empty number");
            return;
        }
        callUriWithSim(context, Uri.fromParts("tel", number, null), displayName, sim);
    }

    /**
     * -1 as the SIM index means setSimForIntent is never reached from this entry point.
     */
    public static void callUri(Context context, Uri uri, String displayName) {
        callUriWithSim(context, uri, displayName, -1);
    }

    public static void callUriWithSim(Context context, Uri uri, String displayName, int sim) {
        // Checked before the null URI, so on a device without telephony even a null URI produces
        // the toast rather than the log line.
        if (!ContactsPlusBaseApplication.getInstance().hasTelephony()) {
            Toast.makeText(context, R.string.no_telephony_call, Toast.LENGTH_LONG).show();
            return;
        }
        if (uri == null) {
            LogUtils.logLevel(1, "Attempt to call a null uri");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        // The flag lets the call start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For "tel:5551234" this is "5551234", the number stored in the logged event.
        String number = uri.getSchemeSpecificPart();
        Event.CallEvent callEvent = new Event.CallEvent(Event.EventType.Call_Outgoing_Internal, -1L, number, 0L, displayName);
        // The SIM is applied only when the dual-SIM setting is on and a non-negative index was
        // given.
        if (ContactsPlusBaseSettings.isDualSim() && sim >= 0) {
            DualSIMManager.getInstance().setSimForIntent(intent, sim);
        }
        // The event is logged before the call is started, so it is recorded whatever the start
        // attempt does.
        DataLogger.log(callEvent);

        ContextUtils.startActivitySafely(context, intent);

        // Broadcast the outgoing call for the usage statistics.
        Intent recentUpdateIntent = new Intent("com.alviza.android.statistics_action");
        // The broadcast and the analytics event follow the start attempt with no check of its
        // outcome.
        recentUpdateIntent.putExtra("statisticsPrefKey", "lastOutgoingCallDay");
        context.sendBroadcast(recentUpdateIntent);

        Analytics.trackEvent("Actions", "Outgoing calls", "Outgoing call from " + displayName);
    }

    public static void sendMessage(Context context, String number, String displayName) {
        // The app's own message screen is tried first, with the number passed in the extra.
        Intent iAttempt = new Intent(Intent.ACTION_VIEW, Uri.parse("alviza://message"));
        iAttempt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iAttempt.putExtra("com.alviza.android.data", number);

        boolean fallback = true;
        // When the intent resolves to nothing, or tryStartActivity reports failure, fallback stays
        // true and the stock SMS composer is used; analytics are recorded only on that fallback
        // path.
        Intent i = ContextUtils.resolveIntent(context.getPackageManager(), iAttempt);
        if (i != null) {
            fallback = !ContextUtils.tryStartActivity(context, i, false);
        }

        if (fallback) {
            sendSmsMessage(context, number);
            Analytics.trackEvent("Actions", "Outgoing messages", "Outgoing text from " + displayName + " (stock) clicks");
            return;
        }
    }

    // The extra parameters are unused.
    @Deprecated
    public static void sendMessageWithNames(Context context, String number, String displayName,
                                            String owner, ArrayList names) {
        sendMessageToContact(context, number, displayName, owner, names, null);
    }

    // The extra parameters are unused.
    @Deprecated
    public static void sendMessageToContact(Context context, String number, String displayName,
                                            String owner, ArrayList names, GridContact contact) {
        // Same flow as sendMessage, except that FLAG_ACTIVITY_NEW_TASK is not added here.
        Intent iAttempt = new Intent(Intent.ACTION_VIEW, Uri.parse("alviza://message"));
        iAttempt.putExtra("com.alviza.android.data", number);

        boolean fallback = true;
        Intent i = ContextUtils.resolveIntent(context.getPackageManager(), iAttempt);
        if (i != null) {
            fallback = !ContextUtils.tryStartActivity(context, i, false);
        }

        if (fallback) {
            sendSmsMessage(context, number);
            Analytics.trackEvent("Actions", "Outgoing messages", "Outgoing text from " + displayName + " (stock) clicks");
            return;
        }
    }

    public static void sendSmsMessage(Context context, String number) {
        LogUtils.verbose("Initiating external SMS message sending");

        // Opens the SMS composer addressed to the number, e.g. "sms:5551234".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
        ContextUtils.startActivitySafely(context, intent);

        // Broadcast the outgoing message for the usage statistics.
        Intent recentUpdateIntent = new Intent("com.alviza.android.statistics_action");
        // Sent after the start attempt whatever its outcome, as for calls.
        recentUpdateIntent.putExtra("statisticsPrefKey", "lastOutgoingSmsDay");
        context.sendBroadcast(recentUpdateIntent);
    }

    public static void sendEmail(Context context, String address) {
        // The address becomes a mailto: URI. ActivityNotFoundException is caught first because it
        // is a subclass of Exception, but both paths log and show the same toast.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.logLevel(0, "Unable to send mail with Mailto: Exception " + e.getMessage());
            Toast.makeText(context, R.string.unknown_intent, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtils.logLevel(0, "Caught emailIntent exception " + e.getMessage());
            Toast.makeText(context, R.string.unknown_intent, Toast.LENGTH_LONG).show();
        }
    }

    public static void openChat(Context context, String data1, String accountType) {
        try {
            Uri chatUri = new Uri.Builder().scheme("imto").authority(accountType).appendPath(data1).build();
            Intent chatIntent = new Intent(Intent.ACTION_SENDTO, chatUri);
            context.startActivity(chatIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unknown_intent, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogUtils.logLevel(0, "Caught chatIntent exception " + e);
        }
    }

    public static boolean callContactById(Activity activity, long contactId, String name, OnPhoneSelectedListener onPhoneSelectedListener) {
        // primaryOnly is true, so a contact with a super-primary number yields a single-entry
        // list, which getPrimaryNumber accepts without a dialog.
        List entries = loadPhoneEntries(contactId, activity.getContentResolver(), activity.getResources(), true);
        return callContact(activity, entries, name, onPhoneSelectedListener, -1);
    }

    public static boolean callContact(Activity activity, List entries, String name, OnPhoneSelectedListener onPhoneSelectedListener, int sim) {
        // A null listener is allowed; the method then just returns false.
        if (entries == null || entries.isEmpty()) {
            LogUtils.logLevel(0, "invalid call to callContact");
            if (onPhoneSelectedListener != null) {
                onPhoneSelectedListener.onCanceled();
            }
            return false;
        }

        String number = getPrimaryNumber(entries);
        // With several entries and none selected, the choice goes to a disambiguation dialog of
        // type 1 (smsContact passes 0), and false signals that no call was placed by this method.
        if (number == null) {
            showPhoneDisambig(activity, entries, 1, name, onPhoneSelectedListener);
            return false;
        }

        callPhoneNumberWithSim(activity, number, name, sim);
        return true;
    }

    public static boolean smsContactById(Activity activity, long contactId, String name, OnPhoneSelectedListener onPhoneSelectedListener) {
        List entries = loadPhoneEntries(contactId, activity.getContentResolver(), activity.getResources(), true);
        return smsContact(activity, entries, name, null, onPhoneSelectedListener);
    }

    public static boolean smsContact(Activity activity, List entries, String name, String myName, OnPhoneSelectedListener onPhoneSelectedListener) {
        if (entries == null || entries.isEmpty()) {
            LogUtils.logLevel(0, "invalid call to smsContact");
            if (onPhoneSelectedListener != null) {
                onPhoneSelectedListener.onCanceled();
            }
            return false;
        }

        String number = getPrimaryNumber(entries);
        if (number == null) {
            showPhoneDisambig(activity, entries, 0, name, onPhoneSelectedListener);
            return false;
        }

        // Collects every entry's number; three is only the initial capacity.
        ArrayList<String> names = new ArrayList<String>(3);
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            InfoEntry entry = (InfoEntry) iterator.next();
            names.add(entry.getValue());
        }
        sendMessageWithNames(activity, number, name, myName, names);
        return true;
    }

    public static void showPhoneDisambig(Activity activity, List entries, int type, String name, OnPhoneSelectedListener onPhoneSelectedListener) {
        new ContactDetailsDisambigDialog(activity, entries, type, null, name, 0).setPhoneSelectedListener(onPhoneSelectedListener).show();
    }

    public static List loadPhoneEntries(long contactId, ContentResolver resolver, Resources resources, boolean primaryOnly) {

        List entries = new LinkedList();
        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), "data");
        Cursor dataCursor = resolver.query(uri, new String[]{"_id", "data1", "is_super_primary", "data2", "data3"}, "mimetype=?", new String[]{"vnd.android.cursor.item/phone_v2"}, null);

        try {
            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    do {
                        long infoId = dataCursor.getLong(0);
                        String number = dataCursor.getString(1);
                        boolean isPrimary = dataCursor.getInt(2) != 0;
                        int type = dataCursor.getInt(3);
                        String label = dataCursor.getString(4);
                        // With no custom label (data3 null) the standard label for the type is
                        // used; otherwise getTypeLabel chooses between the type's label and the
                        // custom one.
                        if (label == null) {
                            label = resources.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                        } else {
                            label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, label);
                        }

                        InfoEntry entry = new InfoEntry(infoId, type, label, number, isPrimary);

                        // In primary-only mode the first super-primary row replaces whatever was
                        // collected and ends the scan; the finally block still closes the cursor.
                        if (isPrimary && primaryOnly) {
                            entries.clear();
                            entries.add(entry);
                            break;
                        }

                        if (isPrimary) {
                            // A primary number replaces at most one earlier entry that
                            // PhoneNumberUtils.compare treats as the same number, such as
                            // "555-1234" against "5551234", and goes to the front. Breaking right
                            // after remove keeps the iterator from advancing over a modified list.
                            Iterator iterator = entries.iterator();
                            while (iterator.hasNext()) {

                                InfoEntry e = (InfoEntry) iterator.next();
                                if (android.telephony.PhoneNumberUtils.compare(e.getValue(), number)) {
                                    // remove the old matching number
                                    entries.remove(e);
                                    break;
                                }

                            }
                            entries.add(0, entry); // primary first
                        } else {
                            // prevent duplicate contact details.
                            boolean found = false;
                            Iterator iterator = entries.iterator();
                            // A non-primary number is dropped if any collected entry compares
                            // equal, so the first row seen for a number wins unless a later
                            // primary row replaces it.
                            while (iterator.hasNext()) {
                                InfoEntry e = (InfoEntry) iterator.next();
                                if (android.telephony.PhoneNumberUtils.compare(e.getValue(), number)) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                entries.add(entry);
                            }
                        }
                    } while (dataCursor.moveToNext());
                }
            }
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return entries;
    }

    /**
     * Returns null when no single number can be chosen.
     */
    public static String getPrimaryNumber(List entries) {
        return findPrimaryNumber(entries);
    }

    private static String findPrimaryNumber(List entries) {
        String number = null;

        // One entry is accepted even if it is not selected; an empty list falls through to the
        // loop and yields null.
        if (entries.size() == 1) {
            // if only one entry, accept it
            number = ((InfoEntry) entries.get(0)).getValue();

        } else {
            // use the first selected entry
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                InfoEntry entry = (InfoEntry) iterator.next();

                // The null guard keeps the first selected entry and ignores later ones; e.g.
                // [unselected A, selected B, selected C] gives B.
                if (number == null && entry.isSelected()) {
                    number = entry.getValue();
                }
            }
        }

        return number;
    }

    /**
     * Told which number was picked, or that the contact has none. callContact and smsContact
     * report an empty list through onCanceled, which counts as having no numbers.
     */
    public static abstract class OnPhoneSelectedListener {
        public abstract void onPhoneSelected(String phone);

        public abstract void onNoPhoneNumbers();

        /**
         * Overriding this separates a cancel from the no-numbers case; by default both reach
         * onNoPhoneNumbers.
         */
        public void onCanceled() {
            onNoPhoneNumbers();
        }
    }
}
