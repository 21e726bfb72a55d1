/*
 * Tests Store against the catalogue-backed PlayStore through Phone. Known products are coins_100
 * and coins_500, and "nope" is unknown. A purchase is cancelled unless payNext() is called first,
 * and a paid purchase stays listed as unfulfilled until consumeProduct removes it.
 */
package com.ralvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The settle delivers the billing service connection, and without it Store commands are not
     * handled.
     */
    private static Phone bound() throws Exception {
        Phone phone = new Phone();
        phone.settle();
        return phone;
    }

    @Test
    public void requestProductsRepliesKnownProductsAndInvalidIds() throws Exception {
        Phone phone = bound();
        // The product ids travel as one comma-separated string, because every parameter is a
        // string.
        phone.send("requestProducts", "{\"productIds\":\"coins_100,nope,coins_500\",\"callback\":\"1\"}");
        phone.settle();
        String reply = phone.lastCall();
        assertTrue(reply, reply.startsWith("_reply(1, [{\"id\":\"coins_100\",\"name\":\"100 Coins\""));
        assertTrue(reply, reply.contains("{\"id\":\"coins_500\""));
        // Unknown ids are returned in a second array after the known products.
        assertTrue(reply, reply.endsWith("}], [\"nope\"])"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnknownProductFails() throws Exception {
        Phone phone = bound();
        phone.send("purchaseProduct", "{\"productId\":\"coins_100\",\"callback\":\"1\"}");
        phone.settle();
        // A cancelled purchase replies with a null purchase and an empty error string.
        assertEquals("_reply(1, null, '')", phone.lastCall());

        phone.send("purchaseProduct", "{\"productId\":\"nope\",\"callback\":\"2\"}");
        phone.settle();
        assertEquals("_reply(2, null, 'BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: 4')", phone.lastCall());

        phone.send("getUnfulfilledConsumables", "{\"callback\":\"3\"}");
        phone.settle();
        assertEquals("_reply(3, [])", phone.lastCall());
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        Phone phone = bound();
        // Only the next purchase is paid; payNext sets a single flag that getBuyIntent clears.
        phone.playStore.payNext();
        phone.send("purchaseProduct", "{\"productId\":\"coins_500\",\"callback\":\"1\"}");
        phone.settle();
        String reply = phone.lastCall();
        assertTrue(reply, reply.startsWith("_reply(1, {") && reply.endsWith("}, '')"));
        // The purchase JSON is cut out from between the "_reply(1, " prefix and the ", '')"
        // suffix.
        JSONObject purchase = new JSONObject(reply.substring("_reply(1, ".length(), reply.length() - ", '')".length()));
        assertEquals("coins_500", purchase.getString("productId"));

        phone.send("getUnfulfilledConsumables", "{\"callback\":\"2\"}");
        phone.settle();
        assertEquals("_reply(2, [" + purchase + "])", phone.lastCall());

        // Consume and query are sent before a single settle. The asserts show the consume reply
        // arrives second to last and the query already sees the purchase gone.
        phone.send("consumeProduct", "{\"transactionId\":\"" + purchase.getString("id") + "\",\"callback\":\"3\"}");
        phone.send("getUnfulfilledConsumables", "{\"callback\":\"4\"}");
        phone.settle();
        assertEquals("_reply(3)", phone.calls.get(phone.calls.size() - 2));
        assertEquals("_reply(4, [])", phone.lastCall());
    }

    @Test
    public void storeIsBoundAtStartUnboundOnDestroyAndUnhandledWhenNotBound() throws Exception {
        Phone phone = bound();
        assertTrue(phone.send("getUnfulfilledConsumables", "{\"callback\":\"1\"}"));
        phone.settle();
        phone.controller.destroy();
        // Destroying the activity leaves exactly one unbound service connection, which is Store's.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // The bind action is made unbindable for the application, so this new Phone's Store never
        // binds. Because Chat also declines the command, send returns false.
        assertFalse(bound().send("getUnfulfilledConsumables", "{\"callback\":\"2\"}"));
    }
}
