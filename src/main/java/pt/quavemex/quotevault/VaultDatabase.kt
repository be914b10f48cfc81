/*
 * Builds a shared Room database for sources and quotes on the bundled SQLite driver and adds an
 * FTS5 search index beside the entity tables. The searchSql statements run on two paths: the
 * create callback for a fresh database, and the version 1 to 2 migration for an existing one. Both
 * paths therefore end with the same search_index table and triggers. VaultDao.search queries
 * search_index, so one of these paths must have run before it is called.
 */
package pt.quavemex.quotevault

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

@Database(
    entities = [Source::class, Quote::class],
    version = 2,
    exportSchema = true,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun dao(): VaultDao

    companion object {
        // FTS5 over quotes, kept in step by triggers (cascade deletes fire them too); rowid is the
        // quote id. The last statement indexes the quotes already there.
        private val searchSql = listOf(
            "CREATE VIRTUAL TABLE search_index USING fts5(text, note, tags, quote_id UNINDEXED)",
            "CREATE TRIGGER quotes_ai AFTER INSERT ON quotes BEGIN INSERT INTO search_index(rowid, text, note, tags, quote_id) VALUES (new.id, new.text, new.note, new.tags, new.id); END",
            "CREATE TRIGGER quotes_ad AFTER DELETE ON quotes BEGIN DELETE FROM search_index WHERE rowid = old.id; END",
            "CREATE TRIGGER quotes_au AFTER UPDATE ON quotes BEGIN UPDATE search_index SET text = new.text, note = new.note, tags = new.tags WHERE rowid = new.id; END",
            "INSERT INTO search_index(rowid, text, note, tags, quote_id) SELECT id, text, note, tags, id FROM quotes",
        )

        /**
         * Runs only when Room creates the database file from scratch; an existing version 1
         * database gets the same statements from migration1To2 instead.
         */
        private val searchOnCreate = object : Callback() {
            override fun onCreate(connection: SQLiteConnection) = searchSql.forEach(connection::execSQL)
        }

        val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quotes ADD COLUMN handwritten_note TEXT")
                searchSql.forEach(db::execSQL)
            }

            // The bundled driver (for FTS5) migrates through a connection, not SupportSQLiteDatabase.
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE quotes ADD COLUMN handwritten_note TEXT")
                searchSql.forEach(connection::execSQL)
            }
        }

        /**
         * Volatile so a thread that skips the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: VaultDatabase? = null

        fun open(context: Context): VaultDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads that both passed the first
                // null check build only one database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VaultDatabase::class.java,
                    "quotevault.db",
                ).addMigrations(migration1To2).setDriver(BundledSQLiteDriver()).addCallback(searchOnCreate).build().also { instance = it }
            }
    }
}
