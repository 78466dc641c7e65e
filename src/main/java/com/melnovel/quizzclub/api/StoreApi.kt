/*
 * Bridges Google Play Billing to the "store" channel. "register" loads in-app product details and
 * re-handles purchases the account already holds, "order" launches the purchase flow, and "finish"
 * consumes a purchase. Products live in a map keyed by product id, and each wraps a Product whose
 * state and canPurchase are updated and pushed as a purchase moves from requested through
 * initiated to approved, cancelled, invalid or finished. Play reports order results through
 * onPurchasesUpdated, which relies on pendingProductId to tie a cancellation to a product.
 * Cancelling, failing verification and finishing each reset the product through restoreProduct.
 */
package com.melnovel.quizzclub.api

import android.os.Handler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.melnovel.quizzclub.ENV_DISABLE_PURCHASE_VERIFICATION
import com.melnovel.quizzclub.MainActivity
import com.melnovel.quizzclub.channel.ChannelError
import com.melnovel.quizzclub.logs.debug
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.Security
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * With MAX_CONNECTION_RETRIES, a failing connection is retried at most 3 times, 1000 ms apart,
 * before the failure is logged and retrying stops.
 */
private const val CONNECTION_RETRY_DELAY_MILLISECONDS = 1000L
private const val MAX_CONNECTION_RETRIES = 3

