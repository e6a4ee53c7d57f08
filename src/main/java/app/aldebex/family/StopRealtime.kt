package app.aldebex.family

/**
 * リアルタイム停止
 * Stops realtime updates on the backend.
 */
suspend fun stopRealtime(container: AppContainer) {
    // Only stops realtime; synced data is not refreshed or cleared here.
    container.backend.stopRealtime()
}
