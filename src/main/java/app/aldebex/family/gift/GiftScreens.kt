/*
 * Runs a five-step wizard that gathers a setup pack for a senior's phone, then shows and shares
 * the resulting card. The wizard reads its state from GiftViewModel and draws one section per
 * GiftStep. Continue calls vm.next(), back calls vm.back() and leaves the screen only when that
 * returns false, and created packs reach onCreated through the model's events. Problems appear as
 * banners only after showProblems is set. The card screen shows the code and a QR made by
 * qrBitmap. On share it redraws the same content with giftCardImage into a PNG in the cache
 * directory and sends it through a FileProvider URI.
 */
package app.aldebex.family.gift

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import java.io.File
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.care.ChoiceChips
import app.aldebex.family.care.TimePickerDialog
import app.aldebex.family.core.Formats
import app.aldebex.family.core.GiftCodes
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.FamilyTextField
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.SectionHeader
import app.aldebex.model.AddressForm
import app.aldebex.model.SetupTemplate
import app.aldebex.model.TimeOfDay
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * An exhaustive when, so a new GiftStep needs a title here before it compiles.
 */
private fun stepTitle(step: GiftStep) = when (step) {
    GiftStep.ADDRESS -> R.string.gift_step_address
    GiftStep.CONTACTS -> R.string.gift_step_contacts
    GiftStep.EMERGENCY -> R.string.gift_step_emergency
    GiftStep.EXTRAS -> R.string.gift_step_extras
    GiftStep.REVIEW -> R.string.gift_step_review
}

/**
 * Gives each GiftProblem its message, shown in the WAIT banners below.
 */
private fun problemText(p: GiftProblem) = when (p) {
    GiftProblem.ADDRESS_MISSING -> R.string.gift_problem_address
    GiftProblem.ADDRESS_TOO_LONG -> R.string.gift_problem_address_long
    GiftProblem.RELATION_MISSING -> R.string.gift_problem_relation
    GiftProblem.TOO_FEW_CONTACTS -> R.string.gift_problem_few
    GiftProblem.TOO_MANY_CONTACTS -> R.string.gift_problem_many
    GiftProblem.CONTACT_INCOMPLETE -> R.string.gift_problem_contact
    GiftProblem.EMERGENCY_MISSING -> R.string.gift_problem_emergency
}

/**
 * Template labels for the chips and the review line.
 */
private fun templateName(t: SetupTemplate) = when (t) {
    SetupTemplate.LOW_VISION -> R.string.template_low_vision
    SetupTemplate.SHAKY_HANDS -> R.string.template_shaky_hands
    SetupTemplate.NEWCOMER -> R.string.template_newcomer
    SetupTemplate.SIMPLEST -> R.string.template_simplest
    SetupTemplate.STANDARD -> R.string.template_standard
}

/**
 * The longer description, shown under the chips for the selected template.
 */
private fun templateBody(t: SetupTemplate) = when (t) {
    SetupTemplate.LOW_VISION -> R.string.template_low_vision_body
    SetupTemplate.SHAKY_HANDS -> R.string.template_shaky_hands_body
    SetupTemplate.NEWCOMER -> R.string.template_newcomer_body
    SetupTemplate.SIMPLEST -> R.string.template_simplest_body
    SetupTemplate.STANDARD -> R.string.template_standard_body
}

/**
 * Builds a setup pack for a senior whose phone is not set up yet, step by step; [onCreated] gets
 * the pack's code, expiry, the address form and the QR payload.
 */
