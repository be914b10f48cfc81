package pt.quavemex.quotevault

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique canonical_key allows one row per normalised source, so inserting a duplicate is ignored.
 */
@Entity(
    tableName = "sources",
    indices = [Index(value = ["canonical_key"], unique = true)],
)
data class Source(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val author: String,
    val type: String,
    @ColumnInfo(name = "cover_color") val coverColor: Int,
    @ColumnInfo(name = "canonical_key") val key: String,
) {
    /**
     * Throws IllegalArgumentException when type is not a SourceType constant name.
     */
    val typeLabel: String get() = SourceType.valueOf(type).label
}
