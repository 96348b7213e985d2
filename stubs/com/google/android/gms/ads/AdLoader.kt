// Stand-in for the Google Mobile Ads SDK's AdLoader and AdRequest (not served here): no network,
// every request is written to the Android log and answered with one test ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val adUnitId: String,
                                   private val listener: NativeAd.OnNativeAdLoadedListener?) {

    fun loadAd(request: AdRequest) {
        Log.i("Ads", "Ad request for $adUnitId, network extras ${request.networkExtras}")
        // The listener is called at once, inside loadAd, whereas the real SDK answers later, after
        // a network round trip.
        listener?.onNativeAdLoaded(NativeAd("Test ad", "Test ad: no action"))
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = AdLoader(adUnitId, listener)
    }
}

class AdRequest private constructor(val networkExtras: Map<String, Bundle>) {

    class Builder {
        private val networkExtras = LinkedHashMap<String, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder {
            networkExtras[adapterClass.name] = extras
            return this
        }

        fun build() = AdRequest(networkExtras)
    }
}