@Composable
fun GiftWizardScreen(onBack: () -> Unit, onCreated: (String, Long, String, String) -> Unit) {
    val c = LocalAppContainer.current
    // No key is given, so the model is stored under the default key for its class.
    val vm: GiftViewModel = viewModel(factory = viewModelFactory { initializer { GiftViewModel(c.gifts, createSavedStateHandle()) } })
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so collection starts once per model and restarts only if the model changes. The
    // collector is given onCreated.
    LaunchedEffect(vm) { vm.events.collect(GiftCreatedCollector(onCreated)) }
    // Used by both the top bar and the bottom back button. When vm.back() returns false, onBack
    // leaves the screen; otherwise the model has changed step.
    val back = { if (!vm.back()) onBack() }
    val d = state.draft
    Scaffold(
        topBar = { FamilyTopBar(stringResource(stepTitle(state.step)), subtitle = stringResource(R.string.add_gift_title), onBack = back) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // On the ADDRESS step the bottom back button is hidden, and only the top bar's
                // back remains.
                if (state.step != GiftStep.ADDRESS) SecondaryButton(stringResource(R.string.action_back), back)
                // Every step's tap goes to vm.next(). Only the label changes, to create on REVIEW.
                PrimaryButton(
                    stringResource(if (state.step == GiftStep.REVIEW) R.string.gift_create else R.string.action_continue),
                    { vm.next() }, Modifier.weight(1f), loading = state.loading,
                )
            }
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (state.step) {
                GiftStep.ADDRESS -> AddressStep(d, vm)
                GiftStep.CONTACTS -> ContactsStep(d, vm)
                GiftStep.EMERGENCY -> {
                    SectionHeader(stringResource(R.string.gift_emergency_title))
                    Text(stringResource(R.string.gift_emergency_body))
                    // The emergency contact is picked from the contacts added in the earlier step
                    // and matched by id.
                    ChoiceChips(d.contacts, { it.id == d.emergencyId }, { it.name }, { vm.onEmergency(it.id) })
                    Text(stringResource(R.string.gift_emergency_note), style = MaterialTheme.typography.bodySmall)
                }
                GiftStep.EXTRAS -> ExtrasStep(d, vm)
                GiftStep.REVIEW -> {
                    SectionHeader(stringResource(R.string.gift_review_title))
                    // If emergencyId matches no contact, the review shows an empty emergency
                    // value.
                    val emergency = d.contacts.firstOrNull { it.id == d.emergencyId }?.name.orEmpty()
                    listOf(
                        R.string.gift_review_address to d.addressAs,
                        R.string.gift_review_relation to d.relation,
                        R.string.gift_review_contacts to d.contacts.joinToString("، ") { it.name },
                        R.string.gift_review_emergency to emergency,
                        R.string.gift_review_template to (d.template?.let { stringResource(templateName(it)) } ?: stringResource(R.string.gift_review_none)),
                        R.string.gift_review_meds to (d.meds.joinToString("، ") { "${it.name} ${Formats.clockOf(it.time)}" }.ifEmpty { stringResource(R.string.gift_review_none) }),
                    ).forEach { (label, value) -> Text("${stringResource(label)}: $value") }
                    Text(stringResource(R.string.gift_review_consent), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Problems stay hidden until showProblems is set. Any error is shown independently as
            // a DANGER banner.
            if (state.showProblems) state.problems.forEach { NoticeBanner(stringResource(problemText(it)), Tone.WAIT) }
            state.error?.let { NoticeBanner(it.asString(), Tone.DANGER) }
        }
    }
}

@Composable
private fun ColumnScope.AddressStep(d: GiftDraft, vm: GiftViewModel) {
    SectionHeader(stringResource(R.string.gift_address_title))
    FamilyTextField(
        d.addressAs, vm::onAddress, Modifier.fillMaxWidth(),
        label = stringResource(R.string.gift_address_label), placeholder = stringResource(R.string.gift_address_label_example),
    )
    SectionHeader(stringResource(R.string.gift_form_title))
    // AddressForm.TO gets one label, and every other entry gets the other label.
    ChoiceChips(AddressForm.entries, { it == d.form }, { stringResource(if (it == AddressForm.TO) R.string.gift_form_to else R.string.gift_form_shoma) }, vm::onForm)
    FamilyTextField(d.relation, vm::onRelation, Modifier.fillMaxWidth(), label = stringResource(R.string.gift_review_relation))
}

@Composable
private fun ColumnScope.ContactsStep(d: GiftDraft, vm: GiftViewModel) {
    SectionHeader(stringResource(R.string.gift_contacts_title))
    Text(stringResource(R.string.gift_contacts_body))
    d.contacts.forEach { contact ->
        FamilyCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A contact saved with a blank name shows the unnamed label instead.
                    Text(contact.name.ifBlank { stringResource(R.string.gift_contact_unnamed) }, style = MaterialTheme.typography.titleSmall)
                    // Blank parts are dropped before joining. A contact with no relation shows
                    // only the formatted phone.
                    Text(listOf(contact.relation, Formats.phone(contact.phone)).filter { it.isNotBlank() }.joinToString(" · "))
                }
                IconButton(onClick = { vm.removeContact(contact.id) }) { Icon(AldebexIcons.close, stringResource(R.string.gift_contact_remove)) }
            }
        }
    }
    // The entry fields are saveable, so typing survives recreation until the contact is added.
    var name by rememberSaveable { mutableStateOf("") }
    var relation by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    FamilyTextField(name, { name = it }, Modifier.fillMaxWidth(), label = stringResource(R.string.contact_name))
    FamilyTextField(relation, { relation = it }, Modifier.fillMaxWidth(), label = stringResource(R.string.contact_relation))
    FamilyTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = stringResource(R.string.contact_phone))
    // Enabled only with a non-blank name and phone; relation is optional. The fields are cleared
    // right after addContact, whatever the model does with the entry.
    SecondaryButton(stringResource(R.string.gift_add_manual), {
        vm.addContact(name, relation, phone)
        name = ""; relation = ""; phone = ""
    }, enabled = name.isNotBlank() && phone.isNotBlank())
}

