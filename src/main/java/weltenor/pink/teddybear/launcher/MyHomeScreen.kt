/*
 * Activity that passes its startup state to a lazily built Scaffold and lets it decide whether
 * Back closes the screen.
 */
package weltenor.pink.teddybear.launcher

import android.app.Activity
import android.os.Bundle
import com.app.po19.Scaffold

class MyHomeScreen : Activity() {

    private val scaffold by lazy {
        Scaffold(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scaffold.onInit(savedInstanceState)
    }

    override fun onBackPressed() {
        // If canExitApp returns false, the default back handling is skipped.
        if (scaffold.canExitApp()) super.onBackPressed()
    }
}
