/*
 * Wires a Room database around a single `records` table: it supplies the open delegate that
 * creates, drops and checks that table, an invalidation tracker that watches it, and lazy access
 * to its DAO. When a connection opens, Room runs createAllTables for a new file or the pre- and
 * post-migration hooks for an older one, then onValidateSchema compares the live table with the
 * expected layout, and onOpen starts change tracking. The table name appears in createAllTables,
 * dropAllTables, the tracker and clearAllTables, so adding or renaming a table means updating all
 * of them together. The schema is at version 2 and contributes no auto-migrations.
 */
package com.zalvotra.app.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete JddDatabase whose overrides give Room's runtime the schema SQL, the validation rules
 * and the DAO; the suppressions only silence cast and deprecation warnings on the library calls
 * below.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class JddDatabase_Impl : JddDatabase() {
  /**
   * The DAO is built on the first records() call and reused after that; Kotlin's default lazy is
   * synchronized, so two threads racing on the first call still share one instance.
   */
  private val _ticketRecordDao: Lazy<TicketRecordDao> = lazy {
    TicketRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "b9e63fda2ae1014b2d65c673cf60b137", "0bfde528a20a3a0acdc2c20b9d3020cc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only `id`, `sv` and `kind` are NOT NULL, and `id` is a TEXT primary key, so inserting a
        // duplicate id conflicts instead of adding a row. Every name, type and nullability here
        // must match the map built in onValidateSchema exactly. For example, making `mode` NOT
        // NULL here alone would make validation fail on every open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `sv` INTEGER NOT NULL, `kind` TEXT NOT NULL, `mode` TEXT, `date` TEXT, `dep` TEXT, `arr` TEXT, `price` REAL, `km` REAL, `status` TEXT, `note` TEXT, `train` TEXT, `title` TEXT, `from` TEXT, `to` TEXT, `fromCity` TEXT, `toCity` TEXT, `fromCode` TEXT, `toCode` TEXT, `city` TEXT, `district` TEXT, `name` TEXT, `nameEn` TEXT, `seatClass` TEXT, `seat` TEXT, `carriage` TEXT, `gate` TEXT, `ticketNo` TEXT, `idNo` TEXT, `seatPosition` TEXT, `machineNo` TEXT, `note1` TEXT, `marks` TEXT, `model` TEXT, `emu` TEXT, `bureau` TEXT, `owner` TEXT, `tail` TEXT, `actype` TEXT, `acmfr` TEXT, `fleet` TEXT, `punctuality` TEXT, `deviation` REAL, `depPlatform` TEXT, `arrPlatform` TEXT, `ci` INTEGER, `airline` TEXT, `airlineCode` TEXT, `depTime` TEXT, `logoCustom` TEXT, `logoMode` TEXT, `headLayout` TEXT, `venue` TEXT, `cinema` TEXT, `hall` TEXT, `zone` TEXT, `count` INTEGER, `entrance` TEXT, `ticketCode` TEXT, `format` TEXT, `language` TEXT, `serviceFee` REAL, `venueFee` REAL, `saleTime` TEXT, `staffNo` TEXT, `channel` TEXT, `orderNo` TEXT, `tier` TEXT, `ticketFormat` TEXT, `attendee` TEXT, `session` TEXT, `ticketType` TEXT, `entrySlot` TEXT, `entryCode` TEXT, `validity` TEXT, `refundRule` TEXT, `inclusions` TEXT, `poster` TEXT, `ship` TEXT, `via` TEXT, `invoiceNo` TEXT, `faceStyle` TEXT, `faceColor` TEXT, `thumb` TEXT, `adjust` TEXT, `tk` TEXT, `sample` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, `__addedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_date` ON `records` (`date`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_kind` ON `records` (`kind`)")
        // Room's bookkeeping table keeps a single row with id 42 that holds the identity hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b9e63fda2ae1014b2d65c673cf60b137')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only `records` is dropped; room_master_table stays. Room calls this during a destructive
        // rebuild and then calls createAllTables, which replaces the master row.
        connection.execSQL("DROP TABLE IF EXISTS `records`")
      }

      // No seed rows or extra setup are run when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the invalidation tracker on each connection as it opens, so observers of
        // `records` hear about later writes; skipping it would leave observable queries stale.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step touches the schema.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes Room's FTS sync triggers so that a migration altering tables is not blocked by
        // them; this schema declares no FTS tables and passes no shadow tables to the tracker.
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra runs after migrations; onValidateSchema still checks the result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // `sv` and `kind` are the only non-key columns flagged NOT NULL, matching their
        // declarations.
        _columnsRecords.put("sv", TableInfo.Column("sv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("mode", TableInfo.Column("mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("date", TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("dep", TableInfo.Column("dep", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("arr", TableInfo.Column("arr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("km", TableInfo.Column("km", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("train", TableInfo.Column("train", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("from", TableInfo.Column("from", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("to", TableInfo.Column("to", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("fromCity", TableInfo.Column("fromCity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("toCity", TableInfo.Column("toCity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("fromCode", TableInfo.Column("fromCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("toCode", TableInfo.Column("toCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("city", TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("district", TableInfo.Column("district", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("nameEn", TableInfo.Column("nameEn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("seatClass", TableInfo.Column("seatClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("seat", TableInfo.Column("seat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("carriage", TableInfo.Column("carriage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("gate", TableInfo.Column("gate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ticketNo", TableInfo.Column("ticketNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("idNo", TableInfo.Column("idNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("seatPosition", TableInfo.Column("seatPosition", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("machineNo", TableInfo.Column("machineNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("note1", TableInfo.Column("note1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("marks", TableInfo.Column("marks", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("emu", TableInfo.Column("emu", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("bureau", TableInfo.Column("bureau", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("owner", TableInfo.Column("owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("tail", TableInfo.Column("tail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("actype", TableInfo.Column("actype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("acmfr", TableInfo.Column("acmfr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("fleet", TableInfo.Column("fleet", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("punctuality", TableInfo.Column("punctuality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("deviation", TableInfo.Column("deviation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("depPlatform", TableInfo.Column("depPlatform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("arrPlatform", TableInfo.Column("arrPlatform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ci", TableInfo.Column("ci", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("airline", TableInfo.Column("airline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("airlineCode", TableInfo.Column("airlineCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("depTime", TableInfo.Column("depTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("logoCustom", TableInfo.Column("logoCustom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("logoMode", TableInfo.Column("logoMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("headLayout", TableInfo.Column("headLayout", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("venue", TableInfo.Column("venue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("cinema", TableInfo.Column("cinema", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("hall", TableInfo.Column("hall", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("zone", TableInfo.Column("zone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("count", TableInfo.Column("count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("entrance", TableInfo.Column("entrance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ticketCode", TableInfo.Column("ticketCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("format", TableInfo.Column("format", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("serviceFee", TableInfo.Column("serviceFee", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("venueFee", TableInfo.Column("venueFee", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("saleTime", TableInfo.Column("saleTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("staffNo", TableInfo.Column("staffNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("channel", TableInfo.Column("channel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("orderNo", TableInfo.Column("orderNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("tier", TableInfo.Column("tier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ticketFormat", TableInfo.Column("ticketFormat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("attendee", TableInfo.Column("attendee", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("session", TableInfo.Column("session", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ticketType", TableInfo.Column("ticketType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("entrySlot", TableInfo.Column("entrySlot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("entryCode", TableInfo.Column("entryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("validity", TableInfo.Column("validity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("refundRule", TableInfo.Column("refundRule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("inclusions", TableInfo.Column("inclusions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("poster", TableInfo.Column("poster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("ship", TableInfo.Column("ship", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("via", TableInfo.Column("via", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("invoiceNo", TableInfo.Column("invoiceNo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("faceStyle", TableInfo.Column("faceStyle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("faceColor", TableInfo.Column("faceColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("thumb", TableInfo.Column("thumb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("adjust", TableInfo.Column("adjust", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("tk", TableInfo.Column("tk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("sample", TableInfo.Column("sample", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("__addedAt", TableInfo.Column("__addedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The entity declares no foreign keys, so an empty set is expected; a live table that
        // somehow had one would fail the comparison.
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, unique flag, indexed columns and per-column sort order; ASC
        // matches the default order of the CREATE INDEX statements.
        _indicesRecords.add(TableInfo.Index("index_records_date", false, listOf("date"), listOf("ASC")))
        _indicesRecords.add(TableInfo.Index("index_records_kind", false, listOf("kind"), listOf("ASC")))
        // Expected description of the whole table, combining its columns, the empty foreign-key
        // set and both indexes.
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords)
        // Reads the actual columns, foreign keys and indexes of `records` from the open
        // connection.
        val _existingRecords: TableInfo = read(connection, "records")
        // TableInfo equality compares the table name, columns, foreign keys and indices, so any
        // added, missing or retyped column counts as a mismatch.
        if (!_infoRecords.equals(_existingRecords)) {
          // The message prints both descriptions one after the other so the differing column or
          // index can be spotted; it names the TicketRecord entity that the table maps to.
          return RoomOpenDelegate.ValidationResult(false, """
              |records(com.zalvotra.app.data.TicketRecord).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        // A passing result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Room uses this tracker to tell observers when `records` changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only `records` is watched; the empty maps mean there are no FTS shadow tables and no views
    // whose changes must be traced back to it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "records")
  }

  public override fun clearAllTables() {
    // Deletes all rows from `records` but keeps the table and its indexes. The false flag tells
    // Room there are no foreign keys to handle during the clear.
    super.performClear(false, "records")
  }

  /**
   * Lists, per DAO class, the type converter classes that DAO needs, so Room can check that the
   * builder supplied them. The list itself is whatever TicketRecordDao_Impl.requiredConverters
   * holds.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TicketRecordDao::class, TicketRecordDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * No AutoMigrationSpec classes are required, so the builder needs none registered.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are contributed here, so any path from an older version to version 2
   * has to come from how the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazy DAO instance, creating it on the first call.
   */
  public override fun records(): TicketRecordDao = _ticketRecordDao.value
}
