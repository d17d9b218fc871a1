// Stand-in for the StartApp ad SDK's banner: there is no ad network here, so no ad ever arrives.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

interface BannerListener {
    fun onReceiveAd(view: View?)
    fun onFailedToReceiveAd(view: View?)
    fun onImpression(view: View?)
    fun onClick(view: View?)
}

class Banner(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var bannerListener: BannerListener? = null

    /**
     * This stub always reports failure at once and synchronously. The real banner requests an ad
     * and may call onReceiveAd later.
     */
    fun loadAd() {
        bannerListener?.onFailedToReceiveAd(this)
    }
}
