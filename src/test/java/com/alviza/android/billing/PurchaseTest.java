/*
 * Drives PurchaseActivity through Robolectric with a subclass, Shop, that records each onPurchased
 * or onError call as a string in outcomes. setUp makes a fresh RSA key pair and stores
 * backupUserId "user-1", which the tests sign as the matching developer payload. With no service
 * bound, a purchase ends in "Internal error"; open() binds PayingStore so that getBuyIntent
 * answers, and result() builds signed purchase data to feed onActivityResult. The cases cover a
 * cancel, a store error code, a foreign signature, a payload mismatch, a wrong product and
 * success, and each of them finishes the activity.
 */
package com.alviza.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.alviza.android.ContactsPlusBaseSettings;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final int REQUEST = 2455464;
    private final Application app = RuntimeEnvironment.getApplication();
    private KeyPair keys;

    /** The library's caller: an app's own purchase screen. */
    public static class Shop extends PurchaseActivity {
        /**
         * One string per callback in call order: "cancelled", "bought <id>" or "error <message>";
         * tests compare either its toString or its first entry.
         */
        final List<String> outcomes = new ArrayList<String>();

        @Override
        public void onPurchased(BillingHelper$Purchase purchase) {
            // A null purchase is how the activity reports a cancel, as the RESULT_CANCELED case
            // below expects.
            outcomes.add(purchase == null ? "cancelled" : "bought " + purchase.getProductId());
        }

        @Override
        public void onError(String message) {
            outcomes.add("error " + message);
        }

        void deliver(int resultCode, Intent data) {
            // Calls the protected onActivityResult directly, as if the store's screen had returned
            // with this code and data.
            onActivityResult(REQUEST, resultCode, data);
        }
    }

    /** A test's own store that sells: the only way the billing stand-in answers paid. */
    private class PayingStore extends IInAppBillingService.Stub {
        /**
         * The value getBuyIntent puts under RESPONSE_CODE: an Integer through putInt, a Long
         * through putLong, or no key at all when null; any other type fails the Integer cast.
         */
        Object responseCode = 0;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            if (responseCode instanceof Long) {
                result.putLong("RESPONSE_CODE", (Long) responseCode);
            } else if (responseCode != null) {
                result.putInt("RESPONSE_CODE", (Integer) responseCode);
            }
            // The pending intent only has to exist for the activity to launch it; FLAG_IMMUTABLE
            // satisfies newer API levels.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new 1024-bit pair for each test; its public half is the key every shop is started
        // with.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // commit() writes at once, so the activity sees "user-1" as the expected payload in every
        // test.
        ContactsPlusBaseSettings.getBackupPrefs().edit().putString("backupUserId", "user-1").commit();
    }

    private Shop shop(String productId, String key) {
        // The product id and Base64 key go to the activity as launch extras; the tests pass a null
        // product or an empty key to make them missing.
        Intent intent = new Intent(app, Shop.class).putExtra("productId", productId).putExtra("key", key);
        // setup() takes the activity through create, start and resume, and idling the main looper
        // lets posted work finish, so outcomes are settled when the shop is returned.
        Shop shop = Robolectric.buildActivity(Shop.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return shop;
    }

    private String publicKey() {
        // NO_WRAP gives one line with no line breaks, which Security.verifyPurchase decodes with
        // Base64.DEFAULT.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void theStandInStoreAnswersUnpaidSoTheScreenReportsAnError() {
        Shop shop = shop("pro", publicKey());
        // With no billing service bound, the activity reports one error and finishes.
        assertEquals("[error Internal error]", shop.outcomes.toString());
        assertTrue(shop.isFinishing());
    }

    private PayingStore open(PayingStore store) {
        // Robolectric connects a bindService call with this exact intent to the given stub, so the
        // activity talks to this store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    private Intent result(int responseCode, String productId, String payload, KeyPair signer) throws Exception {
        // The purchase JSON holds productId, developerPayload and purchaseToken; the cases below
        // vary the first two.
        String data = new JSONObject().put("productId", productId).put("developerPayload", payload)
                .put("purchaseToken", "token-1").toString();
        // Signs with SHA1withRSA, the algorithm Security.verifyPurchase checks, so only data
        // signed with the shop's own key pair passes.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void aPurchaseResultIsCheckedForCancelErrorSignaturePayloadAndProduct() throws Exception {
        open(new PayingStore());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A second key pair; its signatures must fail because the shop holds only the public key
        // of keys.
        KeyPair stranger = generator.generateKeyPair();
        // Each row holds a result code, a result intent and the expected first outcome; every row
        // but the first differs from the final, valid row in one thing only, so each failure
        // points at one check.
        Object[][] cases = {
                { Activity.RESULT_CANCELED, null, "cancelled" },
                { Activity.RESULT_OK, result(7, "pro", "user-1", keys), "error 7:Item Already Owned" },
                { Activity.RESULT_OK, result(0, "pro", "user-1", stranger), "error Verification error" },
                { Activity.RESULT_OK, result(0, "pro", "someone-else", keys), "error Payload mismatch" },
                { Activity.RESULT_OK, result(0, "other", "user-1", keys), "error Internal error" },
                { Activity.RESULT_OK, result(0, "pro", "user-1", keys), "bought pro" } };
        for (Object[] c : cases) {
            // A new shop for each case, because every outcome finishes the activity.
            Shop shop = shop("pro", publicKey());
            // With the paying store bound, nothing is reported until the result is delivered.
            assertTrue(shop.outcomes.isEmpty());
            shop.deliver((Integer) c[0], (Intent) c[1]);
            assertEquals(c[2], shop.outcomes.get(0));
            assertTrue(shop.isFinishing());
        }
    }

    @Test
    public void purchaseNeedsProductAndKeyAndNoPurchasePending() {
        // A missing product id or an empty key each give "Internal error".
        assertEquals("[error Internal error]", shop(null, publicKey()).outcomes.toString());
        assertEquals("[error Internal error]", shop("pro", "").outcomes.toString());

        open(new PayingStore());
        Shop shop = shop("pro", publicKey());
        assertTrue(shop.outcomes.isEmpty());
        // A second start while the first purchase is still open is refused with "Internal error".
        shop.startPurchase();
        assertEquals("[error Internal error]", shop.outcomes.toString());
    }

    @Test
    public void responseCodeMayComeAsIntegerLongOrNotAtAll() {
        PayingStore store = open(new PayingStore());
        // A Long 0 counts as success just as the default Integer 0 does, and so does a missing
        // code, while a Long 3 is an error.
        store.responseCode = 0L;
        assertTrue(shop("pro", publicKey()).outcomes.isEmpty());
        store.responseCode = null;
        assertTrue(shop("pro", publicKey()).outcomes.isEmpty());
        store.responseCode = 3L;
        assertEquals("[error Internal error]", shop("pro", publicKey()).outcomes.toString());
        // Bad Base64 and an empty key both make verifyPurchase return false rather than throw.
        assertFalse(Security.verifyPurchase(publicKey(), "data", "not base64 signature!"));
        assertFalse(Security.verifyPurchase("", "data", "c2ln"));
    }
}
