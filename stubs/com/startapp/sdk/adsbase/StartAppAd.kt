// Stand-in for the StartApp ad SDK: there is no ad network here, so the splash has no ad and hides at once.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.model.AdPreferences

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, appId: String) {}
}

object StartAppAd {
    @JvmStatic
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig,
                   preferences: AdPreferences, listener: SplashHideListener) {
        // Hides at once and synchronously, without showing any splash or ad.
        listener.splashHidden()
    }
}
