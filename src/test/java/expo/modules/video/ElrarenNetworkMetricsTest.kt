package expo.modules.video

import java.io.File
import java.io.IOException
import java.time.Duration
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.MediaStandIn

// Robolectric's clock is paused, so durations read 0: their keys are checked, not their values.
@RunWith(RobolectricTestRunner::class)
class ElrarenNetworkMetricsTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own server. MockWebServer
   * starts itself the first time url is called.
   */
  private val server = MockWebServer()

  @After fun stop() = server.shutdown()

  /**
   * The call runs synchronously and reads the whole body, so the response has ended before read is
   * called. A refused connection throws IOException here.
   */
  private fun get(url: String) = sharedHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

  private fun fetch(path: String, vararg headers: Pair<String, String>): Map<String, Any> {
    // Each header pair is split into name and value and added to a 200 response whose body is
    // "body".
    server.enqueue(MockResponse().setBody("body").apply { headers.forEach { (name, value) -> addHeader(name, value) } })
    val url = server.url(path).toString()
    get(url)
    return ElrarenNetworkMetrics.read(url)
  }

  @Test fun recordsTimingsAndServerHeadersOfACall() {
    val record = fetch(
      "/manifest",
      "X-Elraren-Manifest-Timing" to "auth;dur=1.5, sign;dur=0.2, raw;dur=1.2.3",
      "X-Elraren-Ingress-Timing" to "entry;dur=3, loop_p95;dur=0.5",
      "X-Elraren-Manifest-Transfer" to "raw=1200;wire=400;encoding=gzip"
    )
    // Entries from both timing headers land in one record: auth;dur=1.5 becomes server_authMs 1.5
    // and entry;dur=3 becomes server_entryMs 3.0. The value of raw;dur=1.2.3 is not a number, so
    // no key is made for it.
    assertEquals(1.5, record["server_authMs"])
    assertEquals(0.2, record["server_signMs"])
    assertEquals(null, record["server_rawMs"])
    assertEquals(3.0, record["server_entryMs"])
    assertEquals(0.5, record["server_loop_p95Ms"])
    // The transfer header raw=1200;wire=400;encoding=gzip gives Long byte counts and compressed 1.
    assertEquals(1200L, record["rawBytes"])
    assertEquals(400L, record["wireBytes"])
    assertEquals(1, record["compressed"])
    assertTrue(record.keys.containsAll(listOf("headersMs", "downloadMs", "callMs", "connectionReused")))
  }

  @Test fun byteHeadersOverrideTheTransferOneAndEncodingIsRead() {
    val record = fetch(
      "/override",
      "X-Elraren-Manifest-Transfer" to "raw=1200;wire=400",
      "X-HLS-Original-Bytes" to "5",
      "X-HLS-Encoded-Bytes" to "-1",
      "X-HLS-Encoding" to "GZIP"
    )
    // The X-HLS byte headers take precedence one field at a time. Original 5 replaces raw 1200,
    // but encoded -1 leaves wire at 400 from the transfer header. GZIP in upper case still gives
    // compressed 1.
    assertEquals(5L, record["rawBytes"])
    assertEquals(400L, record["wireBytes"])
    assertEquals(1, record["compressed"])
    // The compressed flag has three values: Identity gives 0 and an unknown encoding such as br
    // gives -1.
    assertEquals(0, fetch("/identity", "X-HLS-Encoding" to "Identity")["compressed"])
    assertEquals(-1, fetch("/other", "X-HLS-Encoding" to "br")["compressed"])
  }

  @Test fun redirectIsReadByBothUrls() {
    server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/redirect-final"))
    server.enqueue(MockResponse().setBody("done"))
    val first = server.url("/redirect-first").toString()
    get(first)
    assertTrue("callMs" in ElrarenNetworkMetrics.read(first))
    // The 302 hop and the final response make up one call, which is expected to be filed under
    // both URLs with equal maps.
    assertEquals(ElrarenNetworkMetrics.read(first), ElrarenNetworkMetrics.read(server.url("/redirect-final").toString()))
  }

  @Test fun failedCallKeepsItsTime() {
    // Starting and then shutting down the server leaves a URL with a real port that refuses
    // connections, so the call throws before any response arrives.
    server.start()
    val url = server.url("/refused").toString()
    server.shutdown()
    assertThrows(IOException::class.java) { get(url) }
    assertTrue("callMs" in ElrarenNetworkMetrics.read(url))
  }

  @Test fun readGivesEmptyForUnknownUrlAndKeepsTheNewest128() {
    assertEquals(emptyMap<String, Any>(), ElrarenNetworkMetrics.read(server.url("/never").toString()))
    // The range 0..128 makes 129 URLs, one more than the 128 kept, so evict-0 is dropped and
    // evict-128 stays.
    val urls = (0..128).map { server.url("/evict-$it").toString() }
    urls.forEach { server.enqueue(MockResponse()); get(it) }
    assertEquals(emptyMap<String, Any>(), ElrarenNetworkMetrics.read(urls.first()))
    assertTrue("callMs" in ElrarenNetworkMetrics.read(urls.last()))
  }

  /**
   * The first call to hostB leaves a pooled connection in the shared client. The redirect then
   * reaches hostB over that connection, so both URLs are expected to read connectionReused 1, even
   * though the first hop opened a fresh connection.
   */
  @Test fun pooledConnectionAfterAFreshConnectReadsReused() {
    val hostB = MockWebServer()
    hostB.enqueue(MockResponse())
    hostB.enqueue(MockResponse())
    get(hostB.url("/pooled-first").toString())
    val target = hostB.url("/pooled-target").toString()
    server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", target))
    val first = server.url("/pooled-redirect").toString()
    get(first)
    // The @After method does not close hostB, so it is closed here.
    hostB.shutdown()
    assertEquals(1, ElrarenNetworkMetrics.read(first)["connectionReused"])
    assertEquals(1, ElrarenNetworkMetrics.read(target)["connectionReused"])
  }

  @Test fun warmUpReportsAndSkips() {
    MediaStandIn(File("stubs/media")).close()
    val down = ElrarenNetworkMetrics.warmConnection()
    assertEquals(false, down["ok"])
    assertTrue("durationMs" in down)
    MediaStandIn(File("stubs/media")).use {
      assertEquals(true, ElrarenNetworkMetrics.warmConnection()["ok"])
      // A second warm-up soon after a successful one is expected to be skipped.
      assertEquals(true, ElrarenNetworkMetrics.warmConnection()["skipped"])
      // Once the Robolectric clock is moved on 30 seconds, the next warm-up is expected to run
      // again rather than skip.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
      assertEquals(true, ElrarenNetworkMetrics.warmConnection()["ok"])
    }
  }

  companion object {
    @BeforeClass @JvmStatic fun trustStandIn() = MediaStandIn.trustCertificate()
  }
}
