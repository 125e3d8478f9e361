package id.biz.devradigital.patra

import PortalStub
import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Pair
import android.view.View
import android.webkit.*
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val start = "https://portal.example/"

    private fun launch(url: String? = null, granted: Boolean = true) = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open_url", url)
    ).also { if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }.setup()

    private fun web(activity: Activity) = activity.findViewById<WebView>(R.id.web)
    private fun loaded(activity: Activity) = shadowOf(web(activity)).lastLoadedUrl
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun awaitDownload(id: Long): DownloadManager.Request {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            downloads.getRequest(id)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no download $id")
    }

    @Test
    fun launchLoadsStartPageAndStartsWatch() {
        val asking = launch(granted = false).get()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(asking).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).clearNextStartedActivities()

        val webView = web(launch().get())
        assertEquals(start, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" DWARGAApp/1.0"))
        assertEquals(DaruratWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        launch()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun windowPrintReachesPrintManager() {
        val webView = web(launch().get())
        shadowOf(webView).webViewClient.onPageFinished(webView, start)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.DwargaApp.cetak()"))
        val bridge = shadowOf(webView).getJavascriptInterface("DwargaApp") as PrintBridge
        thread { bridge.cetak() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { "android.software.print" in it.msg })
    }

    @Test
    fun deepLinksOpenOnlyOwnHosts() {
        assertEquals("https://rt.portal.example/x", loaded(launch("https://rt.portal.example/x").get()))
        assertEquals(start, loaded(launch("https://xportal.example/x").get()))
        assertEquals(start, loaded(launch("ftp://portal.example/x").get()))
        val controller = launch()
        val offline = controller.get().findViewById<View>(R.id.offline)
        offline.visibility = View.VISIBLE
        controller.newIntent(Intent().putExtra("open_url", "https://portal.example/berita"))
        assertEquals(View.GONE, offline.visibility)
        controller.newIntent(Intent().putExtra("open_url", "https://evil.example/"))
        assertEquals("https://portal.example/berita", loaded(controller.get()))
    }

    @Test
    fun linksStayGoOutOrDownload() {
        val webView = web(launch().get())
        shadowOf(app).clearNextStartedActivities()
        fun route(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))

        for (url in listOf("https://rt.portal.example/", start + "file.php", start + "file.php?type=foto")) {
            assertFalse(url, route(url))
        }
        for (url in listOf("https://xportal.example/", "mailto:rt@portal.example")) {
            assertTrue(route(url))
            assertEquals(Intent.ACTION_VIEW to url, shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
        }
        assertTrue(route(start + "finance_export.php"))
        assertTrue(route(start + "file.php?type=cash&id=3"))
        assertNull(shadowOf(app).nextStartedActivity)
        awaitDownload(1)

        shadowOf(app).checkActivities(true)
        assertTrue(route("tel:112"))
        assertEquals(app.getString(R.string.download_failed), toast())
    }

    @Test
    fun downloadAsksHeadersThenEnqueues() {
        val stub = PortalStub(0)
        try {
            val listener = shadowOf(web(launch().get())).downloadListener
            val url = stub.url("file.php?type=permit&id=7")
            CookieManager.getInstance().setCookie(url, "sesi=abc")
            listener.onDownloadStart(url, "UA-uji", null, "application/octet-stream", 0)
            val request = shadowOf(awaitDownload(0))
            assertEquals(listOf("HEAD /file.php?type=permit&id=7 | sesi=abc | UA-uji"), stub.requests)
            assertEquals("permit-7.pdf" to "application/pdf", request.title to request.mimeType)
            assertTrue(request.requestHeaders.containsAll(listOf(Pair("Cookie", "sesi=abc"), Pair("User-Agent", "UA-uji"))))
            assertTrue(request.destination.path!!.endsWith("/Download/permit-7.pdf"))
            assertEquals(app.getString(R.string.download_started), toast())

            listener.onDownloadStart(stub.url("finance_export.php"), "UA-uji", "attachment; filename=kas.csv", "text/csv", 0)
            assertEquals("kas.csv", shadowOf(awaitDownload(1)).title)
            assertEquals(1, stub.requests.size)

            listener.onDownloadStart("blob:$start/1", "UA-uji", null, "text/csv", 0)
            assertEquals(app.getString(R.string.download_failed), toast())
        } finally {
            stub.server.stop(0)
        }
    }

    @Test
    fun problemScreenFollowsMainFrameErrors() {
        val activity = launch().get()
        val webView = web(activity)
        val client = shadowOf(webView).webViewClient
        val offline = activity.findViewById<View>(R.id.offline)
        fun title() = activity.findViewById<TextView>(R.id.problem_title).text
        fun error(code: Int, mainFrame: Boolean = true) = client.onReceivedError(webView, request(start, mainFrame),
            object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription() = "gagal"
            })
        fun http(status: Int) = client.onReceivedHttpError(webView, request(start),
            WebResourceResponse("text/html", "utf-8", status, "status", emptyMap(), null))

        error(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        http(403)
        assertEquals(View.GONE, offline.visibility)
        http(404)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(app.getString(R.string.missing_title), title())
        http(503)
        assertEquals(app.getString(R.string.server_title), title())
        assertEquals(start, loaded(activity))
        client.onPageStarted(webView, start + "lain", null)
        assertEquals(View.GONE, offline.visibility)

        error(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(app.getString(R.string.offline_title), title())
        assertEquals("about:blank", loaded(activity))
        client.onPageStarted(webView, "about:blank", null)
        assertEquals(View.VISIBLE, offline.visibility)
        error(WebViewClient.ERROR_UNSUPPORTED_SCHEME)
        assertEquals(app.getString(R.string.missing_title), title())
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE to start, offline.visibility to loaded(activity))
    }

    @Test
    fun refreshReloadsAndProgressFollowsPage() {
        val activity = launch().get()
        val webView = web(activity)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        shadowOf(webView).webViewClient.onPageStarted(webView, start, null)
        assertEquals(View.VISIBLE to 8, progress.visibility to progress.progress)
        val chrome = shadowOf(webView).webChromeClient
        for ((value, shown) in listOf(100 to View.GONE, 40 to View.VISIBLE, 0 to View.GONE)) {
            chrome.onProgressChanged(webView, value)
            assertEquals(shown, progress.visibility)
        }
        refresh.isRefreshing = true
        shadowOf(webView).webViewClient.onPageFinished(webView, start)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun uploadChooserAnswersThePage() {
        val activity = launch().get()
        val webView = web(activity)
        val chrome = shadowOf(webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Robolectric has no WebView provider; a device's turns a chooser's answer into its Uri.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java))
            { _, _, args -> if (args[0] == Activity.RESULT_OK) arrayOf((args[1] as Intent).data) else null }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { answers.add(it?.toList()) }

        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        val picked = Uri.parse("content://berkas/ktp.jpg")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), answers)

        shadowOf(app).checkActivities(true)
        assertFalse(chrome.onShowFileChooser(webView, callback, params))
    }

    @Test
    fun popupNavigationLoadsInMainViewOrGoesOut() {
        val webView = web(launch().get())
        shadowOf(app).clearNextStartedActivities()
        val transport = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        fun open(url: String) = assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url)))

        open(start + "surat")
        assertEquals(start + "surat", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedActivity)
        open("https://peta.example/")
        assertEquals("https://peta.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launch().get()
        shadowOf(web(activity)).pushEntryToHistory(start)
        shadowOf(web(activity)).pushEntryToHistory(start + "iuran")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1 to false, shadowOf(web(activity)).goBackInvocations to activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityRestoresHistory() {
        val controller = launch()
        shadowOf(web(controller.get())).pushEntryToHistory(start + "iuran")
        controller.recreate()
        assertEquals(start + "iuran", loaded(controller.get()))
    }
}
