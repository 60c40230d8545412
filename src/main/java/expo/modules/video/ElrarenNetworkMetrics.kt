/*
 * Collects per-call HTTP timing, server timing and byte counts through an OkHttp EventListener,
 * and keeps the latest snapshot for each URL in a bounded shared map. Each listener instance fills
 * its own mutable map as events arrive. From response headers onward it copies that map into the
 * store under the request URL and the final URL. read returns the most recent copy. warmConnection
 * sends a throttled HEAD request and remembers when it last got a 204.
 */
package expo.modules.video

import android.os.SystemClock
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

internal object ElrarenNetworkMetrics {
  private const val MAX_RECORDS = 128
  private const val WARM_TTL_MS = 30_000L
  /**
   * Insertion order doubles as save order, because save removes a key before putting it back.
   */
  private val records = LinkedHashMap<String, Map<String, Any>>()
  private val warming = AtomicBoolean(false)

  /**
   * This is 0 until a warm-up gets a 204. It is written from the response block and read without a
   * lock.
   */
  @Volatile
  private var warmedAt = 0L

  // Records are keyed by the SHA-256 hex digest of the URL.
  private fun key(url: String): String = MessageDigest.getInstance("SHA-256")
    .digest(url.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

  @Synchronized
  fun read(url: String): Map<String, Any> = records[key(url)] ?: emptyMap()

  // Stores a snapshot and drops the oldest entries beyond the limit.
  @Synchronized
  private fun save(url: String, data: Map<String, Any>) {
    val urlKey = key(url)
    // Removing first moves a re-saved URL to the end. With 128 entries stored, saving a new URL
    // evicts the one saved longest ago.
    records.remove(urlKey)
    // The copy stops later listener updates from changing the stored snapshot.
    records[urlKey] = data.toMap()
    while (records.size > MAX_RECORDS) records.remove(records.keys.first())
  }

  fun warmConnection(): Map<String, Any> {
    // Example: warmed at 10,000 ms and called at 35,000 ms gives 25,000 < 30,000, so the call is
    // skipped. A failure never sets warmedAt, so the next call tries again.
    if (warmedAt > 0 && SystemClock.elapsedRealtime() - warmedAt < WARM_TTL_MS) {
      return mapOf("skipped" to true)
    }
    // A caller that arrives while another warm-up is running also gets skipped.
    if (!warming.compareAndSet(false, true)) return mapOf("skipped" to true)

    val before = SystemClock.elapsedRealtime()
    return try {
      val ok = try {
        // Builds a derived client with a 3-second limit on the whole call. Any exception yields ok
        // = false.
        sharedHttpClient.newBuilder()
          .callTimeout(3, TimeUnit.SECONDS)
          .build()
          .newCall(
            Request.Builder()
              .url("https://media-health.example/media-connection-health")
              .head()
              .build()
          )
          .execute()
          .use { response ->
            if (response.code == 204) warmedAt = SystemClock.elapsedRealtime()
            response.code == 204
          }
      } catch (_: Exception) {
        false
      }
      mapOf("ok" to ok, "durationMs" to (SystemClock.elapsedRealtime() - before))
    } finally {
      // Releases the flag even when an error escapes, so later warm-ups are not blocked.
      warming.set(false)
    }
  }

  fun listener(): EventListener {
    return object : EventListener() {
      /**
       * Captured when the listener is created, so headersMs and callMs count from that moment.
       */
      private val at = now()
      private val metrics = mutableMapOf<String, Any>()
      private var dnsAt = 0L
      private var connectAt = 0L
      private var tlsAt = 0L
      private var bodyAt = 0L
      private var finalUrl: String? = null

      private fun publish(call: Call) {
        save(call.request().url.toString(), metrics)
        // finalUrl is set from the response's request, so after a redirect both URLs point to the
        // same snapshot.
        finalUrl?.let { save(it, metrics) }
      }

      override fun dnsStart(call: Call, domainName: String) {
        dnsAt = now()
      }

      override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // Sums all lookups in the call: 12 ms and then 8 ms gives 20.
        metrics["dnsMs"] = (metrics["dnsMs"] as? Long ?: 0L) + now() - dnsAt
      }

      override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectAt = now()
      }

      override fun secureConnectStart(call: Call) {
        tlsAt = now()
      }

      override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        metrics["tlsMs"] = now() - tlsAt
      }

