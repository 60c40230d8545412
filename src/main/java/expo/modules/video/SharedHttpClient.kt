package expo.modules.video

import okhttp3.OkHttpClient

// The module's one shared client: every call through it gets its own metrics listener.
internal val sharedHttpClient: OkHttpClient = OkHttpClient.Builder()
  .eventListenerFactory { ElrarenNetworkMetrics.listener() }
  .build()
