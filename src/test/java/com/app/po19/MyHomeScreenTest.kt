/*
 * Robolectric tests drive the home screen activity end to end. serve runs a local HTTP server that
 * answers /themes.json with a feed built by feed(). start builds the activity and, when a feed is
 * given, polls the main looper until GetXController has items. The tests check the theme list, the
 * cache, store and apply intents, dialogs, preferences, the screenshot pager, touch forwarding,
 * the blur and count formatting. tearDown stops the server and resets GetXController's shared
 * state so it does not carry into the next test.
 */
package com.app.po19

import android.app.Activity
import android.content.*
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.po19.Scaffold.GetXController

import com.app.po19.pager.RecyclerCoverFlow
import com.app.po19.pager.ViewPager2
import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

import weltenor.pink.teddybear.launcher.MyHomeScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyHomeScreenTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The same preferences file that RateListener writes.
     */
    private val preferences get() = app.getSharedPreferences("adfsdfdslafd", Context.MODE_PRIVATE)

    private val store = "market://details?id="
    /**
     * This stays null in tests that do not serve a feed, so the stop in tearDown is skipped.
     */
    private var server: HttpServer? = null
    private lateinit var activity: Activity

    @After
    fun tearDown() {
        server?.stop(0)
        // These fields live in a shared object and would otherwise leak into the next test.
        GetXController.items.clear()
        GetXController.PUBLIC_PACKAGE = ""
    }

    private fun serve(body: String) {
        // Fixed port. Only /themes.json is answered, so thumbnail requests to /t get a 404.
        server = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
            // A length of 0 means a chunked response, which ends when the body stream is closed.
            createContext("/themes.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            start()
        }
    }

    private fun theme(title: String, pack: String, time: Int) =
        JSONObject().put("title", title).put("pack", pack).put("thumb", "http://localhost:8765/t").put("time", time)

    /**
     * public_key is Base64 of "APPLY:" plus the launcher. The four themes include one with this
     * app's package, carrying dl_count 1500, and one for the package that tests install. more
     * appends older themes to make the list longer.
     */
    private fun feed(launcher: String = "", more: Int = 0) = JSONObject()
        .put("public_key", Base64.encodeToString("APPLY:$launcher".toByteArray(), 0))
        .put("themes", JSONArray().put(theme("Old", "com.old", 100)).put(theme("New", "com.new", 200))
            .put(theme("Mine", app.packageName, 300).put("dl_count", 1500)).put(theme("Installed", "com.installed", 400))
            .apply { repeat(more) { put(theme("More", "com.more$it", 50)) } })
        .toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 400 rounds of 25 ms, about ten seconds. Each round first runs posted main-thread work
     * such as onDone.
     */
    private fun until(done: () -> Boolean) {
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    private fun start(feed: String? = null) {
        feed?.let(::serve)
        activity = Robolectric.buildActivity(MyHomeScreen::class.java).setup().get()
        // Without a feed, start does not wait for items.
        until { feed == null || GetXController.items.isNotEmpty() }
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun tile(position: Int) = view<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(position: Int, id: Int) = tile(position).findViewById<TextView>(id).text

    private fun count() = view<RecyclerView>(R.id.recycler).adapter!!.itemCount

    private fun click(id: Int) = tile(0).findViewById<View>(id).performClick()

    /**
     * Each call takes the next recorded Intent off the queue.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun dialogYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun install(pack: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pack })

    @Test
    fun startShowsScaffoldWithoutAds() {
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, view<View>(R.id.main_view).alpha)
        assertEquals(View.INVISIBLE, view<View>(R.id.over_view).visibility)
        assertEquals(View.GONE, view<View>(R.id.layout).visibility)
    }

    @Test
    fun feedListsOtherThemesNewestFirstAndCachesThem() {
        install("com.installed")
        start(feed())
        // After the header at 0, the newest theme comes first. The installed theme and this app's
        // own theme are not listed, and the header shows the own theme's 1500 downloads as 1k+.
        assertEquals(listOf("New", "Old"), (1..2).map { text(it, R.id.t_name) })
        assertEquals("1k+", text(0, R.id.downloads))

        server!!.stop(0)
        GetXController.items.clear()
        // With the server stopped, this start can only fill the list from the cached file: the
        // header plus two themes makes 3.
        start()
        until { count() == 3 }
    }

    @Test
    fun unreadableCacheAndFeedLeaveTheListAsItWas() {
        val cache = File(app.cacheDir, "local.file")
        cache.writeText("not a feed")
        // Neither the cache nor the served "{" parses. The cache still ends up holding "{" and the
        // list keeps only the header.
        serve("{")
        start()
        until { cache.readText() == "{" }
        assertEquals(1, count())
    }

    @Test
    fun tileTapOpensItsStorePage() {
        start(feed())
        tile(2).performClick()
        assertEquals(store + "com.new", started().dataString)
    }

    @Test
    fun applyStartsTheInstalledLauncher() {
        install("com.launcher")
        start(feed("com.launcher"))
        // Because the launcher is installed, the button shows the Apply label.
        assertEquals(app.getString(R.string.Home_Button_Apply_Label_), text(0, R.id.btn))
        click(R.id.btn)
        val intent = started()
        // The intent carries the APPLY action, targets the launcher package and names this app in
        // its package extra.
        assertEquals(listOf("APPLY", "com.launcher", app.packageName), listOf(intent.action, intent.`package`, intent.getStringExtra("package")))
        assertTrue(preferences.getLong("AMILLIS", 0) > 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyOffersTheMissingLauncher() {
        // The launcher is not installed, so confirming opens its store page and copies this app's
        // package to the clipboard.
        start(feed("com.launcher"))
        click(R.id.btn)
        dialogYes()
        assertEquals(store + "com.launcher", started().dataString)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(app.packageName, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun applyWithNoLauncherKnownRetriesOfflineOrShowsTheError() {
        start()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the Apply tap offers a retry, and confirming it reloads and
        // fetches the feed served just before.
        connectivity.setActiveNetworkInfo(null)
        click(R.id.btn)
        serve(feed())
        dialogYes()
        until { GetXController.items.isNotEmpty() }

        // Online again, but the feed names no launcher after "APPLY:", so the error dialog
        // appears.
        connectivity.setActiveNetworkInfo(online)
        click(R.id.btn)
        assertEquals(app.getString(R.string.Home_Dialog_Error_Message2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun rateOpensThisAppsStorePage() {
        start()
        click(R.id.rate)
        assertEquals(store + app.packageName, started().dataString)
    }

    @Test
    fun shareSendsThisAppsStoreLink() {
        start()
        click(R.id.share)
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))
    }

    @Test
    fun privacyMenuOpensThePolicy() {
        start()
        view<View>(R.id.options).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(3, 0)
        assertEquals(app.getString(R.string.privacy_url), started().dataString)
    }

    @Test
    fun ratePopupAfterDownloadRecordsTheRating() {
        // A stored apply time lets checkPrefValue ask, so a downloaded feed brings up the rating
        // dialog.
        preferences.edit().putLong("AMILLIS", 1).apply()
        start(feed())
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        dialogYes()
        assertEquals(store + app.packageName, started().dataString)
        assertTrue(preferences.getLong("RMILLIS", 0) > 1)
    }

    @Test
    fun checkPrefValueAsksOnlyAfterAnApplyAndNotTooOften() {
        val now = System.currentTimeMillis()
        // commit writes synchronously, so each check sees its edit. Edits pile up across the five
        // calls.
        fun ask(edit: SharedPreferences.Editor.() -> Unit) = preferences.edit().apply(edit).commit() && GetXController.checkPrefValue(app)
        // The five checks in order: nothing stored, then an apply time stored, then a prompt just
        // shown, then RCOUNT set to 4, then a rating recorded. Only the second asks.
        assertEquals(listOf(false, true, false, false, false), listOf(
            ask {}, ask { putLong("AMILLIS", now) }, ask { putLong("SMILLIS", now) },
            ask { putLong("SMILLIS", 0).putInt("RCOUNT", 4) }, ask { putInt("RCOUNT", 0).putLong("RMILLIS", now) }))
    }

    @Test
    fun screenshotTapOpensThePagerAndBackReturns() {
        start()
        val cover = view<RecyclerCoverFlow>(R.id.cover)
        // Children are added farthest first, so with looping the centre item 0 is added last,
        // after positions 3 and 1.
        assertEquals(listOf(3, 1, 0), (0..2).map { cover.getChildAdapterPosition(cover.getChildAt(it)) })
        cover.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.over_view).visibility)
        // Back while the pager is open returns to the main view instead of finishing.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, view<View>(R.id.main_view).visibility)
        assertFalse(activity.isFinishing)

        cover.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        (view<ViewPager2>(R.id.pager).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(View.INVISIBLE, view<View>(R.id.over_view).visibility)
        assertEquals(1, cover.getChildAdapterPosition(cover.getChildAt(2)))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun headerSpaceTapsReachTheCoverAndScrollingMovesIt() {
        // Nine extra themes make the list long enough to scroll 100 pixels.
        start(feed(more = 9))
        val cover = view<RecyclerCoverFlow>(R.id.cover)
        val second = cover.findViewHolderForAdapterPosition(1)!!.itemView
        val recycler = view<RecyclerView>(R.id.recycler)
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The events are sent to the list, not the cover. TouchRecyclerView forwards them
            // because they start on the header's padding over the second cover item.
            recycler.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, second.left + second.width * 0.75f, cover.top + cover.height / 2f, 0))
        }
        idle()
        assertEquals(1, view<ViewPager2>(R.id.pager).currentItem)

        recycler.scrollBy(0, 100)
        // Scrolling the list by 100 moves the cover's parent up by 70 and fades it.
        assertEquals(-70f, view<View>(R.id.cover_parent).translationY)
        assertTrue(view<View>(R.id.cover_parent).alpha < 1f)
    }

    @Test
    fun blurViewShowsTheFirstScreenshotBlurred() {
        start()
        val bitmap = (view<ImageView>(R.id.blur_view).drawable as BitmapDrawable).bitmap
        // The centre pixel must match one exact colour and the right edge's red must fall within a
        // range, which checks both the scaling and the clamped edge blur.
        assertEquals(Color.rgb(136, 14, 79), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        assertTrue(Color.red(bitmap.getPixel(bitmap.width - 1, bitmap.height / 2)) in 137..247)
    }

    @Test
    fun formatCountRoundsDownToUnits() {
        // Counts are rounded down to whole units, with a plus sign added; values below 1000 are
        // shown as they are.
        assertEquals(listOf("2M+", "1k+", "500+"), listOf(2500000, 1500, 500).map(Scaffold::formatCount))
    }
}
