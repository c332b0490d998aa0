/*
 * Room database file "zalvotra.db" at schema version 2, holding TicketRecord rows reached through
 * records(). get hands every caller one lazily built, process-wide instance. Opening a version-1
 * file runs MIGRATION_1_2 to add the new columns.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [TicketRecord::class], version = 2, exportSchema = false)
abstract class JddDatabase : RoomDatabase() {
    abstract fun records(): TicketRecordDao

    companion object {
        @Volatile private var INSTANCE: JddDatabase? = null

        /**
         * 1 → 2: adds the note1, marks, airlineCode, depTime and poster columns.
         * All ADD COLUMN (non-destructive) so existing records keep their data.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE records ADD COLUMN note1 TEXT")
                db.execSQL("ALTER TABLE records ADD COLUMN marks TEXT")
                db.execSQL("ALTER TABLE records ADD COLUMN airlineCode TEXT")
                db.execSQL("ALTER TABLE records ADD COLUMN depTime TEXT")
                db.execSQL("ALTER TABLE records ADD COLUMN poster TEXT")
            }
        }

        /**
         * Double-checked locking lets later calls skip the lock. The second null check inside
         * synchronized stops two threads that both saw null from building two databases.
         * applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): JddDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, JddDatabase::class.java, "zalvotra.db"
            ).addMigrations(MIGRATION_1_2).build().also { INSTANCE = it }
        }
    }
}
