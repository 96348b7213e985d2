// Stand-in for the Google Mobile Ads SDK's native ad classes (not served here): an ad holds its
// headline and call to action, its views are plain FrameLayouts, and nothing is tracked.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Built directly from two strings here; the SDK's NativeAd is abstract, and only the SDK creates
 * one.
 */
class NativeAd(val headline: String?, val callToAction: String?) {

    /** The stand-in ad holds nothing to release. */
    fun destroy() {
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null

    /** The stand-in ad has no media, clicks or impressions to hand to the views. */
    fun setNativeAd(nativeAd: NativeAd) {
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