      override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
      ) {
        metrics["connectMs"] = now() - connectAt
      }

      // A connection acquired without a connect phase was reused from the pool.
      override fun connectionAcquired(call: Call, connection: Connection) {
        // Reads 0 when connectStart has run since the previous acquisition, else 1.
        metrics["connectionReused"] = if (connectAt == 0L) 1 else 0
        // Clearing this makes the next acquisition in this call read as reused unless a new
        // connect starts.
        connectAt = 0L
      }

      override fun responseHeadersEnd(call: Call, response: Response) {
        metrics["headersMs"] = now() - at
        finalUrl = response.request.url.toString()
        val serverTiming = response.header("X-Elraren-Manifest-Timing").orEmpty()
        // Each entry is name;dur=number, separated by commas. "auth;dur=1.5, sign;dur=0.3" gives
        // server_authMs=1.5 and server_signMs=0.3. Unparsable numbers such as "1.2.3" are skipped.
        Regex("(?:^|,\\s*)(auth|resource|raw|parse|sign|queue|origin|coalesced|connector|encode);dur=([0-9.]+)")
          .findAll(serverTiming)
          .forEach { m ->
            m.groupValues[2].toDoubleOrNull()?.takeIf { it.isFinite() }?.let { metrics["server_${m.groupValues[1]}Ms"] = it }
          }
        val ingressServerTiming = response.header("X-Elraren-Ingress-Timing").orEmpty()
        // Unlike the manifest pattern, this one is not anchored, so a match may start anywhere in
        // the header.
        Regex("(entry|pre_connector|loop_p95);dur=([0-9.]+)").findAll(ingressServerTiming).forEach {
          it.groupValues[2].toDoubleOrNull()?.takeIf(Double::isFinite)?.let { duration ->
            metrics["server_${it.groupValues[1]}Ms"] = duration
          }
        }
        val transfer = response.header("X-Elraren-Manifest-Transfer").orEmpty()
        // "raw=1000;wire=300" sets rawBytes to 1000 and wireBytes to 300.
        Regex("(?:raw|wire)=([0-9]+)").findAll(transfer).forEach {
          val key = if (it.value.startsWith("raw=")) "rawBytes" else "wireBytes"
          metrics[key] = it.groupValues[1].toLong()
        }
        // These run after the transfer header, so valid non-negative values override its counts.
        response.header("X-HLS-Original-Bytes")?.toLongOrNull()?.takeIf { it >= 0 }?.let { metrics["rawBytes"] = it }
        response.header("X-HLS-Encoded-Bytes")?.toLongOrNull()?.takeIf { it >= 0 }?.let { metrics["wireBytes"] = it }
        // A suffix in the transfer header wins, then X-HLS-Encoding, then Content-Encoding.
        val encoding = when {
          transfer.endsWith("encoding=gzip") -> "gzip"
          transfer.endsWith("encoding=identity") -> "identity"
          else -> response.header("X-HLS-Encoding") ?: response.header("Content-Encoding") ?: "unknown"
        }
        // The comparison ignores case: 1 for gzip, 0 for identity, -1 for anything else.
        metrics["compressed"] = if (encoding.equals("gzip", true)) 1 else if (encoding.equals("identity", true)) 0 else -1
        publish(call)
      }

      override fun responseBodyStart(call: Call) {
        bodyAt = now()
      }

      override fun responseBodyEnd(call: Call, byteCount: Long) {
        // downloadMs is set only if responseBodyStart has run.
        if (bodyAt > 0) metrics["downloadMs"] = now() - bodyAt
        publish(call)
      }

      override fun callEnd(call: Call) {
        metrics["callMs"] = now() - at
        publish(call)
      }

      override fun callFailed(call: Call, ioe: IOException) {
        // A failed call still publishes, so partial timings remain readable.
        metrics["callMs"] = now() - at
        publish(call)
      }

      private fun now() = SystemClock.elapsedRealtime()
    }
  }
}
