/*
 * Builds the main screen for a list of themes. onInit inflates the scaffold layout behind a splash
 * ad and sets up a grid whose first row is a header and whose other rows come from
 * GetXController.items. It also links a full-screen pager with a cover-flow strip so that each one
 * opens a position in the other. GetXController is a process-wide object holding the parsed items,
 * the target package and action, and the download count; its single worker thread runs the load
 * task, whose callback refreshes the grid. One shared preferences file records when a theme was
 * applied and when the rate dialog was last shown, and checkPrefValue reads it to decide whether
 * that dialog may appear.
 */
package com.app.po19

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.po19.pager.RecyclerCoverFlow
import com.app.po19.pager.ViewPager2
import com.squareup.picasso.Picasso
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences

import java.io.File
import java.util.concurrent.Executors

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * The activity is public because header tiles and GetXController.applyTheme reach it through the
 * scaffold.
 */
class Scaffold(val activity: Activity) {

    /**
     * Runs when the object is built, so the ad SDK is set up before onInit asks it to show the
     * splash.
     */
    init {
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID")
    }

    /**
     * Every view below is looked up on first use and asserted non-null, so none may be touched
     * before onInit calls setContentView, or the lookup throws.
     */
    private val mainContent by lazy { activity.findViewById<FrameLayout>(R.id.main_view)!! }

    private val overContent by lazy { activity.findViewById<FrameLayout>(R.id.over_view)!! }

    private val coverParent by lazy { activity.findViewById<FrameLayout>(R.id.cover_parent)!! }

    private val pager2 by lazy { activity.findViewById<ViewPager2>(R.id.pager)!! }

    private val coverView by lazy { activity.findViewById<RecyclerCoverFlow>(R.id.cover)!! }

    private val recyclerView by lazy { activity.findViewById<TouchRecyclerView>(R.id.recycler)!! }

    private val blurView by lazy { activity.findViewById<ImageView>(R.id.blur_view)!! }

    private val options by lazy { activity.findViewById<ImageButton>(R.id.options)!! }

    private val bannerParent by lazy { activity.findViewById<FrameLayout>(R.id.layout)!! }

    private val banner by lazy { activity.findViewById<Banner>(R.id.banner)!! }

    private val listBuilderAdapter by lazy { ListBuilderAdapter() }

