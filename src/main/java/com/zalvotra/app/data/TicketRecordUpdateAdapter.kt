/*
 * Writes one TicketRecord back to the `records` table as a single SQL UPDATE keyed by its id.
 * Room's EntityDeleteOrUpdateAdapter prepares the statement from createQuery and then calls bind
 * with the entity to fill in the values. The query has 91 positional placeholders: 90 in the SET
 * list and one in the WHERE clause. bind fills them strictly in the order the columns appear in
 * the query, so the SQL text and the bind indices must stay in step.
 */
package com.zalvotra.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Silences the listed compiler warnings for this class, so any of those warnings raised here won't
 * show up in the build.
 */
@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
/**
 * Stateless adapter for TicketRecord. It keeps no fields between calls, so one instance can bind
 * any number of entities in turn.
 */
internal class TicketRecordUpdateAdapter : EntityDeleteOrUpdateAdapter<TicketRecord>() {
  /**
   * Every mapped column is overwritten, including `id` itself, and the row is found through the
   * final `WHERE id = ?` placeholder. Backticks quote each name so that columns like `from` and
   * `to` parse as identifiers. Adding, removing or reordering a column here means shifting every
   * later bind index by the same amount, or values will land in the wrong columns.
   */
  protected override fun createQuery(): String =
      "UPDATE `records` SET `id` = ?,`sv` = ?,`kind` = ?,`mode` = ?,`date` = ?,`dep` = ?,`arr` = ?,`price` = ?,`km` = ?,`status` = ?,`note` = ?,`train` = ?,`title` = ?,`from` = ?,`to` = ?,`fromCity` = ?,`toCity` = ?,`fromCode` = ?,`toCode` = ?,`city` = ?,`district` = ?,`name` = ?,`nameEn` = ?,`seatClass` = ?,`seat` = ?,`carriage` = ?,`gate` = ?,`ticketNo` = ?,`idNo` = ?,`seatPosition` = ?,`machineNo` = ?,`note1` = ?,`marks` = ?,`model` = ?,`emu` = ?,`bureau` = ?,`owner` = ?,`tail` = ?,`actype` = ?,`acmfr` = ?,`fleet` = ?,`punctuality` = ?,`deviation` = ?,`depPlatform` = ?,`arrPlatform` = ?,`ci` = ?,`airline` = ?,`airlineCode` = ?,`depTime` = ?,`logoCustom` = ?,`logoMode` = ?,`headLayout` = ?,`venue` = ?,`cinema` = ?,`hall` = ?,`zone` = ?,`count` = ?,`entrance` = ?,`ticketCode` = ?,`format` = ?,`language` = ?,`serviceFee` = ?,`venueFee` = ?,`saleTime` = ?,`staffNo` = ?,`channel` = ?,`orderNo` = ?,`tier` = ?,`ticketFormat` = ?,`attendee` = ?,`session` = ?,`ticketType` = ?,`entrySlot` = ?,`entryCode` = ?,`validity` = ?,`refundRule` = ?,`inclusions` = ?,`poster` = ?,`ship` = ?,`via` = ?,`invoiceNo` = ?,`faceStyle` = ?,`faceColor` = ?,`thumb` = ?,`adjust` = ?,`tk` = ?,`sample` = ?,`createdAt` = ?,`updatedAt` = ?,`__addedAt` = ? WHERE `id` = ?"

