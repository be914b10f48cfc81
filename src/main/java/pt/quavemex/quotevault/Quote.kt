/*
 * Room entity storing one quote under a source, with its tags kept as newline-separated text.
 */
package pt.quavemex.quotevault

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a source deletes its quotes through the foreign key's cascade.
 */
@Entity(
    tableName = "quotes",
    foreignKeys = [ForeignKey(entity = Source::class, parentColumns = ["id"], childColumns = ["source_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["source_id"])],
)
/**
 * An id of 0 lets Room generate the key on insert, and createdAt defaults to the time the object
 * is built; page and handwrittenNote may be null.
 */
data class Quote(@PrimaryKey(autoGenerate = true) val id: Long = 0, @ColumnInfo(name = "source_id") val sourceId: Long, val text: String, val note: String, val page: Int?, val tags: String, @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(), @ColumnInfo(name = "handwritten_note") val handwrittenNote: String? = null, @ColumnInfo(name = "is_favorite") val isFavorite: Boolean = false) {
    /**
     * Blank lines are dropped, so "a\n\nb" yields [a, b] and "" yields an empty list.
     */
    val tagList: List<String> get() = tags.lines().filter { it.isNotBlank() }
}
