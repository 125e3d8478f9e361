package id.biz.devradigital.patra

import android.webkit.JavascriptInterface

/** The page's window.DwargaApp: PRINT_HOOK routes window.print() to cetak(). */
class PrintBridge(private val activity: MainActivity) {

    // Bridge calls come on a WebView thread; printing runs on the UI thread.
    @JavascriptInterface
    fun cetak() {
        activity.runOnUiThread { activity.cetakHalaman() }
    }
}
