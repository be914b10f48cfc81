/*
 * Renders the daily highlighted quote as a lazy-list item through DailyCard, with a callback that
 * passes the same quote and source to model.edit.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenDailyCardItem(
    private val highlight: Quote,
    private val highlightSource: Source,
    private val model: VaultViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        DailyCard(highlight, highlightSource) {
            model.edit(highlight, highlightSource)
        }
    }
}