@Composable
private fun ColumnScope.ExtrasStep(d: GiftDraft, vm: GiftViewModel) {
    SectionHeader(stringResource(R.string.gift_extras_title))
    Text(stringResource(R.string.gift_extras_body))
    // Tapping the selected template passes null and clears it. Tapping another one selects it.
    ChoiceChips(SetupTemplate.entries, { it == d.template }, { stringResource(templateName(it)) }, { vm.onTemplate(it.takeIf { t -> t != d.template }) })
    d.template?.let { Text(stringResource(templateBody(it)), style = MaterialTheme.typography.bodySmall) }
    SectionHeader(stringResource(R.string.gift_meds_title))
    d.meds.forEach { med ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${med.name} · ${Formats.clockOf(med.time)}", Modifier.weight(1f))
            IconButton(onClick = { vm.removeMed(med.id) }) { Icon(AldebexIcons.close, stringResource(R.string.gift_contact_remove)) }
        }
    }
    var name by rememberSaveable { mutableStateOf("") }
    // Starts at 08:00. It is held with remember, so unlike name and picking it is not restored
    // after recreation.
    var time by remember { mutableStateOf(TimeOfDay(8, 0)) }
    var picking by rememberSaveable { mutableStateOf(false) }
    FamilyTextField(name, { name = it }, Modifier.fillMaxWidth(), label = stringResource(R.string.gift_med_name))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryButton("${stringResource(R.string.gift_med_time)} ${Formats.clockOf(time)}", { picking = true })
        // Only the name is cleared after adding, so the next med starts with the same time.
        SecondaryButton(stringResource(R.string.gift_med_add), { vm.addMed(name, time); name = "" }, enabled = name.isNotBlank())
    }
    // A picked time replaces the current one and closes the dialog.
    if (picking) TimePickerDialog(time, { picking = false }) { time = it; picking = false }
}

