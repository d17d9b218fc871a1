// Stand-in for the StartApp ad SDK's ad request settings: none are needed without an ad network.
package com.startapp.sdk.adsbase.model

class AdPreferences
