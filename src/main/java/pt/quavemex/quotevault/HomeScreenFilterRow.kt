/*
 * Draws two chips that switch the model between quote mode and library mode, with a count at the
 * row's end. The chips write model.libraryMode, but their selected state and the count read the
 * library State passed in, so the row changes only when that State changes. Both lists arrive
 * already computed, and nothing here filters them.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeScreenFilterRow(
    private val model: VaultViewModel,
    private val visibleSources: List<Source>,
    private val filtered: List<Quote>,
    private val library: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selected whenever library mode is off. Clicking it while selected just writes false
            // again.
            FilterChip(
                selected = !library.value,
                onClick = {
                    model.libraryMode.value = false
                },
                label = { Text("Citações") },
            )
            FilterChip(
                selected = library.value,
                onClick = {
                    model.libraryMode.value = true
                },
                label = { Text("Biblioteca") },
            )
            // The weighted spacer takes the leftover width, which pushes the count to the end of
            // the row.
            Spacer(modifier = Modifier.weight(1f))
            // Library mode counts works, otherwise the filtered quotes
            val size =
                if (library.value)
                    visibleSources.size
                else
                    filtered.size
            val label =
                if (library.value) {
                    // Uses the singular only for exactly one, so zero gives the plural "0 obras".
                    if (size == 1) "1 obra" else "$size obras"
                } else {
                    if (size == 1) "1 citação" else "$size citações"
                }
            // Centred vertically even though the row aligns its children to the top, so the count
            // sits level with the chips.
            Text(
                text = label,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = moss,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
