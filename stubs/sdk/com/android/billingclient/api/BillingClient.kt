// Stand-in for Google Play Billing (com.android.billingclient). Not the real library: the Play
// Store that does its work is on no machine here. It connects at once, answers product details
// from catalogue.json beside it, and answers unpaid: a billing flow ends in USER_CANCELED and there
// are no owned purchases, unless a test's own call sets BillingClient.purchaseState.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

/**
 * Results reach the app on the main looper through the listener given to the builder, and the
 * outcome of a billing flow is read from the companion's purchaseState when the flow is launched.
 */
fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = also { this.listener = listener }
        /**
         * Builds even if enablePendingPurchases was never called, unlike Play Billing, which
         * throws; a missing listener throws NullPointerException here, not Play Billing's
         * IllegalArgumentException.
         */
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Null: unpaid. A test may set Purchase.PurchaseState.PENDING or PURCHASED. */
        var purchaseState: Int? = null

        fun newBuilder(context: Context) = Builder(context)

        private val catalogue: JsonObject by lazy {
            BillingClient::class.java.getResourceAsStream("catalogue.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        handler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /**
     * Opens no purchase screen on the activity, as Play Billing would; it answers OK at once and
     * posts the outcome to the listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.single().productDetails.productId
        handler.post {
            val state = purchaseState
            if (state == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(Purchase(productId, state, params.obfuscatedAccountId)))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun findProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
        val details = params.productList.mapNotNull { product ->
            catalogue.getAsJsonObject(product.productId)?.let { ProductDetails(product.productId, product.productType, it) }
        }
        return ProductDetailsResult(BillingResult(BillingResponseCode.OK), details)
    }

    /**
     * Answers an empty list whatever purchaseState is set to, whereas Play Billing lists the
     * user's owned purchases of the given type.
     */
    internal fun queryPurchases(params: QueryPurchasesParams): PurchasesResult {
        return PurchasesResult(BillingResult(BillingResponseCode.OK), emptyList())
    }

    /**
     * Any token, even an unknown one, is consumed with OK here; Play Billing answers an error for
     * a purchase the user does not own.
     */
    internal fun consume(params: ConsumeParams) = ConsumeResult(BillingResult(BillingResponseCode.OK), params.purchaseToken)
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = findProductDetails(params)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = queryPurchases(params)

suspend fun BillingClient.consumePurchase(params: ConsumeParams) = consume(params)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

class ProductDetails internal constructor(val productId: String, val productType: String, entry: JsonObject) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    val title: String = entry.get("title").asString
    val description: String = entry.get("description").asString
    val oneTimePurchaseOfferDetails = OneTimePurchaseOfferDetails(
        entry.get("formattedPrice").asString, entry.get("priceAmountMicros").asLong, entry.get("priceCurrencyCode").asString,
    )
}

class Purchase internal constructor(productId: String, val purchaseState: Int, accountId: String?) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products = listOf(productId)
    val orderId: String? = "GPA.${UUID.randomUUID()}"
    val purchaseToken = UUID.randomUUID().toString()
    val developerPayload = ""
    val originalJson: String = JsonObject().apply {
        addProperty("orderId", orderId)
        addProperty("productId", productId)
        addProperty("purchaseState", purchaseState)
        addProperty("purchaseToken", purchaseToken)
        addProperty("obfuscatedAccountId", accountId)
    }.toString()
    /** Not signed by Google Play: no key here can verify it. */
    val signature = ""
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(id: String) = also { productId = id }
            fun setProductType(type: String) = also { productType = type }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(list: List<Product>) = also { productList = list }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(type: String) = also { productType = type }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(token: String) = also { purchaseToken = token }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = also { productDetails = details }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        private var accountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = also { this.list = list }
        fun setObfuscatedAccountId(id: String) = also { accountId = id }
        fun build() = BillingFlowParams(list, accountId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
