package pt.quavemex.quotevault

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface VaultDao {

    @Query("SELECT * FROM sources ORDER BY title COLLATE NOCASE")
    fun watchSources(): Flow<List<Source>>

    /**
     * Favourites come first, then newest id first within each group.
     */
    @Query(
        "SELECT * FROM quotes ORDER BY " +
            "CASE WHEN is_favorite <> 0 THEN 0 ELSE 1 END, id DESC",
    )
    fun watchQuotes(): Flow<List<Quote>>

    /**
     * Returns null when no source has this key.
     */
    @Query("SELECT id FROM sources WHERE canonical_key = :key LIMIT 1")
    suspend fun sourceId(key: String): Long?

    // IGNORE returns -1 for a duplicate key, which save reads as "reuse the existing source".
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSource(source: Source): Long

    @Update
    suspend fun updateSource(source: Source): Int

    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun deleteSource(id: Long)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertQuote(quote: Quote)

    @Update
    suspend fun updateQuote(quote: Quote): Int

    @Query("DELETE FROM quotes WHERE id = :id")
    suspend fun deleteQuote(id: Long)

    /**
     * The bm25 weights follow search_index's column order, and lower scores mean better matches,
     * so ascending order puts the best matches first. Pass output of searchExpression, because raw
     * text can be invalid MATCH syntax.
     */
    @Query(
        "SELECT quotes.* FROM quotes " +
            "JOIN search_index ON search_index.quote_id = quotes.id " +
            "WHERE search_index MATCH :expression " +
            "ORDER BY bm25(search_index, 10000.0, 3.0, 10.0, 0.5)",
    )
    // search_index is an FTS5 table made by VaultDatabase, not an entity Room could check against.
    @SkipQueryVerification
    suspend fun search(expression: String): List<Quote>

    /**
     * Ordering by id keeps exports stable between runs.
     */
    @Query("SELECT * FROM sources ORDER BY id")
    suspend fun exportSources(): List<Source>

    @Query("SELECT * FROM quotes ORDER BY id")
    suspend fun exportQuotes(): List<Quote>
}
