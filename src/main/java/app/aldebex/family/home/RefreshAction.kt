/*
 * Adapts the view model's refresh into a plain () -> Unit callback.
 */
package app.aldebex.family.home

/**
 * [DashboardViewModel.refresh] を呼ぶ更新アクション。
 */
class RefreshAction(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
