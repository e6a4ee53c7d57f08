package app.aldebex.family.home

/**
 * クイックアクションを ViewModel に転送する小さな handler。
 * `QuickAction` を受け、ViewModel 側が分岐する。
 */
class QuickActionHandler(private val viewModel: DashboardViewModel) : (QuickAction) -> Unit {
    /**
     * Every action is forwarded unchanged, and this class keeps no state.
     */
    override fun invoke(action: QuickAction) {
        viewModel.onAction(action)
    }
}
