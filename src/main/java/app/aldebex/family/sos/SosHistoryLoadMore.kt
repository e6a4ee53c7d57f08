package app.aldebex.family.sos

// Load-more action bound to the history view model.
private class SosHistoryLoadMore(private val viewModel: SosHistoryViewModel) : () -> Unit {
    /**
     * Every invocation calls viewModel.loadMore; this class keeps no state of its own.
     */
    override fun invoke() = viewModel.loadMore()
}
