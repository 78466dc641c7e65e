/*
 * Tests the page-facing store: registering products, ordering, failed verification and finishing a
 * pending purchase. Each test registers three product ids through the store bridge call. It then
 * follows the updated, cancelled and approved pushes for one product until its state sequence ends
 * as expected. The outcome of the next order is set in the static BillingClient.purchaseState
 * before the app starts.
 */
package com.melnovel.quizzclub

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StoreTest {
    /**
     * purchaseState is static, so it is cleared after each test to keep one test's outcome out of
     * the next.
     */
    @After
    fun unpaid() {
        BillingClient.purchaseState = null
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    private fun registered(): AppDriver {
        val app = AppDriver().startLoaded()
        app.call("store", "register", json("""{"userId":"player-7","products":["coins_100","coins_500","gems"]}"""))
        // Only two updates come back, because gems is not among the products found.
        app.waitFor { app.pushed("store", "updated").takeIf { it.size == 2 } }
        return app
    }

    /** The states pushed for a product, once they end with the expected ones (else it fails). */
    private fun states(app: AppDriver, id: String, vararg last: String): List<String> = app.waitFor {
        // Only the tail is compared, so earlier states from other steps may come before the
        // expected ones.
        app.messages.filter { it.get("action").asString in setOf("updated", "cancelled", "approved") }
            .map { it.getAsJsonObject("payload") }.filter { it.get("id").asString == id }
            .map { it.get("state").asString }.takeIf { it.takeLast(last.size) == last.toList() }
    }

    private fun error(app: AppDriver): com.google.gson.JsonArray = app.waitFor {
        // The payload of the latest error push: an array holding the message and then the details.
        app.messages.lastOrNull { it.get("action").asString == "error" }?.getAsJsonArray("payload")
    }

    @Test
    fun registeredProductsCanBeOrderedUnpaidOrderIsCancelledAndUnknownProductIsAnError() {
        val app = registered()
        val products = app.pushed("store", "updated").map { it.getAsJsonObject("payload") }
        assertEquals(listOf("coins_100", "coins_500"), products.map { it.get("id").asString })
        // coins_500 has a price of 3,990,000 micros, which is 3.99 in the currency's units.
        assertEquals("$0.99", products[0].get("price").asString)
        assertEquals(3_990_000L, products[1].get("priceMicros").asLong)
        assertTrue(products.all { it.get("state").asString == "registered" && it.get("canPurchase").asBoolean })

        app.call("store", "order", json("""{"productId":"coins_500"}"""))
        // With no purchase outcome set, the order passes through cancelled and returns to
        // registered.
        states(app, "coins_500", "registered", "requested", "cancelled", "registered")

        val uid = app.call("store", "order", json("""{"productId":"gems"}"""))
        val answer = app.answer(uid)
        assertEquals("error", answer.get("action").asString)
        assertEquals("Product 'gems' not found", answer.getAsJsonArray("payload")[0].asString)
    }

    @Test
    fun purchaseThatFailsVerificationIsRefusedAndRestored() {
        BillingClient.purchaseState = Purchase.PurchaseState.PURCHASED
        val app = registered()
        app.call("store", "order", json("""{"productId":"coins_100"}"""))
        // A purchased order returns to registered without ever being approved. The error push
        // carries the message and the product with state invalid.
        assertFalse("approved" in states(app, "coins_100", "requested", "initiated", "registered"))
        val refusal = error(app)
        assertEquals("Purchase verification failed", refusal[0].asString)
        assertEquals("invalid", (refusal[1] as JsonObject).get("state").asString)
    }

    @Test
    fun pendingPurchaseWaitsAndFinishConsumesItButNotWithoutTransaction() {
        BillingClient.purchaseState = Purchase.PurchaseState.PENDING
        val app = registered()
        // Finishing before any order fails, since no transaction exists yet.
        val noTransaction = app.call("store", "finish", json("""{"productId":"coins_500"}"""))
        assertEquals("Transaction not found", app.answer(noTransaction).getAsJsonArray("payload")[0].asString)

        app.call("store", "order", json("""{"productId":"coins_100"}"""))
        states(app, "coins_100", "requested", "initiated")
        val locked = app.pushed("store", "updated").last().getAsJsonObject("payload")
        // While pending, the product cannot be bought again and holds a play store transaction.
        // Finishing it moves it to finished and back to registered.
        assertFalse(locked.get("canPurchase").asBoolean)
        assertEquals("android-playstore", locked.getAsJsonObject("transaction").get("type").asString)

        app.call("store", "finish", json("""{"productId":"coins_100"}"""))
        states(app, "coins_100", "initiated", "finished", "registered")
    }
}
