package id.biz.devradigital.patra

import PortalStub
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DaruratWatchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    private fun watch() = Robolectric.buildService(DaruratWatchService::class.java).create().startCommand(0, 1)

    private fun awaitPolls(stub: PortalStub, requests: Int) {
        repeat(500) { if (stub.requests.size < requests) Thread.sleep(10) }
        // A moment more, for anything posted after the poll.
        Thread.sleep(200)
    }

    private fun shown(id: Int) = shadowOf(manager).getNotification(id).let {
        val tap = shadowOf(it.contentIntent).savedIntent
        listOf(it.channelId, it.smallIcon.resId, it.extras.getString(Notification.EXTRA_TITLE),
            tap.component?.className, tap.getStringExtra("open_url"))
    }

    @Test
    fun newAlertsArePostedOnceOnTheirChannels() {
        val stub = PortalStub(0)
        try {
            val feed = stub.url("darurat.php")
            for (form in listOf("type=darurat&title=Banjir&url=https://portal.example/a", "type=info&title=Kerja+bakti&url=/b")) {
                val post = URL(feed).openConnection() as HttpURLConnection
                post.doOutput = true
                post.outputStream.use { it.write(form.toByteArray()) }
                assertEquals(200, post.responseCode)
            }
            app.getSharedPreferences("dwarga_darurat", Context.MODE_PRIVATE).edit().putString("feed_url", feed).commit()
            CookieManager.getInstance().setCookie(feed, "sesi=abc")

            val first = watch().startCommand(0, 2)
            awaitPolls(stub, 3)
            assertEquals(3, stub.requests.size)
            assertTrue(stub.requests[2].startsWith("GET /darurat.php | sesi=abc |"))
            val foreground = shadowOf(first.get()).lastForegroundNotification
            assertEquals("watch" to app.getString(R.string.watch_title),
                foreground.channelId to foreground.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("darurat").importance)
            val main = MainActivity::class.java.name
            assertEquals(listOf("darurat", R.drawable.ic_alert, "Banjir", main, "https://portal.example/a"), shown(1))
            assertEquals(listOf("info", R.drawable.ic_stat_notify, "Kerja bakti", main, "/b"), shown(2))
            first.destroy()

            manager.cancelAll()
            val second = watch()
            awaitPolls(stub, 4)
            assertEquals(1, shadowOf(manager).size())
            second.destroy()

            stub.server.stop(0)
            manager.cancelAll()
            val down = watch()
            Thread.sleep(300)
            assertEquals(1, shadowOf(manager).size())
            assertFalse(shadowOf(down.get()).isStoppedBySelf)
            down.destroy()
        } finally {
            stub.server.stop(0)
        }
    }
}
