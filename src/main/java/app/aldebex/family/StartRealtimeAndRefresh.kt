package app.aldebex.family

/**
 * リアルタイム開始 + 全体リフレッシュ
 * Starts realtime updates on the backend, then refreshes all synced data.
 */
suspend fun startRealtimeAndRefresh(container: AppContainer) {
    // Runs before the refresh; if it throws, refreshAll is never reached.
    container.backend.startRealtime()
    container.sync.refreshAll()
}
