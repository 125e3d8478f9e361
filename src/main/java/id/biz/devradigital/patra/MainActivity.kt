/*
 * Hosts a single WebView that shows pages from ALLOWED_HOST and its subdomains, and hands other
 * schemes and hosts to external apps. Link clicks and popup windows go through openUrl. Download
 * links, and file links matched by isDirectDownload, go through startDownload, which may park the
 * request until a storage permission result. enqueueDownload then checks the headers on a worker
 * thread, and enqueueNamedDownload gives the file to DownloadManager on the UI thread. Load errors
 * set holdProblem and show the problem panel until a new page starts, Retry is tapped or an intent
 * brings an owned URL. fileCallback and pendingDownload each hold one request between a launch and
 * its result.
 */
package id.biz.devradigital.patra

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var offline: LinearLayout
    private lateinit var problemTitle: TextView
    private lateinit var problemBody: TextView

    /**
     * Answer for the page's file input, held until the chooser returns; an earlier one still
     * unanswered is cancelled with null before it is replaced.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only one download waits for the storage permission result; a second request before that
     * result replaces the first.
     */
    private var pendingDownload: DownloadRequest? = null
    /**
     * Set while the problem panel is shown, so that the about:blank load started by showProblem
     * does not hide the panel again in onPageStarted.
     */
    private var holdProblem = false

    /**
     * The field is cleared before the answer, so a later chooser never reuses this callback;
     * parseResult yields null on cancel, which tells the page no file was picked.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        fileCallback = null
        val data = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        callback?.onReceiveValue(data)
    }

    /**
     * Takes and clears the parked download; a denial shows the failure toast, and a result with
     * nothing parked does nothing.
     */
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingDownload
        pendingDownload = null
        if (granted && pending != null) {
            enqueueDownload(pending)
        } else if (pending != null) {
            toast(R.string.download_failed)
        }
    }

    // Notification permission for the emergency watch; the watch starts
    // whatever the grant result is.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        startDaruratWatch()
        askBatteryOnce()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web)
        refresh = findViewById(R.id.refresh)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        problemTitle = findViewById(R.id.problem_title)
        problemBody = findViewById(R.id.problem_body)
        val retry = findViewById<Button>(R.id.retry)

        // Cookies, third-party ones included, are kept so the session can be read back by
        // getCookie and sent with downloads.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // An https page cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = true
            // With these two settings, window.open and target=_blank links reach onCreateWindow
            // instead of being dropped.
            setSupportMultipleWindows(true)
            // The same full agent string is sent with the header check and with DownloadManager
            // requests.
            userAgentString = userAgentString + " DWARGAApp/1.0"
        }

        // Page scripts reach PrintBridge as window.DwargaApp, the name PRINT_HOOK checks for.
        webView.addJavascriptInterface(PrintBridge(this), "DwargaApp")
        webView.webViewClient = AppWebViewClient()
        webView.webChromeClient = AppChromeClient()
        // The content length is ignored; the URL, agent, disposition and type go to startDownload.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(DownloadRequest(url, userAgent, contentDisposition, mimeType))
        }

        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand))
        refresh.setOnRefreshListener { webView.reload() }
        // Retry loads the start URL rather than the failed one, since a network error has replaced
        // the page with about:blank.
        retry.setOnClickListener {
            holdProblem = false
            offline.visibility = View.GONE
            webView.loadUrl(getString(R.string.start_url))
        }

        // Back walks the WebView history first and finishes the activity only when no history is
        // left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // On recreation the saved history and page come back, and the intent URL is not loaded
        // again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            val requested = intent?.getStringExtra("open_url")
            // A URL from the intent is loaded only when it is http(s) and its host is the allowed
            // host or a subdomain of it. Otherwise the start URL loads.
            if (!requested.isNullOrBlank() && ownedUrl(requested)) {
                webView.loadUrl(requested)
            } else {
                webView.loadUrl(getString(R.string.start_url))
            }
        }

        // Runs on every onCreate, recreation included, so the watch and permission flow are tried
        // each time.
        askDaruratWatch()
    }

    /**
     * Only owned URLs replace the page; any other extra is ignored and the current page stays.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val requested = intent.getStringExtra("open_url")
        if (!requested.isNullOrBlank() && ownedUrl(requested)) {
            holdProblem = false
            offline.visibility = View.GONE
            webView.loadUrl(requested)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView state goes into the bundle before super saves the rest.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Persist cookies before pausing.
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Restart the watch on each resume once notifications are allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            startDaruratWatch()
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed only when the activity is finishing, not when it is destroyed
        // for recreation.
        if (isFinishing) webView.destroy()
        super.onDestroy()
    }

    private inner class AppWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // True keeps the WebView from loading the URL; openUrl returns false only for in-app
            // http(s) pages that are not direct downloads.
            return openUrl(request.url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Loading about:blank after an error keeps the problem screen shown.
            if (holdProblem && url == "about:blank") return
            holdProblem = false
            offline.visibility = View.GONE
            progress.visibility = View.VISIBLE
            // A small starting value shows the bar at once, before onProgressChanged reports.
            progress.progress = 8
        }

        override fun onPageFinished(view: WebView, url: String) {
            refresh.isRefreshing = false
            progress.visibility = View.GONE
            // A new document starts with the browser's own window.print, so the hook is injected
            // after every finished page.
            view.evaluateJavascript(PRINT_HOOK, null)
            // Cookies set by the page are written to storage right away.
            CookieManager.getInstance().flush()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed images, scripts and frames are ignored; only the main document switches to
            // the panel.
            if (!request.isForMainFrame) return
            when (error.errorCode) {
                // File-not-found and unsupported-scheme errors show the missing text, and every
                // other code, such as a failed host lookup or a timeout, shows the offline text;
                // both replace the page with about:blank.
                WebViewClient.ERROR_FILE_NOT_FOUND,
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> showProblem(
                    R.string.missing_title,
                    R.string.missing_body,
                    blank = true
                )
                else -> showProblem(R.string.offline_title, R.string.offline_body, blank = true)
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            if (!request.isForMainFrame) return
            // The server's error page stays loaded under the panel; 503 shows the server text, 404
            // the missing text, and codes like 401 or 403 show no panel.
            when (errorResponse.statusCode) {
                404 -> showProblem(R.string.missing_title, R.string.missing_body, blank = false)
                in 500..599 -> showProblem(R.string.server_title, R.string.server_body, blank = false)
            }
        }
    }

    private inner class AppChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress.progress = newProgress
            // The bar shows only strictly between 0 and 100, so 100 hides it, and so does 0.
            progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            return try {
                // On success the callback is answered later by fileChooser; with no app for the
                // intent the callback is dropped and false is returned.
                fileChooser.launch(fileChooserParams.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                fileCallback = null
                false
            }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            val popup = WebView(this@MainActivity)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
                    // False means an in-app page, which is loaded in the main WebView; openUrl has
                    // already sent external links and downloads elsewhere.
                    if (!openUrl(request.url)) {
                        webView.loadUrl(request.url.toString())
                    }
                    // The popup is done once its first navigation is handed on.
                    webView.post { popupView.destroy() }
                    return true
                }
            }
            // The popup WebView is never added to the layout. Its first navigation is caught:
            // in-app hosts load in the main webView, and other links open externally. Returning
            // true there means the popup itself loads nothing, and it is destroyed after.
            val transport = resultMsg.obj as WebView.WebViewTransport
            // Sending the message gives the popup to the WebView as the new window.
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }

    /**
     * contentDisposition is null for links caught by openUrl, which makes enqueueDownload check
     * the headers.
     */
    private data class DownloadRequest(
        val url: String,
        val userAgent: String,
        val contentDisposition: String?,
        val mimeType: String
    )

    private fun openUrl(uri: Uri): Boolean {
        /**
         * A missing scheme becomes empty, which fails both checks and goes external.
         */
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "https" && scheme != "http") {
            openExternal(uri)
            return true
        }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        /**
         * The leading dot makes a match end on a label boundary, so a host that only ends in the
         * same letters does not count as a subdomain.
         */
        if (host != ALLOWED_HOST && !host.endsWith(".$ALLOWED_HOST")) {
            openExternal(uri)
            return true
        }
        if (isDirectDownload(uri)) {
            // No disposition and a wildcard type, so the real name and type come from the header
            // check.
            startDownload(DownloadRequest(uri.toString(), webView.settings.userAgentString, null, "*/*"))
            return true
        }
        return false
    }

    private fun startDownload(request: DownloadRequest) {
        // blob: and data: URLs exist only inside the page and DownloadManager takes only http(s),
        // so they fail at once.
        if (request.url.startsWith("blob:") || request.url.startsWith("data:")) {
            toast(R.string.download_failed)
            return
        }
        // The notification prompt does not hold back the download; the code goes on without
        // waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // On Android 9 and below, writing to the public Downloads folder needs
        // WRITE_EXTERNAL_STORAGE, so the request is parked until the answer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = request
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        enqueueDownload(request)
    }

    private fun enqueueDownload(request: DownloadRequest) {
        // Inspect the headers with a HEAD request, without storing the body, then let
        // DownloadManager reopen the URL and write the file.
        val cookies = CookieManager.getInstance().getCookie(request.url)
        thread {
            var disposition = request.contentDisposition
            var mimeType = request.mimeType
            // The check runs only when no disposition was given; a given disposition also keeps
            // the given MIME type.
            if (disposition.isNullOrBlank()) {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(request.url).openConnection() as HttpURLConnection
                    // Redirects are followed, so the headers come from the final response.
                    connection.instanceFollowRedirects = true
                    connection.requestMethod = "HEAD"
                    if (!cookies.isNullOrBlank()) connection.setRequestProperty("Cookie", cookies)
                    connection.setRequestProperty("User-Agent", request.userAgent)
                    connection.connect()
                    disposition = connection.getHeaderField("Content-Disposition")
                    // Parameters are stripped, e.g. "application/pdf; charset=binary" becomes
                    // "application/pdf".
                    connection.contentType?.let { mimeType = it.substringBefore(";") }
                } catch (_: Exception) {
                    // Fall back to the request's own name and type.
                } finally {
                    connection?.disconnect()
                }
            }
            // guessFileName builds the name from the disposition if present, otherwise from the
            // URL and MIME type.
            val filename = URLUtil.guessFileName(request.url, disposition, mimeType)
            // The enqueue and its toast run back on the UI thread.
            runOnUiThread { enqueueNamedDownload(request, filename, mimeType) }
        }
    }

    /**
     * Any exception while building or enqueueing the request, such as a rejected destination,
     * shows the failure toast.
     */
    private fun enqueueNamedDownload(request: DownloadRequest, filename: String, mimeType: String) {
        try {
            val download = DownloadManager.Request(Uri.parse(request.url)).apply {
                val cookies = CookieManager.getInstance().getCookie(request.url)
                // Cookies are read again at enqueue time, because DownloadManager fetches the URL
                // itself, without the WebView session.
                if (cookies != null) addRequestHeader("Cookie", cookies)
                addRequestHeader("User-Agent", request.userAgent)
                setTitle(filename)
                // A blank or wildcard type is not passed on.
                if (mimeType.isNotBlank() && mimeType != "*/*") setMimeType(mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved in the public Downloads folder under the guessed name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                setAllowedOverMetered(true)
            }
            getSystemService(DownloadManager::class.java).enqueue(download)
            toast(R.string.download_started)
        } catch (_: Exception) {
            toast(R.string.download_failed)
        }
    }

    private fun isDirectDownload(uri: Uri): Boolean {
        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()
        // /finance_export.php is a download whatever its query; /a/file.php?type=permit is one
        // too; /file.php?type=photo or with no type is not, since null is not in the set. The path
        // is lowercased but the query value is not, so type=Cash gives false.
        if (path.endsWith("finance_export.php")) return true
        if (!path.endsWith("file.php")) return false
        return uri.getQueryParameter("type") in DOWNLOAD_TYPES
    }

    private fun openExternal(uri: Uri) {
        try {
            // With no app to handle the URL, the same failure toast is shown.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.download_failed)
        }
    }

    private fun ownedUrl(url: String): Boolean {
        // The same scheme and host rule as openUrl, applied to an intent string; "ALLOWED_HOST/a"
        // with no scheme fails because the scheme is empty.
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        return (scheme == "https" || scheme == "http") &&
            (host == ALLOWED_HOST || host.endsWith(".$ALLOWED_HOST"))
    }

    private fun askDaruratWatch() {
        // On Android 13 and above without permission, the watch start and the battery prompt move
        // into the notificationPermission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        startDaruratWatch()
        askBatteryOnce()
    }

    private fun askBatteryOnce() {
        // Asked only once.
        val prefs = getSharedPreferences("dwarga_darurat", MODE_PRIVATE)
        // The flag is written before the exemption check, so the prompt is never offered again,
        // even if the app was already exempt or the settings screen failed to open.
        if (prefs.getBoolean("battery_asked", false)) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        val power = getSystemService(PowerManager::class.java)
        if (power.isIgnoringBatteryOptimizations(packageName)) return
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            // The exemption is optional.
        }
    }

    private fun startDaruratWatch() {
        try {
            // ContextCompat uses startForegroundService on Android 8.0 and above and startService
            // below that; any exception is swallowed.
            ContextCompat.startForegroundService(this, Intent(this, DaruratWatchService::class.java))
        } catch (_: Exception) {
            // Starting the watch is best-effort.
        }
    }

    private fun showProblem(title: Int, body: Int, blank: Boolean) {
        // holdProblem is set before about:blank loads, so onPageStarted for that blank page leaves
        // the panel up.
        holdProblem = true
        refresh.isRefreshing = false
        progress.visibility = View.GONE
        problemTitle.setText(title)
        problemBody.setText(body)
        offline.visibility = View.VISIBLE
        if (blank) webView.loadUrl("about:blank")
    }

    private fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Prints the current WebView content through the system print dialog, and does nothing when no
     * PrintManager is available.
     */
    fun cetakHalaman() {
        val manager = getSystemService(PrintManager::class.java) ?: return
        manager.print("DWARGA", webView.createPrintDocumentAdapter("DWARGA"), PrintAttributes.Builder().build())
    }

    companion object {
        /**
         * Hosts are lowercased before they are compared with this value; subdomains match through
         * the dot suffix check.
         */
        private const val ALLOWED_HOST = "portal.example"
        /**
         * Compared exactly, case included, with the type query parameter of file.php links.
         */
        private val DOWNLOAD_TYPES = setOf("payment", "complaint", "permit", "cash")
        // Routes window.print() to the native print bridge.
        private const val PRINT_HOOK = """
            (function(){
              if (!window.DwargaApp) return;
              window.print = function(){ window.DwargaApp.cetak(); };
            })();
        """
    }
}
