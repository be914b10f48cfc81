/*
 * Shows a full-page handwriting editor that keeps its strokes in Compose state and mirrors them to
 * the caller. Strokes start from the decoded encoded text, and every edit goes through apply,
 * which stores the list and passes it to change. Edits can come from drawing on the InkPadView,
 * from undo or from a confirmed clear. The done callback only signals completion and passes no
 * data.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Modo especializado para escrita manual: libertação total da página para traçar. */
@Composable
fun HandwritingScreen(encoded: String?, change: (List<List<InkPoint>>) -> Unit, done: () -> Unit) {
    // The remember has no key, so a later change to encoded does not reset the strokes already on
    // screen.
    var strokes by remember { mutableStateOf(InkNoteCodec.decode(encoded)) }
    var allowFinger by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }

    fun apply(ink: List<List<InkPoint>>) { strokes = ink; change(ink) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            FilterChip(allowFinger, { allowFinger = !allowFinger }, label = { Text("Dedo") })
            Row {
                // Undo removes the last stroke. With three strokes, only the first two stay.
                TextButton(onClick = { apply(strokes.dropLast(1)) }, enabled = strokes.isNotEmpty()) { Text("Desfazer") }
                TextButton(onClick = { clearing = true }, enabled = strokes.isNotEmpty()) { Text("Limpar") }
            }
        }
        // Counts points across all strokes. For example, strokes of 3 and 5 points give 8, and the
        // warning shows once that total reaches MAX_POINTS.
        if (strokes.sumOf { it.size } >= InkNoteCodec.MAX_POINTS) Text("A página está cheia. Pode desfazer um traço ou limpar a anotação.")
        // The factory builds the view once. The update block runs again on each recomposition and
        // pushes the finger setting, the callback and the current strokes.
        AndroidView({ InkPadView(it) }, Modifier.fillMaxWidth().weight(1f)) { view ->
            view.allowFinger = allowFinger
            view.onInkChanged = { apply(it) }
            view.updateStrokes(strokes)
        }
        Button(done, Modifier.fillMaxWidth()) { Text("Concluído") }
    }
    // Only the confirm button empties the strokes. Dismissing or cancelling just closes the
    // dialog.
    if (clearing) AlertDialog(
        onDismissRequest = { clearing = false },
        confirmButton = { TextButton({ apply(emptyList()); clearing = false }) { Text("Limpar") } },
        dismissButton = { TextButton({ clearing = false }) { Text("Cancelar") } },
        title = { Text("Limpar a anotação?") },
    )
}
