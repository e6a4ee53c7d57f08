/*
 * Declares the app's Room database over ten entity tables and builds it, with the tables reached
 * through cache().
 */
package app.aldebex.family.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** One database file for the whole app. */
@Database(
    entities = [
        SeniorEntity::class,
        HealthEntity::class,
        EventEntity::class,
        LocationFixEntity::class,
        ProposalEntity::class,
        MessageEntity::class,
        ConfigEntity::class,
        SosEntity::class,
        CommandEntity::class,
        ZoneEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class FamilyDatabase : RoomDatabase() {
    abstract fun cache(): CacheDao

    companion object {
        /**
         * Room opens the database file by this name, so changing it opens a fresh, empty database.
         */
        const val NAME = "aldebex-family.db"

        /**
         * Passes the application context so the database keeps no Activity alive. Each call builds
         * a new instance over the same file.
         */
        fun create(context: Context): FamilyDatabase =
            Room.databaseBuilder(context.applicationContext, FamilyDatabase::class.java, NAME)
                // A schema change drops all tables instead of migrating them.
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build()
    }
}
