/*
 * Renders the placeholder list row shown when there is nothing to list.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class EmptyListItem(
    private val isFiltered: Boolean,
    private val library: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An active filter takes precedence over library mode. Without a filter, the title depends
        // on library.value, while the hint is the same in both modes.
        InlineEmpty(
            if (isFiltered) "Sem resultados" else if (library.value) "A biblioteca está vazia" else "A primeira citação",
            if (isFiltered) {
                "Experimente outras palavras ou filtros."
            } else {
                "Escreva uma passagem ou digitalize uma página para começar."
            },
        )
    }
}