    fun onInit(savedInstanceState: Bundle?) {
        // The splash config is built before the content view is set and uses a custom layout with
        // a user-defined theme.
        val splashConfig: SplashConfig = SplashConfig
            .getDefaultSplashConfig()
            .setCustomScreen(R.layout.layout_splash)
            .setTheme(SplashConfig.Theme.USER_DEFINED)
        activity.setContentView(R.layout.scaffold)

        // Content starts fully transparent and fades in over 400 ms only once the splash reports
        // it is hidden, so it never shows underneath the splash.
        mainContent.alpha = 0f

        StartAppAd.showSplash(activity, savedInstanceState, splashConfig,
            AdPreferences(), object : SplashHideListener {
                override fun splashHidden() {
                    mainContent.animate().alpha(1f).setDuration(400).start()
                }
            })

        // Scroll fade example at density 2: maxHeight is 720 px, so a scrollHeight of 360 gives
        // ratio 0.5, translationY -252 and alpha 0.5; from 720 px on, ratio stays 1 and alpha
        // stops at 0.4.
        val screenDensity = activity.resources.displayMetrics.density
        val maxHeight = 360f * screenDensity

        val layoutManager = GridLayoutManager(activity, 3)
        layoutManager.spanSizeLookup = SpanLookup()
        recyclerView.apply {
            adapter = listBuilderAdapter
            setLayoutManager(layoutManager)
        }.also {
            it.setTouchView(coverParent)
            it.addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // The offset is kept as a running sum of dy. It is forced to 0 whenever the
                    // list can no longer scroll up, so rounding drift cannot leave the cover
                    // shifted at the top.
                    scrollHeight += dy
                    if (!rv.canScrollVertically(-1)) {
                        scrollHeight = 0
                    }
                    val ratio = (scrollHeight / maxHeight).coerceAtMost(1f)
                    coverParent.translationY = -scrollHeight * 0.7f
                    coverParent.alpha = (1f - ratio).coerceAtLeast(0.4f)
                }
            })
        }

        toBlur(blurView)

        // Picking a page in the full-screen pager returns to the main content and moves the cover
        // strip to the same position.
        pager2.adapter = ScreenAdapter(true) {
            mainContent.visibility = View.VISIBLE
            overContent.visibility = View.INVISIBLE
            coverView.scrollToPosition(it)
        }

        // Picking a cover does the reverse: it shows the overlay and opens the pager at that
        // position.
        coverView.adapter = ScreenAdapter(false) {
            mainContent.visibility = View.INVISIBLE
            overContent.visibility = View.VISIBLE
            pager2.currentItem = it
        }

        // The banner container is shown only after an ad arrives and is removed from layout on
        // failure, so a failed load leaves no empty space.
        banner.bannerListener = object : BannerListener {
            override fun onReceiveAd(view: View?) {
                bannerParent.visibility = View.VISIBLE
            }

            override fun onFailedToReceiveAd(view: View?) {
                bannerParent.visibility = View.GONE
            }

            override fun onImpression(view: View?) {}

            override fun onClick(view: View?) {}

        }

        banner.loadAd()

        options.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                GetXController.openMenu(v, activity)
            }
        })

        coverView.setLoop()
        coverView.setIntervalRatio(0.5f)

        // Evaluated once per onInit; the load callback clears it after the first prompt, so the
        // rate dialog opens at most once per call.
        canShowPopup = GetXController.checkPrefValue(activity)

        // The callback refreshes the grid every time; only a callback with download true, while
        // the flag is still set, records the prompt time and opens the rate dialog.
        GetXController.onInit(activity) { download ->
            listBuilderAdapter.notifyDataSetChanged()
            if (download && canShowPopup) {
                canShowPopup = false
                GetXController.onDoneLoadingAgain(activity)
            }
        }
    }

    /**
     * Back handling: when the pager overlay is visible, it switches back to the main content and
     * returns false so the caller stays in the app; otherwise it returns true.
     */
    fun canExitApp(): Boolean {
        if (overContent.visibility == View.VISIBLE) {
            mainContent.visibility = View.VISIBLE
            overContent.visibility = View.INVISIBLE
            return false
        }
        return true
    }

    /**
     * Reloads the data without the rate prompt check that onInit does.
     */
    fun reload() {
        GetXController.onInit(activity) {
            listBuilderAdapter.notifyDataSetChanged()
        }
    }

    private var scrollHeight = 0

    private var canShowPopup = false

    inner class ListBuilderAdapter: RecyclerView.Adapter<ListTile>() {

        /**
         * Position 0 is always the header, so the header shows even when no items are loaded.
         */
        override fun getItemViewType(position: Int) = if (position == 0) HEADER else TILE

        /**
         * One extra row for the header; with an empty item list the count is 1.
         */
        override fun getItemCount() = GetXController.items.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListTile {
            return when(viewType) {
                HEADER -> {
                    ListHeaderTile(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false), this@Scaffold)
                }
                else -> {
                    ListModelTile(LayoutInflater.from(parent.context).inflate(R.layout.list_tile, parent, false))
                }
            }
        }

        override fun onBindViewHolder(holder: ListTile, position: Int) {
            when(holder) {
                is ListHeaderTile -> {
                    holder.bind()
                }
                is ListModelTile -> {
                    // Shifts by one to skip the header, so adapter position 1 binds items[0].
                    holder.bind(GetXController.items[position - 1])
                }
            }
        }
    }

    /**
     * The url field holds the entry's thumb value and is loaded as the tile image.
     */
    data class TileModel(val name: String, val pac: String, val url: String, val time: Long)

    /**
     * A singleton, so items, PUBLIC_PACKAGE and downloadCount are shared by every Scaffold in the
     * process and last beyond one activity.
     */
    object GetXController {

        var PUBLIC_PACKAGE: String? = ""

        private var PUBLIC_ACTION = ""

        /**
         * A single thread runs submitted init tasks one at a time, in the order they were
         * submitted.
         */
        private val mWorkerThread = Executors.newSingleThreadExecutor()

        internal val mHandler = Handler(Looper.getMainLooper())

        private const val AMILLIS = "AMILLIS"

        private const val RCOUNT = "RCOUNT"

        internal const val RMILLIS = "RMILLIS"

        private const val SMILLIS = "SMILLIS"

        /**
         * Returns true only when a theme was applied (AMILLIS non-zero) later than RMILLIS, RCOUNT
         * is at most 3, and more than one hour has passed since SMILLIS. Example: AMILLIS 5000,
         * RMILLIS 0, RCOUNT 0, SMILLIS 0 gives true; set RCOUNT to 4 and it gives false.
         */
        fun checkPrefValue(context: Context): Boolean {
            val preferences = context.getSharedPreferences("adfsdfdslafd", Context.MODE_PRIVATE)
            val appliedMillis = preferences.getLong(AMILLIS, 0L)
            if (appliedMillis == 0L) return false

            val ratedMillis = preferences.getLong(RMILLIS, 0L)
            if (appliedMillis > ratedMillis) {

                val rateCount = preferences.getInt(RCOUNT, 0)
                if (rateCount > 3) return false

                if (System.currentTimeMillis() - preferences.getLong(SMILLIS, 0L) > 60 * 60 * 1000) {
                    return true
                }
            }
            return false
        }

        /**
         * Work runs on the worker thread with a cache file; onDone gets the download flag from
         * InitTask.
         */
        fun onInit(context: Context, onDone: (download: Boolean) -> Unit) {
            val file = File(context.cacheDir, "local.file")
            mWorkerThread.submit(InitTask(context, file, onDone))
        }

        /**
         * Parses a JSON document into items. Invalid JSON throws from the constructor to the
         * caller; without a themes array it returns false and leaves the current items untouched.
         */
        internal fun handleFile(context: Context, textContent: String): Boolean {
            val json = JSONObject(textContent)
            try {
                // public_key is base64 text split on ":". Only exactly two parts set the action
                // and package; any other shape, or a decode error, keeps the previous values.
                val publicKey = String(Base64.decode(json.optString("public_key", ""), Base64.DEFAULT))
                val parts = publicKey.split(":")
                if (parts.size == 2) {
                    PUBLIC_ACTION = parts[0]
                    PUBLIC_PACKAGE = parts[1]
                }
            } catch (e: Exception){}
            val themes = json.optJSONArray("themes") ?: return false

            val itemlist = mutableListOf<TileModel>()

            val currentPackage = context.packageName
            for (k in 0 until themes.length()) {
                val theme = themes.getJSONObject(k)
                val item = toItem(theme)
                // The entry for this app's own package is left out of the list but supplies
                // downloadCount, which defaults to 500 when dl_count is absent.
                if (item.pac == currentPackage) {
                    downloadCount = theme.optInt("dl_count", 500)
                    continue
                }
                // Packages already installed on the device are left out too.
                if (context.checkPackageInstalled(item.pac)) {
                    continue
                }
                itemlist += item
            }

            // Newest entries first
            itemlist.sortByDescending { it.time }

            // The shared list is replaced only after the new list is complete, so a parse failure
            // above never leaves it half-filled.
            items.clear()
            items.addAll(itemlist)

            return true
        }

        /**
         * Missing keys give empty strings and a time of 0, so such entries sort last.
         */
        private fun toItem(json: JSONObject) : TileModel {
            val name = json.optString("title")
            val pack = json.optString("pack")
            val thumb = json.optString("thumb")
            val time = json.optLong("time")
            return TileModel(name, pack, thumb, time)
        }

        internal val items = mutableListOf<TileModel>()

        /**
         * Opens the store app page for the package; if starting it throws, the web store page is
         * opened instead.
         */
        fun open(activity: Activity, item: String) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$item")))
            } catch (e: Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$item")))
            }
        }

        /**
         * The package name is copied to the clipboard only when the store app starts; the fallback
         * path skips the copy.
         */
        internal fun openLauncherInStore(activity: Activity) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PUBLIC_PACKAGE")))
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("package", activity.packageName)
                )
            } catch (e: Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PUBLIC_PACKAGE")))
            }
        }

        /**
         * The menu has one entry, in group 1 with id 3; MenuClickListener handles its clicks.
         */
        internal fun openMenu(view: View?, activity: Activity) {
            val popup = PopupMenu(activity, view)
            val menu = popup.menu
            menu.add(1, 3, 1, R.string.Menu_Privacy)
            popup.setOnMenuItemClickListener(MenuClickListener(activity))
            popup.show()
        }

        /**
         * Three outcomes: no target package gives an error dialog chosen by connectivity, an
         * installed target is launched, and a missing target gives an install dialog.
         */
        internal fun applyTheme(scaffold: Scaffold) {
            val activity = scaffold.activity

            val preferences = activity.getSharedPreferences("adfsdfdslafd", Context.MODE_PRIVATE)

            // With a connection the dialog only informs; without one it offers ButtonYesListener,
            // which receives the scaffold.
            if (PUBLIC_PACKAGE.isNullOrBlank()) {

                if (activity.hasInternetConnection()) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.Home_Dialog_Error_Title)
                        .setMessage(R.string.Home_Dialog_Error_Message2)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()

                } else {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.Home_Dialog_Error_Title)
                        .setMessage(R.string.Home_Dialog_Error_Message)
                        .setPositiveButton(R.string.Home_Dialog_Error_Button_Yes, ButtonYesListener(scaffold))
                        .setNegativeButton(R.string.Home_Dialog_Error_Button_No, null)
                        .create()
                        .show()

                }

            } else {

                if (activity.checkPackageInstalled(PUBLIC_PACKAGE!!))  {
                    try {
                        // The launch intent uses the parsed action, is limited to the target
                        // package and carries this app's package name as the package extra.
                        activity.startActivity(Intent(PUBLIC_ACTION).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            `package` = PUBLIC_PACKAGE
                            putExtra("package", activity.packageName)
                        })

                        // Records the apply time and resets RCOUNT, which makes checkPrefValue
                        // eligible once the other conditions hold. This runs only if startActivity
                        // did not throw.
                        preferences.edit()
                            .putLong(AMILLIS, System.currentTimeMillis())
                            .putInt(RCOUNT, 0)
                            .apply()

                        // Closes all of this app's activities in the task after handing off.
                        activity.finishAffinity()
                    } catch (e: Exception) {}

                } else {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.Home_Dialog_Error2_Title)
                        .setMessage(R.string.Home_Dialog_Error2_Message)
                        .setPositiveButton(R.string.Home_Dialog_Error2_Button_Yes, ButtonInstallListener(activity))
                        .setNegativeButton(R.string.Home_Dialog_Error2_Button_No, null)
                        .create()
                        .show()
                }
            }
        }

        /**
         * The prompt time is stored before the dialog opens, which starts the one-hour wait in
         * checkPrefValue.
         */
        fun onDoneLoadingAgain(activity: Activity) {

            activity.getSharedPreferences("adfsdfdslafd", Context.MODE_PRIVATE)
                .edit()
                .putLong(SMILLIS, System.currentTimeMillis())
                .apply()

            openRateAlert(activity)
        }

        fun openRateAlert(activity: Activity) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.Home_Dialog_Rate_Title)
                .setMessage(R.string.Home_Dialog_Rate_Message)
                .setPositiveButton(R.string.Home_Dialog_Rate_Button_Yes, RateListener(activity))
                .setNegativeButton(R.string.Home_Dialog_Rate_Button_No, null)
                .create()
                .show()
        }

        /**
         * Shown in the header; it stays 500 until handleFile finds this app's own entry.
         */
        internal var downloadCount = 500

    }

    companion object {

        /**
         * View types for ListBuilderAdapter: the header at position 0 and tiles elsewhere.
         */
        const val TILE = 2
        const val HEADER = 1

        @JvmStatic
        fun formatCount(value: Int): String {
            return if (value >= 1000000) {
                val millions = value / 1000000
                "" + millions + "M+"
            }
            else if (value >= 1_000) {
                val thousands = value / 1_000
                "" + thousands + "k+"
            }
            else {
                "" + value + "+"
            }
        }

        /**
         * Shared base type so one adapter can return both header and item holders.
         */
        open class ListTile(itemView: View) : RecyclerView.ViewHolder(itemView)

        class ListHeaderTile(itemView: View, scaffold: Scaffold): ListTile(itemView) {

            private val tvLike: TextView by lazy { itemView.findViewById<TextView>(R.id.rate) }

            private val tvDL: TextView by lazy { itemView.findViewById<TextView>(R.id.downloads) }

            private val tvShare: TextView by lazy { itemView.findViewById<TextView>(R.id.share) }

            init {

                val displayMetrics = scaffold.activity.resources
                    .displayMetrics

                // Example: heightPixels 1920 at density 3 gives (1920 - 180) * 0.588235, about
                // 1023.5, truncated to 1023 px of spacer height.
                val padding = (displayMetrics.heightPixels - (60 * displayMetrics.density)) * 0.588235f

                val height = padding.toInt()

                itemView.findViewById<View>(R.id.space_padding).apply {
                    layoutParams.height = height
                }

                tvLike.setOnClickListener(LikeListener(scaffold))

                // The share icon is drawn rotated and placed above the text.
                val rotateDrawable = getRotateDrawable(scaffold.activity.resources.getDrawable(R.drawable.share))
                tvShare.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    rotateDrawable,
                    null,
                    null
                )
                tvShare.setOnClickListener(ShareListener(scaffold))

                itemView.findViewById<Button>(R.id.btn)
                    .setOnClickListener(ApplyListener(scaffold))
            }

            fun bind() {
                tvDL.text = formatCount(GetXController.downloadCount)

                // The button label changes only when a target package is known and installed on
                // the device.
                if (!GetXController.PUBLIC_PACKAGE.isNullOrEmpty() && itemView.context.checkPackageInstalled(GetXController.PUBLIC_PACKAGE!!)) {
                    itemView.findViewById<Button>(R.id.btn).setText(R.string.Home_Button_Apply_Label_)
                }
            }

            // Draws the given drawable turned upside down
            private fun getRotateDrawable(d: Drawable): Drawable {
                val drawables = arrayOf(d)
                return object : LayerDrawable(drawables) {
                    override fun draw(canvas: Canvas) {
                        // The rotation pivots on the center of the drawable's bounds so it turns
                        // in place; save and restore keep it from affecting later drawing on the
                        // canvas.
                        canvas.save()
                        canvas.rotate(180f, d.bounds.width() / 2f, d.bounds.height() / 2f)
                        super.draw(canvas)
                        canvas.restore()
                    }
                }
            }

        }

        class ListModelTile(itemView: View): ListTile(itemView) {

            private val image by lazy { itemView.findViewById<ImageView>(R.id.i_image)!! }

            private val text by lazy { itemView.findViewById<TextView>(R.id.t_name)!! }

            /**
             * Six density-independent pixels; at density 3 this is 18 px for the rounded top
             * corners.
             */
            private val radius by lazy {itemView.context.resources.displayMetrics.density * 6}

            fun bind(item: TileModel) {
                text.text = item.name

                Picasso.with(itemView.context)
                    .load(item.url)
                    .transform(RoundHandler(radius.toInt(), 0, RoundHandler.CornerType.TOP))
                    .into(image)

                // The listener is replaced on every bind, so a recycled holder always opens its
                // current item.
                itemView.setOnClickListener(ItemClickListener(item))
            }

        }
    }

}
