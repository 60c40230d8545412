package expo.modules.video

import java.io.File
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MediaStandIn

// Does the host app's part: fetches media through the module's client as the player would, prints
// what was recorded, then warms the connection twice. Run by the README's start command.
@RunWith(RobolectricTestRunner::class)
class NetworkMetricsExample {
  @Test fun run() {
    val folder = File(System.getProperty("media") ?: "stubs/media")
    MediaStandIn.trustCertificate()
    MediaStandIn(folder).use {
      // The paths property takes a comma-separated list of paths. Without it, every name in the
      // folder is fetched in sorted order, and a missing folder fails at list().
      val paths = System.getProperty("paths")?.split(",") ?: folder.list()!!.sorted()
      for (path in paths) {
        val url = "https://media.example/$path"
        // Reading all the bytes ends the call before its record is read.
        sharedHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        println("$url ${ElrarenNetworkMetrics.read(url)}")
      }
      println("warmConnection ${ElrarenNetworkMetrics.warmConnection()}")
      println("warmConnection ${ElrarenNetworkMetrics.warmConnection()}")
    }
  }
}
