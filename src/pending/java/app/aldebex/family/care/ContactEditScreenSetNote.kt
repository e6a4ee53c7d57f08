/*
 * Forwards each note string it receives to the view model's setNote.
 */
package app.aldebex.family.care

private class ContactEditScreenSetNote(private val viewModel: ContactEditViewModel) : (String) -> Unit {
    override fun invoke(note: String) {
        viewModel.setNote(note)
    }
}
