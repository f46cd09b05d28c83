/*
 * Stand-in for Google Play Billing 8's client (com.android.billingclient.api), which only works
 * against the Play Store app. PlayStore plays the store: it knows no product and holds no purchase
 * unless a test's own call adds one, launching the purchase flow buys nothing, and only a test's
 * own call completes a purchase.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

object PlayStore {
    internal val prices = HashMap<String, String>()
    internal val purchases = ArrayList<Purchase>()
    internal var purchasesUpdatedListener: PurchasesUpdatedListener? = null
    private var nextToken = 1

    /** The product whose purchase flow the app launched last. */
    var launchedProductId: String? = null
        internal set

    fun addProduct(productId: String, formattedPrice: String) {
        prices[productId] = formattedPrice
    }

    fun addPurchase(productId: String): Purchase =
        Purchase(listOf(productId), "token-${nextToken++}").also { purchases.add(it) }

    /** Completes a purchase as the store's purchase flow would, telling the app's listener. */
    fun completePurchase(productId: String): Purchase {
        val purchase = addPurchase(productId)
        purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(purchase))
        return purchase
    }

    fun reset() {
        prices.clear()
        purchases.clear()
        launchedProductId = null
    }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor() {
    var isReady = false
        private set

    private val ok get() = BillingResult(BillingResponseCode.OK)

    /**
     * Reports setup finished before returning and never reports a disconnect, whereas the real
     * client connects to the Play Store service and calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(ok)
    }

    /**
     * Answers within the call, unlike the real asynchronous query; a product without a price in
     * PlayStore is simply missing from the result.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.mapNotNull { product ->
            PlayStore.prices[product.productId]?.let { ProductDetails(product.productId, it) }
        }
        listener.onProductDetailsResponse(ok, QueryProductDetailsResult(details))
    }

    /**
     * Ignores the requested product type and returns every stored purchase, while the real client
     * returns only purchases of that type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(ok, PlayStore.purchases.toList())
    }

    /**
     * Only records the product id and returns OK. The real call opens the Play purchase screen;
     * here, no purchase results until a test calls PlayStore.completePurchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        PlayStore.launchedProductId = params.productDetailsParamsList.first().productDetails?.productId
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        PlayStore.purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(ok)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        PlayStore.purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(ok, params.purchaseToken)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build(): BillingClient {
            // The listener is stored on PlayStore for the whole process, so only the last client
            // built receives completed purchases; real clients each keep their own.
            PlayStore.purchasesUpdatedListener = listener
            return BillingClient()
        }
    }

    object BillingResponseCode {
        const val OK = 0
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class Purchase internal constructor(val products: List<String>, val purchaseToken: String) {
    /**
     * Always PURCHASED here, while real purchases can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails internal constructor(val productId: String, formattedPrice: String) {
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(formattedPrice)

    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
}

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String)
