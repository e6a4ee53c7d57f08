package app.aldebex.family.home

import app.aldebex.family.AppContainer
import app.aldebex.network.ApiResult

/**
 * ダッシュボードの全データを同期エンジン経由で引き直す。
 */
suspend fun refreshDashboard(c: AppContainer): ApiResult<*> =
    c.sync.refreshAll()
