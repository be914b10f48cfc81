/*
 * Builds the header of the home list: a search field, a scrolling row of author and tag filter
 * chips, and buttons for a new quote and shuffling. Every control writes directly into the view
 * model's query, authorFilter or tagFilter values, or calls its edit and shuffle actions.
 * Displayed values are read from the State objects passed in, not from the model.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeScreenEditorItem(
    private val model: VaultViewModel,
    private val authors: List<String>,
    private val authorState: State<String?>,
    private val tags: List<String>,
    private val tagState: State<String?>,
    private val inputState: State<String>
) {
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LazyItemScope.Content() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The clear button is only offered while there is something to clear
        val trailing: (@Composable () -> Unit)? = if (inputState.value.isBlank()) null else {
            {
                IconButton(onClick = { model.query.value = "" }) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        }
        OutlinedTextField(
            value = inputState.value,
            onValueChange = { model.query.value = it.take(240) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = trailing,
            singleLine = true
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The author chip also appears when the authors list is empty but a filter is set, so
            // an active author filter can still be cleared.
            if (authors.isNotEmpty() || authorState.value != null) {
                item {
                    val author = authorState.value
                    FilterChip(
                        selected = author != null,
                        onClick = { model.authorFilter.value = if (author != null) null else authors.firstOrNull() },
                        label = { Text(author ?: "Author") }
                    )
                }
            }
            // Tag strings serve as lazy keys, so the list must hold no duplicates, because lazy
            // layouts reject repeated keys.
            items(tags, key = { it }) { tag ->
                val selected = tag == tagState.value
                FilterChip(
                    selected = selected,
                    onClick = { model.tagFilter.value = if (selected) null else tag },
                    label = { Text(tag) }
                )
            }
            // Keeps the selected tag visible even when it is not in the current tag list
            val selectedTag = tagState.value
            if (selectedTag != null && selectedTag !in tags) {
                item {
                    FilterChip(
                        selected = true,
                        onClick = { model.tagFilter.value = null },
                        label = { Text(selectedTag) }
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f and so split the row width equally; edit is called with
            // no arguments here, while the daily card passes a quote and source.
            OutlinedButton(onClick = { model.edit() }, modifier = Modifier.weight(1f)) {
                Text("New quote")
            }
            Button(onClick = model::shuffle, modifier = Modifier.weight(1f)) {
                Text("Shuffle")
            }
        }
    }
}
}