  /**
   * SQLite parameter indices are 1-based, so index n fills the n-th `?` in the query. Indices 1 to
   * 90 follow the SET list in order, and 91 fills the WHERE key.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TicketRecord) {
    // The id is non-null and goes in twice, here at 1 and again at 91. The SET therefore writes
    // back the same key it matched on, and the primary key never changes through this update.
    statement.bindText(1, entity.id)
    // SQLiteStatement binds integers only as Long, so the Int `sv` is widened. This is lossless
    // for every Int value.
    statement.bindLong(2, entity.sv.toLong())
    // `kind` is non-nullable on the entity, so it skips the null check that the optional fields
    // below use.
    statement.bindText(3, entity.kind)
    // Each optional field is read into a local once, and that single value is checked and then
    // bound. A null binds SQL NULL, which clears the stored column rather than leaving the old
    // value in place.
    val _tmpMode: String? = entity.mode
    if (_tmpMode == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpMode)
    }
    val _tmpDate: String? = entity.date
    if (_tmpDate == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpDate)
    }
    val _tmpDep: String? = entity.dep
    if (_tmpDep == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDep)
    }
    val _tmpArr: String? = entity.arr
    if (_tmpArr == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpArr)
    }
    // Numeric optionals use bindDouble instead of bindText. A null price still becomes NULL, not
    // 0.0, so "no price" and "zero price" stay distinct in the table.
    val _tmpPrice: Double? = entity.price
    if (_tmpPrice == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpPrice)
    }
    // `km` follows the same Double rule as price, at index 9, which is its position in the SET
    // list.
    val _tmpKm: Double? = entity.km
    if (_tmpKm == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpKm)
    }
    val _tmpStatus: String? = entity.status
    if (_tmpStatus == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpStatus)
    }
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpNote)
    }
    val _tmpTrain: String? = entity.train
    if (_tmpTrain == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpTrain)
    }
    val _tmpTitle: String? = entity.title
    if (_tmpTitle == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTitle)
    }
    // Index 14 matches `from` as the 14th SET column. Its backticks in the query are what keep
    // this SQL keyword usable as a column name.
    val _tmpFrom: String? = entity.from
    if (_tmpFrom == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpFrom)
    }
    // `to` is also an SQL keyword and is bound at 15, the column right after `from`.
    val _tmpTo: String? = entity.to
    if (_tmpTo == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpTo)
    }
    val _tmpFromCity: String? = entity.fromCity
    if (_tmpFromCity == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpFromCity)
    }
    val _tmpToCity: String? = entity.toCity
    if (_tmpToCity == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpToCity)
    }
    val _tmpFromCode: String? = entity.fromCode
    if (_tmpFromCode == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpFromCode)
    }
    val _tmpToCode: String? = entity.toCode
    if (_tmpToCode == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpToCode)
    }
    val _tmpCity: String? = entity.city
    if (_tmpCity == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpCity)
    }
    val _tmpDistrict: String? = entity.district
    if (_tmpDistrict == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpDistrict)
    }
    val _tmpName: String? = entity.name
    if (_tmpName == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpName)
    }
    val _tmpNameEn: String? = entity.nameEn
    if (_tmpNameEn == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpNameEn)
    }
    val _tmpSeatClass: String? = entity.seatClass
    if (_tmpSeatClass == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpSeatClass)
    }
    val _tmpSeat: String? = entity.seat
    if (_tmpSeat == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpSeat)
    }
    val _tmpCarriage: String? = entity.carriage
    if (_tmpCarriage == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpCarriage)
    }
    val _tmpGate: String? = entity.gate
    if (_tmpGate == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, _tmpGate)
    }
    // From here to index 31, the ticket-detail strings (ticket number, id number, seat position,
    // machine number) all follow the same text-or-NULL rule.
    val _tmpTicketNo: String? = entity.ticketNo
    if (_tmpTicketNo == null) {
      statement.bindNull(28)
    } else {
      statement.bindText(28, _tmpTicketNo)
    }
    val _tmpIdNo: String? = entity.idNo
    if (_tmpIdNo == null) {
      statement.bindNull(29)
    } else {
      statement.bindText(29, _tmpIdNo)
    }
    val _tmpSeatPosition: String? = entity.seatPosition
    if (_tmpSeatPosition == null) {
      statement.bindNull(30)
    } else {
      statement.bindText(30, _tmpSeatPosition)
    }
    val _tmpMachineNo: String? = entity.machineNo
    if (_tmpMachineNo == null) {
      statement.bindNull(31)
    } else {
      statement.bindText(31, _tmpMachineNo)
    }
    val _tmpNote1: String? = entity.note1
    if (_tmpNote1 == null) {
      statement.bindNull(32)
    } else {
      statement.bindText(32, _tmpNote1)
    }
    val _tmpMarks: String? = entity.marks
    if (_tmpMarks == null) {
      statement.bindNull(33)
    } else {
      statement.bindText(33, _tmpMarks)
    }
    val _tmpModel: String? = entity.model
    if (_tmpModel == null) {
      statement.bindNull(34)
    } else {
      statement.bindText(34, _tmpModel)
    }
    val _tmpEmu: String? = entity.emu
    if (_tmpEmu == null) {
      statement.bindNull(35)
    } else {
      statement.bindText(35, _tmpEmu)
    }
    val _tmpBureau: String? = entity.bureau
    if (_tmpBureau == null) {
      statement.bindNull(36)
    } else {
      statement.bindText(36, _tmpBureau)
    }
    val _tmpOwner: String? = entity.owner
    if (_tmpOwner == null) {
      statement.bindNull(37)
    } else {
      statement.bindText(37, _tmpOwner)
    }
    val _tmpTail: String? = entity.tail
    if (_tmpTail == null) {
      statement.bindNull(38)
    } else {
      statement.bindText(38, _tmpTail)
    }
    val _tmpActype: String? = entity.actype
    if (_tmpActype == null) {
      statement.bindNull(39)
    } else {
      statement.bindText(39, _tmpActype)
    }
    val _tmpAcmfr: String? = entity.acmfr
    if (_tmpAcmfr == null) {
      statement.bindNull(40)
    } else {
      statement.bindText(40, _tmpAcmfr)
    }
    val _tmpFleet: String? = entity.fleet
    if (_tmpFleet == null) {
      statement.bindNull(41)
    } else {
      statement.bindText(41, _tmpFleet)
    }
    val _tmpPunctuality: String? = entity.punctuality
    if (_tmpPunctuality == null) {
      statement.bindNull(42)
    } else {
      statement.bindText(42, _tmpPunctuality)
    }
    // `deviation` is the only Double among this run of text columns, so a change to its type must
    // also change this bind call.
    val _tmpDeviation: Double? = entity.deviation
    if (_tmpDeviation == null) {
      statement.bindNull(43)
    } else {
      statement.bindDouble(43, _tmpDeviation)
    }
    val _tmpDepPlatform: String? = entity.depPlatform
    if (_tmpDepPlatform == null) {
      statement.bindNull(44)
    } else {
      statement.bindText(44, _tmpDepPlatform)
    }
    val _tmpArrPlatform: String? = entity.arrPlatform
    if (_tmpArrPlatform == null) {
      statement.bindNull(45)
    } else {
      statement.bindText(45, _tmpArrPlatform)
    }
    // `ci` is an optional Int. A present value is widened to Long the same way as `sv`, and a
    // missing one becomes NULL.
    val _tmpCi: Int? = entity.ci
    if (_tmpCi == null) {
      statement.bindNull(46)
    } else {
      statement.bindLong(46, _tmpCi.toLong())
    }
    val _tmpAirline: String? = entity.airline
    if (_tmpAirline == null) {
      statement.bindNull(47)
    } else {
      statement.bindText(47, _tmpAirline)
    }
    val _tmpAirlineCode: String? = entity.airlineCode
    if (_tmpAirlineCode == null) {
      statement.bindNull(48)
    } else {
      statement.bindText(48, _tmpAirlineCode)
    }
    val _tmpDepTime: String? = entity.depTime
    if (_tmpDepTime == null) {
      statement.bindNull(49)
    } else {
      statement.bindText(49, _tmpDepTime)
    }
    val _tmpLogoCustom: String? = entity.logoCustom
    if (_tmpLogoCustom == null) {
      statement.bindNull(50)
    } else {
      statement.bindText(50, _tmpLogoCustom)
    }
    // Worked index check: `logoMode` is the 51st entry in the SET list, so it binds at 51. The
    // neighbours `logoCustom` and `headLayout` sit at 50 and 52.
    val _tmpLogoMode: String? = entity.logoMode
    if (_tmpLogoMode == null) {
      statement.bindNull(51)
    } else {
      statement.bindText(51, _tmpLogoMode)
    }
    val _tmpHeadLayout: String? = entity.headLayout
    if (_tmpHeadLayout == null) {
      statement.bindNull(52)
    } else {
      statement.bindText(52, _tmpHeadLayout)
    }
    val _tmpVenue: String? = entity.venue
    if (_tmpVenue == null) {
      statement.bindNull(53)
    } else {
      statement.bindText(53, _tmpVenue)
    }
    val _tmpCinema: String? = entity.cinema
    if (_tmpCinema == null) {
      statement.bindNull(54)
    } else {
      statement.bindText(54, _tmpCinema)
    }
    val _tmpHall: String? = entity.hall
    if (_tmpHall == null) {
      statement.bindNull(55)
    } else {
      statement.bindText(55, _tmpHall)
    }
    val _tmpZone: String? = entity.zone
    if (_tmpZone == null) {
      statement.bindNull(56)
    } else {
      statement.bindText(56, _tmpZone)
    }
    // `count` is a nullable Int, widened like `ci`. A stored 0 and a NULL remain different values.
    val _tmpCount: Int? = entity.count
    if (_tmpCount == null) {
      statement.bindNull(57)
    } else {
      statement.bindLong(57, _tmpCount.toLong())
    }
    val _tmpEntrance: String? = entity.entrance
    if (_tmpEntrance == null) {
      statement.bindNull(58)
    } else {
      statement.bindText(58, _tmpEntrance)
    }
    val _tmpTicketCode: String? = entity.ticketCode
    if (_tmpTicketCode == null) {
      statement.bindNull(59)
    } else {
      statement.bindText(59, _tmpTicketCode)
    }
    val _tmpFormat: String? = entity.format
    if (_tmpFormat == null) {
      statement.bindNull(60)
    } else {
      statement.bindText(60, _tmpFormat)
    }
    val _tmpLanguage: String? = entity.language
    if (_tmpLanguage == null) {
      statement.bindNull(61)
    } else {
      statement.bindText(61, _tmpLanguage)
    }
    // The two fee columns, 62 and 63, use bindDouble like price. Each is checked for null on its
    // own, so one fee can be present while the other is NULL.
    val _tmpServiceFee: Double? = entity.serviceFee
    if (_tmpServiceFee == null) {
      statement.bindNull(62)
    } else {
      statement.bindDouble(62, _tmpServiceFee)
    }
    val _tmpVenueFee: Double? = entity.venueFee
    if (_tmpVenueFee == null) {
      statement.bindNull(63)
    } else {
      statement.bindDouble(63, _tmpVenueFee)
    }
    val _tmpSaleTime: String? = entity.saleTime
    if (_tmpSaleTime == null) {
      statement.bindNull(64)
    } else {
      statement.bindText(64, _tmpSaleTime)
    }
    val _tmpStaffNo: String? = entity.staffNo
    if (_tmpStaffNo == null) {
      statement.bindNull(65)
    } else {
      statement.bindText(65, _tmpStaffNo)
    }
    val _tmpChannel: String? = entity.channel
    if (_tmpChannel == null) {
      statement.bindNull(66)
    } else {
      statement.bindText(66, _tmpChannel)
    }
    val _tmpOrderNo: String? = entity.orderNo
    if (_tmpOrderNo == null) {
      statement.bindNull(67)
    } else {
      statement.bindText(67, _tmpOrderNo)
    }
    val _tmpTier: String? = entity.tier
    if (_tmpTier == null) {
      statement.bindNull(68)
    } else {
      statement.bindText(68, _tmpTier)
    }
    // Indices 68 to 77 are a run of plain optional strings. Only their positions matter here, so
    // inserting a column in the middle of this run renumbers every bind after it.
    val _tmpTicketFormat: String? = entity.ticketFormat
    if (_tmpTicketFormat == null) {
      statement.bindNull(69)
    } else {
      statement.bindText(69, _tmpTicketFormat)
    }
    val _tmpAttendee: String? = entity.attendee
    if (_tmpAttendee == null) {
      statement.bindNull(70)
    } else {
      statement.bindText(70, _tmpAttendee)
    }
    val _tmpSession: String? = entity.session
    if (_tmpSession == null) {
      statement.bindNull(71)
    } else {
      statement.bindText(71, _tmpSession)
    }
    val _tmpTicketType: String? = entity.ticketType
    if (_tmpTicketType == null) {
      statement.bindNull(72)
    } else {
      statement.bindText(72, _tmpTicketType)
    }
    val _tmpEntrySlot: String? = entity.entrySlot
    if (_tmpEntrySlot == null) {
      statement.bindNull(73)
    } else {
      statement.bindText(73, _tmpEntrySlot)
    }
    val _tmpEntryCode: String? = entity.entryCode
    if (_tmpEntryCode == null) {
      statement.bindNull(74)
    } else {
      statement.bindText(74, _tmpEntryCode)
    }
    val _tmpValidity: String? = entity.validity
    if (_tmpValidity == null) {
      statement.bindNull(75)
    } else {
      statement.bindText(75, _tmpValidity)
    }
    val _tmpRefundRule: String? = entity.refundRule
    if (_tmpRefundRule == null) {
      statement.bindNull(76)
    } else {
      statement.bindText(76, _tmpRefundRule)
    }
    val _tmpInclusions: String? = entity.inclusions
    if (_tmpInclusions == null) {
      statement.bindNull(77)
    } else {
      statement.bindText(77, _tmpInclusions)
    }
    val _tmpPoster: String? = entity.poster
    if (_tmpPoster == null) {
      statement.bindNull(78)
    } else {
      statement.bindText(78, _tmpPoster)
    }
    val _tmpShip: String? = entity.ship
    if (_tmpShip == null) {
      statement.bindNull(79)
    } else {
      statement.bindText(79, _tmpShip)
    }
    // `via` sits at 80, between `ship` at 79 and `invoiceNo` at 81, matching the order in the
    // query.
    val _tmpVia: String? = entity.via
    if (_tmpVia == null) {
      statement.bindNull(80)
    } else {
      statement.bindText(80, _tmpVia)
    }
    val _tmpInvoiceNo: String? = entity.invoiceNo
    if (_tmpInvoiceNo == null) {
      statement.bindNull(81)
    } else {
      statement.bindText(81, _tmpInvoiceNo)
    }
    val _tmpFaceStyle: String? = entity.faceStyle
    if (_tmpFaceStyle == null) {
      statement.bindNull(82)
    } else {
      statement.bindText(82, _tmpFaceStyle)
    }
    val _tmpFaceColor: String? = entity.faceColor
    if (_tmpFaceColor == null) {
      statement.bindNull(83)
    } else {
      statement.bindText(83, _tmpFaceColor)
    }
    val _tmpThumb: String? = entity.thumb
    if (_tmpThumb == null) {
      statement.bindNull(84)
    } else {
      statement.bindText(84, _tmpThumb)
    }
    val _tmpAdjust: String? = entity.adjust
    if (_tmpAdjust == null) {
      statement.bindNull(85)
    } else {
      statement.bindText(85, _tmpAdjust)
    }
    // `tk` at 86 is the last text column. The four binds after it store integers.
    val _tmpTk: String? = entity.tk
    if (_tmpTk == null) {
      statement.bindNull(86)
    } else {
      statement.bindText(86, _tmpTk)
    }
    // SQLite has no boolean type, so the nullable Boolean `sample` becomes three states: true
    // stores 1, false stores 0, and null stays NULL. Mapping null to 0 would merge "unset" with
    // "false".
    val _tmp: Int? = entity.sample?.let { if (it) 1 else 0 }
    if (_tmp == null) {
      statement.bindNull(87)
    } else {
      statement.bindLong(87, _tmp.toLong())
    }
    // Timestamps are already Long, so they bind without widening. A null `createdAt` writes NULL
    // over whatever value was stored before.
    val _tmpCreatedAt: Long? = entity.createdAt
    if (_tmpCreatedAt == null) {
      statement.bindNull(88)
    } else {
      statement.bindLong(88, _tmpCreatedAt)
    }
    val _tmpUpdatedAt: Long? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(89)
    } else {
      statement.bindLong(89, _tmpUpdatedAt)
    }
    // The entity property `addedAt` maps to the column `__addedAt` in the query. A rename must
    // change both the property and the quoted column name.
    val _tmpAddedAt: Long? = entity.addedAt
    if (_tmpAddedAt == null) {
      statement.bindNull(90)
    } else {
      statement.bindLong(90, _tmpAddedAt)
    }
    // This fills the WHERE placeholder. An entity whose id matches no row makes the UPDATE change
    // zero rows and raises no error from SQLite.
    statement.bindText(91, entity.id)
  }
}
