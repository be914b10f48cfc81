/*
 * Renders the rows of an overflow menu and clears the caller's shared expanded flag on each click.
 * The Edit, Delete and Lock rows appear only when their callbacks are non-null. Both export rows
 * always appear and pass a format to the same export callback.
 */
package pt.quavemex.quotevault

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Items of the vault overflow menu; each item closes the menu before running its action.
 */
internal class VaultMenuDropdownContent(
    private val edit: (() -> Unit)?,
    private val export: (ExportFormat) -> Unit,
    private val delete: (() -> Unit)?,
    private val lock: (() -> Unit)?,
    private val expanded: MutableState<Boolean>,
) {
    /**
     * This is a member extension on ColumnScope, so it can only be called where both this instance
     * and a ColumnScope receiver are in scope, such as inside a dropdown's column content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        if (edit != null) {
            DropdownMenuItem(
                text = { Text("Edit") },
                onClick = {
                    expanded.value = false
                    edit()
                },
            )
        }
        DropdownMenuItem(
            text = { Text("Export Markdown") },
            onClick = {
                expanded.value = false
                export(ExportFormat.MARKDOWN)
            },
        )
        DropdownMenuItem(
            text = { Text("Export JSON") },
            onClick = {
                expanded.value = false
                export(ExportFormat.JSON)
            },
        )
        // Row order is fixed as Edit, Markdown, JSON, Delete, Lock. A null callback drops only its
        // own row.
        if (delete != null) {
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = {
                    expanded.value = false
                    delete()
                },
            )
        }
        if (lock != null) {
            DropdownMenuItem(
                text = { Text("Lock") },
                onClick = {
                    expanded.value = false
                    lock()
                },
            )
        }
    }
}
