package pt.quavemex.quotevault

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Source::class, Quote::class],
    version = 2,
    exportSchema = true,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun dao(): VaultDao

    companion object {
        /**
         * Keeps version 1 data. The added column is nullable, so existing rows need no value.
         */
        val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE quotes ADD COLUMN handwritten_note TEXT")
            }
        }

        @Volatile
        private var instance: VaultDatabase? = null

        /**
         * The second null check inside synchronized stops two threads building separate instances.
         * The application context keeps any Activity out of the singleton.
         */
        fun open(context: Context): VaultDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VaultDatabase::class.java,
                    "quotevault.db",
                ).addMigrations(migration1To2).build().also { instance = it }
            }
    }
}
