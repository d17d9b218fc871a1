/*
 * Holds small listeners that each turn one tap into a single action. Most delegate to
 * GetXController: applying the theme, reloading, opening the launcher's store page or opening a
 * package. The rest build their own Intent: sharing this app's store link and opening the privacy
 * policy from the options menu. RateListener also stamps the rating time into shared preferences.
 */
package com.app.po19

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import com.app.po19.Scaffold.GetXController

class ApplyListener(private val scaffold: Scaffold) : View.OnClickListener {
    override fun onClick(v: View) = GetXController.applyTheme(scaffold)
}

class ButtonYesListener(private val scaffold: Scaffold) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = scaffold.reload()
}

class ButtonInstallListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = GetXController.openLauncherInStore(activity)
}

class LikeListener(private val scaffold: Scaffold) : View.OnClickListener {
    /**
     * Opens this app's own package, the same target RateListener uses.
     */
    override fun onClick(v: View) = GetXController.open(scaffold.activity, scaffold.activity.packageName)
}

class ShareListener(private val scaffold: Scaffold) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = scaffold.activity
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${activity.packageName}")
        // A null chooser title leaves the system's default heading.
        activity.startActivity(Intent.createChooser(send, null))
    }
}

class MenuClickListener(private val activity: Activity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Only menu item id 3 is handled. Any other id returns false, so the menu's normal
        // handling goes on.
        if (item.itemId != 3) return false
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_url))))
        return true
    }
}

class ItemClickListener(private val item: Scaffold.TileModel) : View.OnClickListener {
    /**
     * This assumes the tile's context is an Activity; any other context makes the cast throw.
     */
    override fun onClick(v: View) = GetXController.open(v.context as Activity, item.pac)
}

class RateListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        GetXController.open(activity, activity.packageName)
        // The preferences name and the RMILLIS key must match the ones
        // GetXController.checkPrefValue reads. A stored rating time stops later rating prompts.
        activity.getSharedPreferences("adfsdfdslafd", Context.MODE_PRIVATE)
            .edit()
            .putLong(GetXController.RMILLIS, System.currentTimeMillis())
            .apply()
    }
}