class StoreApi(private val owner: MainActivity) :
    ChannelledApi(owner.channel, "store"),
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Names the product states; Product.state holds the same names as plain strings, such as
     * "registered" or "approved".
     */
    enum class ProductState {
        approved,
        cancelled,
        downloading,
        downloaded,
        expired,
        finished,
        initiated,
        invalid,
        owned,
        registered,
        requested,
        valid
    }

    /**
     * userId is kept for later orders; products lists the in-app product ids to query.
     */
    class RegisterPayload {
        var userId: String? = null
        var products: List<String> = emptyList()
    }

    class OrderPayload {
        lateinit var productId: String
        var purchaseId: String? = null
        var alias: String? = null
    }

    class InvalidResponseCodeErrorPayload {
        var responseCode: Int? = null
        var debugMessage: String? = null
    }

    class FinishPayload {
        lateinit var productId: String
        var purchaseId: String? = null
        var alias: String? = null
    }

    /**
     * Purchase data attached to a Product: receipt is the purchase's original JSON, and signature
     * is what verification checks it against.
     */
    class PurchaseTransaction {
        var id: String? = null
        val type: String = "android-playstore"
        lateinit var purchaseToken: String
        lateinit var receipt: String
        lateinit var signature: String
        var developerPayload: String? = null
    }

    class Product {
        lateinit var id: String
        lateinit var alias: String
        lateinit var type: String
        lateinit var title: String
        lateinit var description: String
        lateinit var price: String
        var priceMicros: Long = 0
        lateinit var currency: String
        var transaction: PurchaseTransaction? = null
        var state: String = "initiated"
        var canPurchase: Boolean = false
    }

    /**
     * Builds the channel-facing Product from Play's ProductDetails in state "registered" with
     * canPurchase true, and keeps the details for launching the flow and for restoring.
     */
    class ProductWrapper(val productDetails: ProductDetails) {
        val product: Product
        init {
            product = Product()
            product.id = productDetails.productId
            product.alias = productDetails.productId
            product.type = productDetails.productType
            product.title = productDetails.title
            product.description = productDetails.description

            // For a product without a one-time offer, price and currency stay uninitialized and
            // priceMicros stays 0.
            productDetails.oneTimePurchaseOfferDetails?.also {
                product.price = it.formattedPrice
                product.priceMicros = it.priceAmountMicros
                product.currency = it.priceCurrencyCode
            }

            product.state = "registered"
            product.canPurchase = true
        }
    }

    /**
     * Only ever increases, so the retry limit covers the whole lifetime of this object.
     */
    private var connectionRetryAttempts = 0
    /**
     * Retries are posted to the main looper, so startConnection is called again on the main
     * thread.
     */
    private val handler = Handler(owner.mainLooper)
    private var userId: String? = null

    private val products = mutableMapOf<String, ProductWrapper>()

    val billingClient: BillingClient
    /**
     * Key of the product being ordered, set by order; the cancel branch of onPurchasesUpdated uses
     * it instead of the purchase list.
     */
    private var pendingProductId: String? = null

    init {
        val pendingPurchaseParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()

        billingClient = BillingClient.newBuilder(owner)
            .enablePendingPurchases(pendingPurchaseParams)
            .setListener(this)
            .build()

        // The connection starts at construction; each action waits for it through
        // waitForConnection.
        billingClient.startConnection(this)

        registerAsyncAction("register", RegisterPayload::class.java, ::register)
        registerAsyncAction("order", OrderPayload::class.java, ::order)
        registerAsyncAction("finish", FinishPayload::class.java, ::finish)
    }

    override fun onBillingServiceDisconnected() {
        debug("store", "disconnected")
        tryRetryBillingConnection("billing service disconnected")
    }

    private fun tryRetryBillingConnection(reason: String) {
        if (connectionRetryAttempts >= MAX_CONNECTION_RETRIES) {
            fail("store", null, "connection retry attempt limit exceeded", reason)
            return
        }

        connectionRetryAttempts++

        debug("store", "retrying connection", connectionRetryAttempts)
        handler.postDelayed({
            billingClient.startConnection(this)
        }, CONNECTION_RETRY_DELAY_MILLISECONDS)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        debug("store", "connected with result", billingResult.responseCode)
        // Only a non-OK setup result triggers a retry.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            tryRetryBillingConnection("responseCode:" + billingResult.responseCode)
        }
    }

    // Purchases updated
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        try {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An unregistered product makes handlePurchase throw a ChannelError; the catch
                // below logs it with its payload, and the remaining purchases in the list are
                // skipped.
                purchases?.forEach { purchase -> handlePurchase(purchase) }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancel pushes "cancelled" and then, through restoreProduct, an "updated" event
                // with a fresh registered copy.
                pendingProductId?.let { products[it] }?.also { wrapper ->
                    wrapper.product.state = "cancelled"
                    channelPush("cancelled", wrapper.product)
                    restoreProduct(pendingProductId!!)
                }
            } else {
                // Any other code is logged with its code and debug message and reported as a
                // channel error with no callback id.
                fail(context, null, "Invalid response code", InvalidResponseCodeErrorPayload().apply {
                    responseCode = billingResult.responseCode
                    debugMessage = billingResult.debugMessage
                })
                channelError(null, "Invalid response code")
            }
            // Cleared once the result is processed without throwing, so a later callback is not
            // matched to this order.
            pendingProductId = null
        }
        catch (e:Throwable) {
            fail(context, e, "onPurchasesUpdated failed", (e as? ChannelError)?.payload)
        }
    }

    /**
     * silent is true for purchases found during register, so a failed verification there is logged
     * and the product restored, without a channel error.
     */
    private fun handlePurchase(purchase: Purchase, silent: Boolean = false) {
        val transaction = PurchaseTransaction().apply {
            id = purchase.orderId
            purchaseToken = purchase.purchaseToken
            receipt = purchase.originalJson
            signature = purchase.signature
            developerPayload = purchase.developerPayload
        }

        debug("store", "handle purchase", transaction)

        // Purchases in the unspecified state are logged and ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            fail(context, null, "Purchase with unspecified state", transaction)
            return
        }

        // PurchaseState can be zero (unspecified), PENDING, PURCHASED and UNSPECIFIED
        val productId = purchase.products.single()
        // The purchase must hold exactly one product id, and that id must already be registered.
        val wrapper = products[productId] ?: throw ChannelError("Product '${productId}' not found", transaction)

        // A pending or a completed purchase first marks the product initiated and not purchasable,
        // with its transaction, and pushes it.
        wrapper.product.canPurchase = false
        wrapper.product.state = "initiated"
        wrapper.product.transaction = transaction
        channelPush("updated", wrapper.product)

        // Only PURCHASED goes on to verification; a PENDING purchase is left in "initiated".
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        ) {
            // A bad signature rejects the purchase unless ENV_DISABLE_PURCHASE_VERIFICATION is
            // true.
            if (!Security.verifyPurchase(
                    purchase.originalJson,
                    purchase.signature
                ) && !ENV_DISABLE_PURCHASE_VERIFICATION) {
                fail(context, null, "Purchase verification failed", transaction)
                if (!silent) {
                    wrapper.product.state = "invalid"
                    channelError(null, "Purchase verification failed", wrapper.product)
                }
                // The product is reset to registered even when silent, so it can be ordered again.
                restoreProduct(productId)
                return
            }

            wrapper.product.state = "approved"
            channelPush("approved", wrapper.product)
        }
    }

    //region Api methods

    @Throws(ChannelError::class)
    private suspend fun register(request: RegisterPayload) {
        userId = request.userId

        waitForConnection()

        val params = QueryProductDetailsParams.newBuilder().setProductList(
            request.products.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            }
        ).build()

        val result = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(params)
        }

        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Entries are added to the map and never removed, so the push below also includes
            // products from earlier register calls.
            result.productDetailsList?.forEach {
                products[it.productId] = ProductWrapper(it)
            }
            pushProductEvent("updated", products.values.map { it.product })

            // handle purchases that already exist
            val subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            // Already-held in-app purchases are replayed silently, so an unconsumed purchase
            // returns as approved and can then be finished.
            val subsResult = billingClient.queryPurchasesAsync(subsParams)

            if (subsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                subsResult.purchasesList.isNotEmpty()) {
                subsResult.purchasesList.forEach {
                    handlePurchase(it, true) //try get purchases silently
                }
            }

        } else {
            // A non-OK product query fails the action with the code and debug message.
            throw ChannelError("Invalid response code", InvalidResponseCodeErrorPayload().apply {
                responseCode = result.billingResult.responseCode
                debugMessage = result.billingResult.debugMessage
            })
        }
    }

    @Throws(ChannelError::class)
    private suspend fun order(request: OrderPayload) {
        // alias takes priority over productId; because the map is keyed by product id, an alias is
        // found only when it equals one.
        val productIdOrAlias = request.alias ?: request.productId

        debug("store", "order $productIdOrAlias")
        waitForConnection()
        val wrapper = products[productIdOrAlias] ?: throw ChannelError("Product '${productIdOrAlias}' not found", request)

        wrapper.product.canPurchase = false
        wrapper.product.state = "requested"
        channelPush("updated", wrapper.product)

        // Recorded before the flow launches so a cancellation can be matched back to this product.
        pendingProductId = productIdOrAlias
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(wrapper.productDetails)
                .build()
        )

        var billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
        if (!userId.isNullOrEmpty()) {
            billingFlowParams = billingFlowParams.setObfuscatedAccountId(userId!!)
        }

        // The action returns once the flow is launched; the outcome arrives later in
        // onPurchasesUpdated.
        billingClient.launchBillingFlow(owner, billingFlowParams.build())
    }

    @Throws(ChannelError::class)
    private suspend fun finish(request: FinishPayload) {
        val productIdOrAlias = request.alias ?: request.productId

        debug("store", "consume $productIdOrAlias")
        waitForConnection()
        val wrapper = products[productIdOrAlias] ?: throw ChannelError("Product '${productIdOrAlias}' not found", request)

        // Only handlePurchase sets a transaction; after a finish, the restored product has none,
        // so finishing it again fails here.
        if (wrapper.product.transaction == null) {
            throw ChannelError("Transaction not found", request)
        }

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(wrapper.product.transaction!!.purchaseToken)
            .build()

        withContext(Dispatchers.IO) {
            billingClient.consumePurchase(params)
        }

        // "finished" is pushed, then restoreProduct pushes the product again as registered.
        wrapper.product.state = "finished"
        channelPush("updated", wrapper.product)
        restoreProduct(productIdOrAlias)
    }

    //endregion

    @Throws(ChannelError::class)
    private suspend fun waitForConnection(ms: Long = 10000, step: Long = 500) {
        if (billingClient.isReady) return
        var passed = 0L
        // Polls every 500 ms for up to 10000 ms: if the client becomes ready at 1200 ms, the
        // checks at 0, 500 and 1000 fail, and the loop exits with passed = 1500.
        while (!billingClient.isReady && passed < ms) {
            delay(step)
            passed += step
        }
        // Still not ready after the wait fails the calling action.
        if (!billingClient.isReady) throw ChannelError("Billing service is disconnected")
    }

    /**
     * Rebuilds the wrapper from the same ProductDetails, which resets state to registered, sets
     * canPurchase to true, drops the transaction, and pushes the result. Unknown ids are ignored.
     */
    private fun restoreProduct(productId: String) {
        if (!products.containsKey(productId)) return

        val productDetails = products[productId]!!.productDetails
        products[productId] = ProductWrapper(productDetails)
        channelPush("updated", products[productId]!!.product)
    }

    /**
     * Sends one event per product rather than a single list.
     */
    private fun pushProductEvent(event: String, products: List<Product>) {
        products.forEach {
            channelPush(event, it)
        }
    }
}