/** [payload] as a QR code of [size] pixels a side, dark on white. */
internal fun qrBitmap(payload: String, size: Int): Bitmap {
    // Asks for a size-by-size matrix, so the module grid is scaled up to the requested pixel size.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
    // The array is row-major: index i is column i % size and row i / size. With size 3, i = 5 is x
    // 2 and y 1. Set modules become opaque black and the rest opaque white.
    val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * The gift card as a [GiftCardLayout.WIDTH]-pixel image to share: the title, the sub-line, the
 * code, the QR, the steps and the expiry, placed by [GiftCardLayout].
 */
internal fun giftCardImage(title: String, sub: String, code: String, qr: Bitmap, steps: String, expires: String): Bitmap {
    // The card is always this wide. Its height comes from the measured text below.
    val width = GiftCardLayout.WIDTH
    val ink = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.BLACK }
    // Text wraps at width - 200 and is centered. Together with the 100-pixel shift in draw, every
    // block keeps a 100-pixel margin on each side. Each block copies ink with its own size and
    // weight.
    fun block(text: String, size: Float, bold: Boolean = false) =
        StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(ink).apply { textSize = size; isFakeBoldText = bold }, width - 200)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
    val titleBlock = block(title, 64f, bold = true)
    val subBlock = block(sub, 40f)
    val stepsBlock = block(steps, 36f)
    val expiresBlock = block(expires, 34f)
    // The four measured block heights go to GiftCardLayout.of, which returns the positions used
    // below, so longer text makes a taller image.
    val at = GiftCardLayout.of(titleBlock.height, subBlock.height, stepsBlock.height, expiresBlock.height)
    val image = Bitmap.createBitmap(width, at.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(image)
    canvas.drawColor(0xFFF3EFE6.toInt())
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.WHITE }
    // The white card is inset 60 pixels from each side and runs from CARD_TOP to the computed
    // cardBottom.
    canvas.drawRoundRect(RectF(60f, GiftCardLayout.CARD_TOP, width - 60f, at.cardBottom), 48f, 48f, fill)
    // save and restore undo each translation, so block offsets do not build up.
    fun draw(text: StaticLayout, top: Float) { canvas.save(); canvas.translate(100f, top); text.draw(canvas); canvas.restore() }
    draw(titleBlock, at.titleTop)
    draw(subBlock, at.subTop)
    // The same Paint is recolored for the code box, which is inset 160 pixels on each side.
    fill.color = 0xFFE3F0EF.toInt()
    canvas.drawRoundRect(RectF(160f, at.codeTop, width - 160f, at.codeBottom), 32f, 32f, fill)
    val codeInk = TextPaint(ink).apply { textSize = 96f; isFakeBoldText = true; textAlign = Paint.Align.CENTER }
    // Align.CENTER centers the text on width / 2. The y value is a baseline, so 34 pixels below
    // the box's midline lowers the 96-pixel code toward the vertical middle.
    canvas.drawText(code, width / 2f, (at.codeTop + at.codeBottom) / 2f + 34f, codeInk)
    // Centered horizontally, assuming the bitmap is GiftCardLayout.QR wide, as qrBitmap makes it
    // on the card screen.
    canvas.drawBitmap(qr, (width - GiftCardLayout.QR) / 2f, at.qrTop, null)
    draw(stepsBlock, at.stepsTop)
    draw(expiresBlock, at.expiresTop)
    return image
}

/** The created setup pack: its code and QR for the senior's phone, and sharing them. */
@Composable
fun GiftCardScreen(code: String, expiresAt: Long, addressAs: String, qrPayload: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // The QR is rebuilt only when the payload changes. The Android bitmap is kept for the shared
    // image, and its ImageBitmap wrapper is used on screen.
    val qrCode = remember(qrPayload) { qrBitmap(qrPayload, GiftCardLayout.QR) }
    val qr = remember(qrCode) { qrCode.asImageBitmap() }
    val title = stringResource(R.string.gift_card_title)
    val sub = "${stringResource(R.string.gift_hello)} $addressAs · ${stringResource(R.string.gift_card_sub)}"
    val steps = stringResource(R.string.gift_card_steps)
    val expires = "${stringResource(R.string.gift_card_expires)} ${Formats.fullDate(expiresAt)}"
    // The shared text carries the display form of the code and the raw payload on the next line.
    val shareText = "${stringResource(R.string.gift_share_text)} ${GiftCodes.display(code)}\n$qrPayload"
    val chooser = stringResource(R.string.gift_share_chooser)
    Scaffold(topBar = { FamilyTopBar(stringResource(R.string.gift_card_bar), subtitle = addressAs, onBack = onDone) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(sub)
            Text(GiftCodes.display(code), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Black)
            Image(qr, stringResource(R.string.gift_card_qr_desc), Modifier.size(220.dp))
            Text(steps, style = MaterialTheme.typography.bodyMedium)
            Text(expires, style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.gift_card_privacy), style = MaterialTheme.typography.bodySmall)
            PrimaryButton(stringResource(R.string.gift_share), {
                // The card goes as an image beside its text, from the cache through the file provider.
                val file = File(context.cacheDir, "gift-card.png")
                // PNG is lossless, so the quality of 100 has no effect. use closes the stream
                // after writing.
                file.outputStream().use { giftCardImage(title, sub, GiftCodes.display(code), qrCode, steps, expires).compress(Bitmap.CompressFormat.PNG, 100, it) }
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority covers the cache file.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI.
                val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, shareText).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The chooser lets the user pick the target app each time.
                context.startActivity(Intent.createChooser(send, chooser))
            }, Modifier.fillMaxWidth())
            SecondaryButton(stringResource(R.string.action_done), onDone, Modifier.fillMaxWidth())
        }
    }
}
