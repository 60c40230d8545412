/*
 * Stand-in for the media servers that can't be had here, on MockWebServer. It acts as the JVM's
 * HTTPS proxy, tunnels each CONNECT to itself and then answers for any host:
 * - the media-health endpoint: HEAD /media-connection-health gives 204;
 * - the media origin: the files of a folder, 404 for a missing one, with the transfer and timing
 *   headers computed from the work it did (gzip when the request accepts it).
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.Locale
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class MediaStandIn(private val folder: File) : Dispatcher(), Closeable {
  private val server = MockWebServer()

  init {
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
    server.dispatcher = this
    server.start()
    System.setProperty("https.proxyHost", server.hostName)
    System.setProperty("https.proxyPort", server.port.toString())
  }

  // Read by MockWebServer to end the tunnel after the CONNECT.
  override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

  override fun dispatch(request: RecordedRequest): MockResponse {
    val path = request.requestUrl?.encodedPath.orEmpty()
    if (request.method == "CONNECT") return peek()
    if (request.method == "HEAD" && path == "/media-connection-health") return MockResponse().setResponseCode(204)
    var at = System.nanoTime()
    val file = File(folder, path.removePrefix("/")).takeIf { it.isFile }
    val raw = file?.readBytes() ?: "not found\n".toByteArray()
    val rawMs = millisSince(at)
    at = System.nanoTime()
    val encoding = if (request.getHeader("Accept-Encoding").orEmpty().contains("gzip")) "gzip" else "identity"
    val wire = if (encoding == "gzip") ByteArrayOutputStream().also { GZIPOutputStream(it).use { gzip -> gzip.write(raw) } }.toByteArray() else raw
    return MockResponse().setResponseCode(if (file != null) 200 else 404)
      .setHeader("Content-Encoding", encoding)
      .setHeader("X-Elraren-Manifest-Transfer", "raw=${raw.size};wire=${wire.size};encoding=$encoding")
      .setHeader("X-Elraren-Manifest-Timing", "raw;dur=$rawMs, encode;dur=${millisSince(at)}")
      .setBody(Buffer().write(wire))
  }

  override fun close() = server.shutdown()

  private fun millisSince(start: Long) = String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e6)

  companion object {
    private const val PASSWORD = "stand-in"
    private val certificate = HeldCertificate.Builder()
      .addSubjectAlternativeName("media-health.example")
      .addSubjectAlternativeName("media.example")
      .build()

    // The shared client reads the trust store once, when it is built, so call this before that.
    fun trustCertificate() {
      val store = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
      val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
      keyStore.setCertificateEntry("stand-in", certificate.certificate)
      store.outputStream().use { keyStore.store(it, PASSWORD.toCharArray()) }
      System.setProperty("javax.net.ssl.trustStore", store.path)
      System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }
  }
}
