/*
 * Wraps the Play Billing client in one shared object that sells and checks one-time in-app
 * products, chiefly an ad-removal item whose id comes from a string resource. getInstance
 * registers the activity as listener, creates and connects the client, and once setup succeeds
 * queries details for the activity's product ids, caching them and reporting the ad-removal price.
 * Buying, purchase checks and the first product query all go through connectToBillingService, so
 * they run only after a successful setup. showBuyPrompt reads only the cached details, so a
 * purchase can launch only after that first product query has stored them. Purchase updates from
 * the client go to checkAdvertisingDisabled and to the listener's handlePurchases.
 */
package com.pellafen.shared

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Being an object, its client, cached details and listener are shared by every caller in the
 * process and outlive the activity that set them.
 */
object BillingHelper {

    internal const val TAG = "BillingHelper"

    /**
     * Created lazily by connectToBillingService and never cleared, so every later call reuses the
     * same client.
     */
    private var mBillingClient: BillingClient? = null

    /**
     * Set only by queryForInAppProductDetails after a successful, non-empty query; stays null
     * until then and is read by getIapPrice and showBuyPrompt.
     */
    private var mProductDetailsList :
        List<ProductDetails>? = null

    // Reference to the Activity implementing the BillingListener interface.
    internal var mCallback: BillingListener? = null ;

    /**
     * The cast throws ClassCastException if the activity does not implement BillingListener. Each
     * call replaces mCallback and, once billing is ready, runs the product query again.
     */
    fun getInstance(activity: Activity): BillingHelper = this.apply {
        mCallback = activity as BillingListener
        connectToBillingService(activity) {
            queryForInAppProductDetails(activity)
        }
    }

