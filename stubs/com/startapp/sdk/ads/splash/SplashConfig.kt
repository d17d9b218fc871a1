// Stand-in for the StartApp ad SDK's splash settings: kept only so the app's calls compile.
package com.startapp.sdk.ads.splash

interface SplashHideListener {
    fun splashHidden()
}

class SplashConfig {

    enum class Theme { USER_DEFINED }

    /**
     * Both setters here ignore their argument and only return this.
     */
    fun setCustomScreen(layout: Int) = this

    fun setTheme(theme: Theme) = this

    companion object {
        @JvmStatic
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