    /**
     * The purchases listener ignores the BillingResult, so cancelled or failed updates still
     * trigger an ad-removal re-check and reach handlePurchases, possibly with a null list.
     */
    private fun getBillingClient(activity: Activity): BillingClient =
        BillingClient.newBuilder(activity).enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        ).setListener { _, purchases ->
            checkAdvertisingDisabled(activity)
            // Unlike setBillingAvailable, this callback is not posted to the UI thread.
            mCallback?.handlePurchases(purchases)
        }.build()

    fun consumePurchase(
        consumePurchaseParams: ConsumeParams) {
        // The consume result is only logged; if the client has not been created yet the safe call
        // skips the request entirely.
        mBillingClient?.consumeAsync(consumePurchaseParams)
        { _ , _ ->
            Log.d(TAG,"ConsumeResponseListener was called.")
        }
    }

    fun acknowledgePurchase(
        acknowledgePurchaseParams : AcknowledgePurchaseParams
    ) {
        // As with consume, nothing happens if no client exists, and the acknowledge outcome is
        // only logged.
        mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams)
            {
                Log.d(TAG,"AcknowledgePurchaseResponseListener was called.")
            }
    }

    /**
     * Runs function only once the client reports ready; if setup returns any code other than OK,
     * function is never run and only setBillingAvailable(false) is reported.
     */
    private fun connectToBillingService(
        activity:Activity,
        function: () -> Unit) {
        if(mBillingClient == null) {
            Log.d(TAG,"Creating BillingClient...")
            mBillingClient = getBillingClient(activity)
        }
        // mBillingClient was assigned just above when it was null, so the !! does not throw here.
        mBillingClient!!.also { bc ->
            if (!bc.isReady) {
                Log.d(TAG, "Connecting to Google Play billing service...")
                bc.startConnection(
                    object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            val available =
                                billingResult.responseCode == BillingClient.BillingResponseCode.OK
                            // Only the availability callback is posted to the UI thread;
                            // function() below runs on the thread that delivers the setup result.
                            activity.runOnUiThread {
                                mCallback?.setBillingAvailable(available)
                            }
                            if (available) {
                                function()
                            }
                        }

                        // A disconnect only reports unavailability; the next call through this
                        // method sees isReady false and starts a new connection.
                        override fun onBillingServiceDisconnected() {
                            activity.runOnUiThread {
                                mCallback?.setBillingAvailable(false)
                            }
                        }
                    }
                )
            }
            else {
                Log.d(TAG, "Billing already available.")
                // In the ready branch the callback and function run directly on the caller's
                // thread.
                mCallback?.setBillingAvailable(true)
                function()
            }
        }
    }

    /**
     * Because isItemPurchasedAsync connects first, this also triggers a setBillingAvailable
     * callback before the purchase result arrives.
     */
    fun checkAdvertisingDisabled(activity : Activity)
    {
        val skuId = activity.getString(com.gartaria.cng.R.string.disable_ads_sku_id)
        isItemPurchasedAsync(activity,skuId, object : ItemPurchaseListener {
            override fun onPurchaseResponseReceived(isPurchased: Boolean) {
                mCallback?.setAdvertisingDisabled(isPurchased)
            }
        })
    }

    private fun queryForInAppProductDetails(
        activity :Activity)
    {
        // The activity must also be an AdsActivity, or this cast throws; its productIdList decides
        // which products get cached.
        val skuList = (activity as AdsActivity).productIdList
        // 10 is only the starting capacity; the list grows if more ids are supplied.
        val productList = ArrayList<
            QueryProductDetailsParams.Product
        >(10)
        skuList.forEach {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(
                    it
                ).setProductType(
                    BillingClient.ProductType.INAPP
                ).build()
            )
        }
        val params =
            QueryProductDetailsParams.newBuilder().setProductList(
                productList).build()
        // On a non-OK code or an empty list the cache keeps its previous value and no price is
        // reported.
        mBillingClient?.queryProductDetailsAsync(
            params
        )
        { billingResult, list ->
            if(
                billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
                list.productDetailsList.isEmpty()
            )
            {
                Log.e(
                    TAG,
                    "Failed to get product details from billing service."
                )
                return@queryProductDetailsAsync
            }
            Log.d(
                TAG,
                "Successfully retrieved product details from " +
                    "billing service."
            )
            // The whole result is cached, including products other than ad removal, so later price
            // lookups and purchases for any listed id can use it.
            mProductDetailsList = list.productDetailsList
            /*
                * Update the UI on the main thread.
                */
            val skuDetails = list.productDetailsList.find {
                it.productId == activity.getString(com.gartaria.cng.R.string.disable_ads_sku_id)
            }
            // An empty string stands for a missing product or a product with no one-time offer;
            // the length check below then skips the callback.
            val formattedPrice = skuDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            val priceLength = formattedPrice.length
            if (priceLength > 0) {
                activity.runOnUiThread {
                    mCallback?.onAdRemovalPriceAvailable(
                        formattedPrice
                    )
                }
            }
        }
    }

    fun getAdRemovalPrice(
        activity: Activity,
        listener:PriceListener) {
        val sku = activity.getString(com.gartaria.cng.R.string.disable_ads_sku_id)
        getIapPrice(listener, sku)
    }

    /**
     * With a non-empty cache and useCachedValue true the answer is given synchronously, and an id
     * absent from the cache yields "" rather than a network query. Otherwise a single-product
     * query is made whose result is not written to the cache.
     */
    fun getIapPrice(
        listener:PriceListener,
        productId:String,
        useCachedValue : Boolean = true
        ) {
        val cachedDetails = mProductDetailsList

        // For example, useCachedValue = false forces a fresh query even when the cache holds the
        // product.
        if (cachedDetails?.isNotEmpty() == true && useCachedValue) {

            Log.d(TAG, "Retrieved product price from cached value")

            /*
             * Use the cached value.
             */
            val result = cachedDetails.find {
                it.productId == productId
            }
            val formattedPrice = result?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            listener.onPriceReceived(formattedPrice)
        }
        else {
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId) // IAP product ID defined in Play store console
                            .setProductType(BillingClient.ProductType.INAPP) // Use BillingClient.ProductType.SUBS for subscriptions
                            .build()
                    ))
                    .build()

            // This path does not connect first; with no client the listener is never called, and
            // it is also skipped when the query fails or returns nothing.
            mBillingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, list ->
                if (
                    billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
                    list.productDetailsList.isEmpty()
                )
                {
                    Log.e(
                            TAG,
                            "Product list empty, or failed to get price from " +
                                    "billing service."
                        )
                    return@queryProductDetailsAsync
                }

                Log.d(TAG, "Successfully retrieved product price from billing service.")
                /*
                 * Get the price of the product, pass it to the listener
                 * in a query product details callback
                 */

                val skuDetails = list.productDetailsList.find {
                    it.productId == productId
                }
                val formattedPrice = skuDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""

                /*
                 * Pass the string representation of the price to
                 * the listener.
                 */
                listener.onPriceReceived(formattedPrice)
            }
        }
    }

    /**
     * Connects first, then asks for all owned INAPP purchases and reports true when any purchase's
     * product list contains productId; the listener is called whatever the BillingResult code.
     */
    fun isItemPurchasedAsync(
        activity :Activity,
        productId: String,
        listener: ItemPurchaseListener) {
        connectToBillingService(activity) {
            val queryResponse = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            mBillingClient?.queryPurchasesAsync(queryResponse.build())
            { _, list ->
                // Log only the product ids, never purchase tokens or order data.
                Log.e("BillingHelper", "purchasesList=" + list.map { it.products })
                val purchased = list.any {
                    it.products.contains(productId)
                }
                // The listener is notified before the outcome is logged.
                listener.onPurchaseResponseReceived(purchased)
                if (purchased) {
                    Log.d(TAG, "Already purchased: $productId")
                } else {
                    Log.e(
                        TAG,
                        "Not yet purchased or billing unavailable for: " +
                                productId
                    )
                }
            }
        }
    }

    fun startAdRemovalIap(
        activity : Activity) {
        val sku = activity.getString(
                com.gartaria.cng.R.string.disable_ads_sku_id
            )
        // Ad removal is just startBuy with the resource-defined id.
        startBuy(activity, sku)
    }

    fun startBuy(
        activity : Activity,
        productId : String)
    {
        // The prompt appears only after a successful connection; a failed setup leaves the user
        // with no feedback beyond the availability callback.
        connectToBillingService(activity) {
            showBuyPrompt(activity, productId)
        }
    }

    /**
     * Launches the purchase screen using details from the cache only; each failure path logs and
     * shows the same error toast.
     */
    private fun showBuyPrompt(
        activity : Activity,
        productId: String)
    {
        val cachedDetails = mProductDetailsList

        // Null means the initial product query has not succeeded yet.
        if (cachedDetails == null) {
            Log.e(TAG, "Product details unavailable")
            Toast.makeText(
                activity,
                com.gartaria.cng.R.string
                    .error_billing_flow_launch_failed,
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val productDetails = cachedDetails.find {
            it.productId == productId
        }
        // The product exists in Play but was not among the ids the activity asked to cache.
        if (productDetails == null) {
            Log.e(TAG, "No matching product found for productId=$productId. Is getProductIdList() override missing?")
            Toast
                .makeText(
                    activity,
                    com.gartaria.cng.R.string
                        .error_billing_flow_launch_failed,
                    Toast.LENGTH_LONG)
                .show()
            return
        }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync().
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        val result = mBillingClient?.launchBillingFlow(activity, billingFlowParams)
        // OK only means the purchase screen opened; the purchase outcome arrives later through the
        // listener set in getBillingClient.
        if (result?.responseCode == BillingClient.BillingResponseCode.OK)
            return

        Log.e(TAG, "Billing flow not launched. responseCode=${result?.debugMessage}")
        Toast.makeText(
            activity,
            com.gartaria.cng.R.string.error_billing_flow_launch_failed,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Receives whether any owned purchase includes the queried product id.
     */
    interface ItemPurchaseListener {
        fun onPurchaseResponseReceived(isPurchased :Boolean)
    }

    /**
     * Receives the formatted price, or an empty string when the product or its one-time offer was
     * not found.
     */
    interface PriceListener {
        fun onPriceReceived(price: String)
    }

    /**
     * The app's [Activity] should implement this interface in order to
     * receive the [BillingListener.handlePurchases]
     * callback.
     */
    interface BillingListener {
        /**
         * Called by the purchases-updated listener set on the
         * [BillingClient] in [BillingHelper].
         */
        fun handlePurchases(purchases: List<Purchase>?)

        /**
         * Called when the connection to the billing service is set up,
         * or found to be already available.
         */
        fun setBillingAvailable(available: Boolean)

        /**
         * Called with the result of the ad-removal purchase check in
         * [BillingHelper.checkAdvertisingDisabled].
         */
        fun setAdvertisingDisabled(disabled: Boolean)

        /**
         * Called by
         * [BillingHelper.queryForInAppProductDetails].
         */
        fun onAdRemovalPriceAvailable(price: String)
    }

}
