package com.zalvotra.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TicketRecordDao_Impl public constructor(
  __db: RoomDatabase,
) : TicketRecordDao {
  private val __db: RoomDatabase

  private val __deleteAdapterOfTicketRecord: EntityDeleteOrUpdateAdapter<TicketRecord>

  private val __upsertAdapterOfTicketRecord: EntityUpsertAdapter<TicketRecord>
  init {
    this.__db = __db
    this.__deleteAdapterOfTicketRecord = object : EntityDeleteOrUpdateAdapter<TicketRecord>() {
      protected override fun createQuery(): String = "DELETE FROM `records` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TicketRecord) {
        statement.bindText(1, entity.id)
      }
    }
    this.__upsertAdapterOfTicketRecord = EntityUpsertAdapter<TicketRecord>(object :
        EntityInsertAdapter<TicketRecord>() {
      protected override fun createQuery(): String = "INSERT INTO `records` (`id`,`sv`,`kind`,`mode`,`date`,`dep`,`arr`,`price`,`km`,`status`,`note`,`train`,`title`,`from`,`to`,`fromCity`,`toCity`,`fromCode`,`toCode`,`city`,`district`,`name`,`nameEn`,`seatClass`,`seat`,`carriage`,`gate`,`ticketNo`,`idNo`,`seatPosition`,`machineNo`,`note1`,`marks`,`model`,`emu`,`bureau`,`owner`,`tail`,`actype`,`acmfr`,`fleet`,`punctuality`,`deviation`,`depPlatform`,`arrPlatform`,`ci`,`airline`,`airlineCode`,`depTime`,`logoCustom`,`logoMode`,`headLayout`,`venue`,`cinema`,`hall`,`zone`,`count`,`entrance`,`ticketCode`,`format`,`language`,`serviceFee`,`venueFee`,`saleTime`,`staffNo`,`channel`,`orderNo`,`tier`,`ticketFormat`,`attendee`,`session`,`ticketType`,`entrySlot`,`entryCode`,`validity`,`refundRule`,`inclusions`,`poster`,`ship`,`via`,`invoiceNo`,`faceStyle`,`faceColor`,`thumb`,`adjust`,`tk`,`sample`,`createdAt`,`updatedAt`,`__addedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TicketRecord) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.sv.toLong())
        statement.bindText(3, entity.kind)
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
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpPrice)
        }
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
        val _tmpFrom: String? = entity.from
        if (_tmpFrom == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFrom)
        }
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
        val _tmpTk: String? = entity.tk
        if (_tmpTk == null) {
          statement.bindNull(86)
        } else {
          statement.bindText(86, _tmpTk)
        }
        val _tmpSample: Boolean? = entity.sample
        val _tmp: Int?
        if (_tmpSample == null) {
          _tmp = null
        } else {
          _tmp = if (_tmpSample) 1 else 0
        }
        if (_tmp == null) {
          statement.bindNull(87)
        } else {
          statement.bindLong(87, _tmp.toLong())
        }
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
        val _tmpAddedAt: Long? = entity.addedAt
        if (_tmpAddedAt == null) {
          statement.bindNull(90)
        } else {
          statement.bindLong(90, _tmpAddedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TicketRecord>() {
      protected override fun createQuery(): String = "UPDATE `records` SET `id` = ?,`sv` = ?,`kind` = ?,`mode` = ?,`date` = ?,`dep` = ?,`arr` = ?,`price` = ?,`km` = ?,`status` = ?,`note` = ?,`train` = ?,`title` = ?,`from` = ?,`to` = ?,`fromCity` = ?,`toCity` = ?,`fromCode` = ?,`toCode` = ?,`city` = ?,`district` = ?,`name` = ?,`nameEn` = ?,`seatClass` = ?,`seat` = ?,`carriage` = ?,`gate` = ?,`ticketNo` = ?,`idNo` = ?,`seatPosition` = ?,`machineNo` = ?,`note1` = ?,`marks` = ?,`model` = ?,`emu` = ?,`bureau` = ?,`owner` = ?,`tail` = ?,`actype` = ?,`acmfr` = ?,`fleet` = ?,`punctuality` = ?,`deviation` = ?,`depPlatform` = ?,`arrPlatform` = ?,`ci` = ?,`airline` = ?,`airlineCode` = ?,`depTime` = ?,`logoCustom` = ?,`logoMode` = ?,`headLayout` = ?,`venue` = ?,`cinema` = ?,`hall` = ?,`zone` = ?,`count` = ?,`entrance` = ?,`ticketCode` = ?,`format` = ?,`language` = ?,`serviceFee` = ?,`venueFee` = ?,`saleTime` = ?,`staffNo` = ?,`channel` = ?,`orderNo` = ?,`tier` = ?,`ticketFormat` = ?,`attendee` = ?,`session` = ?,`ticketType` = ?,`entrySlot` = ?,`entryCode` = ?,`validity` = ?,`refundRule` = ?,`inclusions` = ?,`poster` = ?,`ship` = ?,`via` = ?,`invoiceNo` = ?,`faceStyle` = ?,`faceColor` = ?,`thumb` = ?,`adjust` = ?,`tk` = ?,`sample` = ?,`createdAt` = ?,`updatedAt` = ?,`__addedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TicketRecord) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.sv.toLong())
        statement.bindText(3, entity.kind)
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
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpPrice)
        }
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
        val _tmpFrom: String? = entity.from
        if (_tmpFrom == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFrom)
        }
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
        val _tmpTk: String? = entity.tk
        if (_tmpTk == null) {
          statement.bindNull(86)
        } else {
          statement.bindText(86, _tmpTk)
        }
        val _tmpSample: Boolean? = entity.sample
        val _tmp: Int?
        if (_tmpSample == null) {
          _tmp = null
        } else {
          _tmp = if (_tmpSample) 1 else 0
        }
        if (_tmp == null) {
          statement.bindNull(87)
        } else {
          statement.bindLong(87, _tmp.toLong())
        }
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
        val _tmpAddedAt: Long? = entity.addedAt
        if (_tmpAddedAt == null) {
          statement.bindNull(90)
        } else {
          statement.bindLong(90, _tmpAddedAt)
        }
        statement.bindText(91, entity.id)
      }
    })
  }

  public override suspend fun delete(record: TicketRecord): Unit = performSuspending(__db, false, true)
      { _connection ->
    __deleteAdapterOfTicketRecord.handle(_connection, record)
  }

  public override suspend fun upsert(record: TicketRecord): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfTicketRecord.upsert(_connection, record)
  }

  public override suspend fun upsertAll(records: List<TicketRecord>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTicketRecord.upsert(_connection, records)
  }

  public override fun observeAll(): Flow<List<TicketRecord>> {
    val _sql: String = "SELECT * FROM records ORDER BY date DESC, dep DESC"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSv: Int = getColumnIndexOrThrow(_stmt, "sv")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDep: Int = getColumnIndexOrThrow(_stmt, "dep")
        val _columnIndexOfArr: Int = getColumnIndexOrThrow(_stmt, "arr")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfKm: Int = getColumnIndexOrThrow(_stmt, "km")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTrain: Int = getColumnIndexOrThrow(_stmt, "train")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFrom: Int = getColumnIndexOrThrow(_stmt, "from")
        val _columnIndexOfTo: Int = getColumnIndexOrThrow(_stmt, "to")
        val _columnIndexOfFromCity: Int = getColumnIndexOrThrow(_stmt, "fromCity")
        val _columnIndexOfToCity: Int = getColumnIndexOrThrow(_stmt, "toCity")
        val _columnIndexOfFromCode: Int = getColumnIndexOrThrow(_stmt, "fromCode")
        val _columnIndexOfToCode: Int = getColumnIndexOrThrow(_stmt, "toCode")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfSeatClass: Int = getColumnIndexOrThrow(_stmt, "seatClass")
        val _columnIndexOfSeat: Int = getColumnIndexOrThrow(_stmt, "seat")
        val _columnIndexOfCarriage: Int = getColumnIndexOrThrow(_stmt, "carriage")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfTicketNo: Int = getColumnIndexOrThrow(_stmt, "ticketNo")
        val _columnIndexOfIdNo: Int = getColumnIndexOrThrow(_stmt, "idNo")
        val _columnIndexOfSeatPosition: Int = getColumnIndexOrThrow(_stmt, "seatPosition")
        val _columnIndexOfMachineNo: Int = getColumnIndexOrThrow(_stmt, "machineNo")
        val _columnIndexOfNote1: Int = getColumnIndexOrThrow(_stmt, "note1")
        val _columnIndexOfMarks: Int = getColumnIndexOrThrow(_stmt, "marks")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfEmu: Int = getColumnIndexOrThrow(_stmt, "emu")
        val _columnIndexOfBureau: Int = getColumnIndexOrThrow(_stmt, "bureau")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfActype: Int = getColumnIndexOrThrow(_stmt, "actype")
        val _columnIndexOfAcmfr: Int = getColumnIndexOrThrow(_stmt, "acmfr")
        val _columnIndexOfFleet: Int = getColumnIndexOrThrow(_stmt, "fleet")
        val _columnIndexOfPunctuality: Int = getColumnIndexOrThrow(_stmt, "punctuality")
        val _columnIndexOfDeviation: Int = getColumnIndexOrThrow(_stmt, "deviation")
        val _columnIndexOfDepPlatform: Int = getColumnIndexOrThrow(_stmt, "depPlatform")
        val _columnIndexOfArrPlatform: Int = getColumnIndexOrThrow(_stmt, "arrPlatform")
        val _columnIndexOfCi: Int = getColumnIndexOrThrow(_stmt, "ci")
        val _columnIndexOfAirline: Int = getColumnIndexOrThrow(_stmt, "airline")
        val _columnIndexOfAirlineCode: Int = getColumnIndexOrThrow(_stmt, "airlineCode")
        val _columnIndexOfDepTime: Int = getColumnIndexOrThrow(_stmt, "depTime")
        val _columnIndexOfLogoCustom: Int = getColumnIndexOrThrow(_stmt, "logoCustom")
        val _columnIndexOfLogoMode: Int = getColumnIndexOrThrow(_stmt, "logoMode")
        val _columnIndexOfHeadLayout: Int = getColumnIndexOrThrow(_stmt, "headLayout")
        val _columnIndexOfVenue: Int = getColumnIndexOrThrow(_stmt, "venue")
        val _columnIndexOfCinema: Int = getColumnIndexOrThrow(_stmt, "cinema")
        val _columnIndexOfHall: Int = getColumnIndexOrThrow(_stmt, "hall")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfEntrance: Int = getColumnIndexOrThrow(_stmt, "entrance")
        val _columnIndexOfTicketCode: Int = getColumnIndexOrThrow(_stmt, "ticketCode")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfServiceFee: Int = getColumnIndexOrThrow(_stmt, "serviceFee")
        val _columnIndexOfVenueFee: Int = getColumnIndexOrThrow(_stmt, "venueFee")
        val _columnIndexOfSaleTime: Int = getColumnIndexOrThrow(_stmt, "saleTime")
        val _columnIndexOfStaffNo: Int = getColumnIndexOrThrow(_stmt, "staffNo")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
        val _columnIndexOfTicketFormat: Int = getColumnIndexOrThrow(_stmt, "ticketFormat")
        val _columnIndexOfAttendee: Int = getColumnIndexOrThrow(_stmt, "attendee")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTicketType: Int = getColumnIndexOrThrow(_stmt, "ticketType")
        val _columnIndexOfEntrySlot: Int = getColumnIndexOrThrow(_stmt, "entrySlot")
        val _columnIndexOfEntryCode: Int = getColumnIndexOrThrow(_stmt, "entryCode")
        val _columnIndexOfValidity: Int = getColumnIndexOrThrow(_stmt, "validity")
        val _columnIndexOfRefundRule: Int = getColumnIndexOrThrow(_stmt, "refundRule")
        val _columnIndexOfInclusions: Int = getColumnIndexOrThrow(_stmt, "inclusions")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfShip: Int = getColumnIndexOrThrow(_stmt, "ship")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfInvoiceNo: Int = getColumnIndexOrThrow(_stmt, "invoiceNo")
        val _columnIndexOfFaceStyle: Int = getColumnIndexOrThrow(_stmt, "faceStyle")
        val _columnIndexOfFaceColor: Int = getColumnIndexOrThrow(_stmt, "faceColor")
        val _columnIndexOfThumb: Int = getColumnIndexOrThrow(_stmt, "thumb")
        val _columnIndexOfAdjust: Int = getColumnIndexOrThrow(_stmt, "adjust")
        val _columnIndexOfTk: Int = getColumnIndexOrThrow(_stmt, "tk")
        val _columnIndexOfSample: Int = getColumnIndexOrThrow(_stmt, "sample")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "__addedAt")
        val _result: MutableList<TicketRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSv: Int
          _tmpSv = _stmt.getLong(_columnIndexOfSv).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpMode: String?
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmpMode = null
          } else {
            _tmpMode = _stmt.getText(_columnIndexOfMode)
          }
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDep: String?
          if (_stmt.isNull(_columnIndexOfDep)) {
            _tmpDep = null
          } else {
            _tmpDep = _stmt.getText(_columnIndexOfDep)
          }
          val _tmpArr: String?
          if (_stmt.isNull(_columnIndexOfArr)) {
            _tmpArr = null
          } else {
            _tmpArr = _stmt.getText(_columnIndexOfArr)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpKm: Double?
          if (_stmt.isNull(_columnIndexOfKm)) {
            _tmpKm = null
          } else {
            _tmpKm = _stmt.getDouble(_columnIndexOfKm)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTrain: String?
          if (_stmt.isNull(_columnIndexOfTrain)) {
            _tmpTrain = null
          } else {
            _tmpTrain = _stmt.getText(_columnIndexOfTrain)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpFrom: String?
          if (_stmt.isNull(_columnIndexOfFrom)) {
            _tmpFrom = null
          } else {
            _tmpFrom = _stmt.getText(_columnIndexOfFrom)
          }
          val _tmpTo: String?
          if (_stmt.isNull(_columnIndexOfTo)) {
            _tmpTo = null
          } else {
            _tmpTo = _stmt.getText(_columnIndexOfTo)
          }
          val _tmpFromCity: String?
          if (_stmt.isNull(_columnIndexOfFromCity)) {
            _tmpFromCity = null
          } else {
            _tmpFromCity = _stmt.getText(_columnIndexOfFromCity)
          }
          val _tmpToCity: String?
          if (_stmt.isNull(_columnIndexOfToCity)) {
            _tmpToCity = null
          } else {
            _tmpToCity = _stmt.getText(_columnIndexOfToCity)
          }
          val _tmpFromCode: String?
          if (_stmt.isNull(_columnIndexOfFromCode)) {
            _tmpFromCode = null
          } else {
            _tmpFromCode = _stmt.getText(_columnIndexOfFromCode)
          }
          val _tmpToCode: String?
          if (_stmt.isNull(_columnIndexOfToCode)) {
            _tmpToCode = null
          } else {
            _tmpToCode = _stmt.getText(_columnIndexOfToCode)
          }
          val _tmpCity: String?
          if (_stmt.isNull(_columnIndexOfCity)) {
            _tmpCity = null
          } else {
            _tmpCity = _stmt.getText(_columnIndexOfCity)
          }
          val _tmpDistrict: String?
          if (_stmt.isNull(_columnIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpSeatClass: String?
          if (_stmt.isNull(_columnIndexOfSeatClass)) {
            _tmpSeatClass = null
          } else {
            _tmpSeatClass = _stmt.getText(_columnIndexOfSeatClass)
          }
          val _tmpSeat: String?
          if (_stmt.isNull(_columnIndexOfSeat)) {
            _tmpSeat = null
          } else {
            _tmpSeat = _stmt.getText(_columnIndexOfSeat)
          }
          val _tmpCarriage: String?
          if (_stmt.isNull(_columnIndexOfCarriage)) {
            _tmpCarriage = null
          } else {
            _tmpCarriage = _stmt.getText(_columnIndexOfCarriage)
          }
          val _tmpGate: String?
          if (_stmt.isNull(_columnIndexOfGate)) {
            _tmpGate = null
          } else {
            _tmpGate = _stmt.getText(_columnIndexOfGate)
          }
          val _tmpTicketNo: String?
          if (_stmt.isNull(_columnIndexOfTicketNo)) {
            _tmpTicketNo = null
          } else {
            _tmpTicketNo = _stmt.getText(_columnIndexOfTicketNo)
          }
          val _tmpIdNo: String?
          if (_stmt.isNull(_columnIndexOfIdNo)) {
            _tmpIdNo = null
          } else {
            _tmpIdNo = _stmt.getText(_columnIndexOfIdNo)
          }
          val _tmpSeatPosition: String?
          if (_stmt.isNull(_columnIndexOfSeatPosition)) {
            _tmpSeatPosition = null
          } else {
            _tmpSeatPosition = _stmt.getText(_columnIndexOfSeatPosition)
          }
          val _tmpMachineNo: String?
          if (_stmt.isNull(_columnIndexOfMachineNo)) {
            _tmpMachineNo = null
          } else {
            _tmpMachineNo = _stmt.getText(_columnIndexOfMachineNo)
          }
          val _tmpNote1: String?
          if (_stmt.isNull(_columnIndexOfNote1)) {
            _tmpNote1 = null
          } else {
            _tmpNote1 = _stmt.getText(_columnIndexOfNote1)
          }
          val _tmpMarks: String?
          if (_stmt.isNull(_columnIndexOfMarks)) {
            _tmpMarks = null
          } else {
            _tmpMarks = _stmt.getText(_columnIndexOfMarks)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpEmu: String?
          if (_stmt.isNull(_columnIndexOfEmu)) {
            _tmpEmu = null
          } else {
            _tmpEmu = _stmt.getText(_columnIndexOfEmu)
          }
          val _tmpBureau: String?
          if (_stmt.isNull(_columnIndexOfBureau)) {
            _tmpBureau = null
          } else {
            _tmpBureau = _stmt.getText(_columnIndexOfBureau)
          }
          val _tmpOwner: String?
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          }
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpActype: String?
          if (_stmt.isNull(_columnIndexOfActype)) {
            _tmpActype = null
          } else {
            _tmpActype = _stmt.getText(_columnIndexOfActype)
          }
          val _tmpAcmfr: String?
          if (_stmt.isNull(_columnIndexOfAcmfr)) {
            _tmpAcmfr = null
          } else {
            _tmpAcmfr = _stmt.getText(_columnIndexOfAcmfr)
          }
          val _tmpFleet: String?
          if (_stmt.isNull(_columnIndexOfFleet)) {
            _tmpFleet = null
          } else {
            _tmpFleet = _stmt.getText(_columnIndexOfFleet)
          }
          val _tmpPunctuality: String?
          if (_stmt.isNull(_columnIndexOfPunctuality)) {
            _tmpPunctuality = null
          } else {
            _tmpPunctuality = _stmt.getText(_columnIndexOfPunctuality)
          }
          val _tmpDeviation: Double?
          if (_stmt.isNull(_columnIndexOfDeviation)) {
            _tmpDeviation = null
          } else {
            _tmpDeviation = _stmt.getDouble(_columnIndexOfDeviation)
          }
          val _tmpDepPlatform: String?
          if (_stmt.isNull(_columnIndexOfDepPlatform)) {
            _tmpDepPlatform = null
          } else {
            _tmpDepPlatform = _stmt.getText(_columnIndexOfDepPlatform)
          }
          val _tmpArrPlatform: String?
          if (_stmt.isNull(_columnIndexOfArrPlatform)) {
            _tmpArrPlatform = null
          } else {
            _tmpArrPlatform = _stmt.getText(_columnIndexOfArrPlatform)
          }
          val _tmpCi: Int?
          if (_stmt.isNull(_columnIndexOfCi)) {
            _tmpCi = null
          } else {
            _tmpCi = _stmt.getLong(_columnIndexOfCi).toInt()
          }
          val _tmpAirline: String?
          if (_stmt.isNull(_columnIndexOfAirline)) {
            _tmpAirline = null
          } else {
            _tmpAirline = _stmt.getText(_columnIndexOfAirline)
          }
          val _tmpAirlineCode: String?
          if (_stmt.isNull(_columnIndexOfAirlineCode)) {
            _tmpAirlineCode = null
          } else {
            _tmpAirlineCode = _stmt.getText(_columnIndexOfAirlineCode)
          }
          val _tmpDepTime: String?
          if (_stmt.isNull(_columnIndexOfDepTime)) {
            _tmpDepTime = null
          } else {
            _tmpDepTime = _stmt.getText(_columnIndexOfDepTime)
          }
          val _tmpLogoCustom: String?
          if (_stmt.isNull(_columnIndexOfLogoCustom)) {
            _tmpLogoCustom = null
          } else {
            _tmpLogoCustom = _stmt.getText(_columnIndexOfLogoCustom)
          }
          val _tmpLogoMode: String?
          if (_stmt.isNull(_columnIndexOfLogoMode)) {
            _tmpLogoMode = null
          } else {
            _tmpLogoMode = _stmt.getText(_columnIndexOfLogoMode)
          }
          val _tmpHeadLayout: String?
          if (_stmt.isNull(_columnIndexOfHeadLayout)) {
            _tmpHeadLayout = null
          } else {
            _tmpHeadLayout = _stmt.getText(_columnIndexOfHeadLayout)
          }
          val _tmpVenue: String?
          if (_stmt.isNull(_columnIndexOfVenue)) {
            _tmpVenue = null
          } else {
            _tmpVenue = _stmt.getText(_columnIndexOfVenue)
          }
          val _tmpCinema: String?
          if (_stmt.isNull(_columnIndexOfCinema)) {
            _tmpCinema = null
          } else {
            _tmpCinema = _stmt.getText(_columnIndexOfCinema)
          }
          val _tmpHall: String?
          if (_stmt.isNull(_columnIndexOfHall)) {
            _tmpHall = null
          } else {
            _tmpHall = _stmt.getText(_columnIndexOfHall)
          }
          val _tmpZone: String?
          if (_stmt.isNull(_columnIndexOfZone)) {
            _tmpZone = null
          } else {
            _tmpZone = _stmt.getText(_columnIndexOfZone)
          }
          val _tmpCount: Int?
          if (_stmt.isNull(_columnIndexOfCount)) {
            _tmpCount = null
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          }
          val _tmpEntrance: String?
          if (_stmt.isNull(_columnIndexOfEntrance)) {
            _tmpEntrance = null
          } else {
            _tmpEntrance = _stmt.getText(_columnIndexOfEntrance)
          }
          val _tmpTicketCode: String?
          if (_stmt.isNull(_columnIndexOfTicketCode)) {
            _tmpTicketCode = null
          } else {
            _tmpTicketCode = _stmt.getText(_columnIndexOfTicketCode)
          }
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpServiceFee: Double?
          if (_stmt.isNull(_columnIndexOfServiceFee)) {
            _tmpServiceFee = null
          } else {
            _tmpServiceFee = _stmt.getDouble(_columnIndexOfServiceFee)
          }
          val _tmpVenueFee: Double?
          if (_stmt.isNull(_columnIndexOfVenueFee)) {
            _tmpVenueFee = null
          } else {
            _tmpVenueFee = _stmt.getDouble(_columnIndexOfVenueFee)
          }
          val _tmpSaleTime: String?
          if (_stmt.isNull(_columnIndexOfSaleTime)) {
            _tmpSaleTime = null
          } else {
            _tmpSaleTime = _stmt.getText(_columnIndexOfSaleTime)
          }
          val _tmpStaffNo: String?
          if (_stmt.isNull(_columnIndexOfStaffNo)) {
            _tmpStaffNo = null
          } else {
            _tmpStaffNo = _stmt.getText(_columnIndexOfStaffNo)
          }
          val _tmpChannel: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmpOrderNo: String?
          if (_stmt.isNull(_columnIndexOfOrderNo)) {
            _tmpOrderNo = null
          } else {
            _tmpOrderNo = _stmt.getText(_columnIndexOfOrderNo)
          }
          val _tmpTier: String?
          if (_stmt.isNull(_columnIndexOfTier)) {
            _tmpTier = null
          } else {
            _tmpTier = _stmt.getText(_columnIndexOfTier)
          }
          val _tmpTicketFormat: String?
          if (_stmt.isNull(_columnIndexOfTicketFormat)) {
            _tmpTicketFormat = null
          } else {
            _tmpTicketFormat = _stmt.getText(_columnIndexOfTicketFormat)
          }
          val _tmpAttendee: String?
          if (_stmt.isNull(_columnIndexOfAttendee)) {
            _tmpAttendee = null
          } else {
            _tmpAttendee = _stmt.getText(_columnIndexOfAttendee)
          }
          val _tmpSession: String?
          if (_stmt.isNull(_columnIndexOfSession)) {
            _tmpSession = null
          } else {
            _tmpSession = _stmt.getText(_columnIndexOfSession)
          }
          val _tmpTicketType: String?
          if (_stmt.isNull(_columnIndexOfTicketType)) {
            _tmpTicketType = null
          } else {
            _tmpTicketType = _stmt.getText(_columnIndexOfTicketType)
          }
          val _tmpEntrySlot: String?
          if (_stmt.isNull(_columnIndexOfEntrySlot)) {
            _tmpEntrySlot = null
          } else {
            _tmpEntrySlot = _stmt.getText(_columnIndexOfEntrySlot)
          }
          val _tmpEntryCode: String?
          if (_stmt.isNull(_columnIndexOfEntryCode)) {
            _tmpEntryCode = null
          } else {
            _tmpEntryCode = _stmt.getText(_columnIndexOfEntryCode)
          }
          val _tmpValidity: String?
          if (_stmt.isNull(_columnIndexOfValidity)) {
            _tmpValidity = null
          } else {
            _tmpValidity = _stmt.getText(_columnIndexOfValidity)
          }
          val _tmpRefundRule: String?
          if (_stmt.isNull(_columnIndexOfRefundRule)) {
            _tmpRefundRule = null
          } else {
            _tmpRefundRule = _stmt.getText(_columnIndexOfRefundRule)
          }
          val _tmpInclusions: String?
          if (_stmt.isNull(_columnIndexOfInclusions)) {
            _tmpInclusions = null
          } else {
            _tmpInclusions = _stmt.getText(_columnIndexOfInclusions)
          }
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpShip: String?
          if (_stmt.isNull(_columnIndexOfShip)) {
            _tmpShip = null
          } else {
            _tmpShip = _stmt.getText(_columnIndexOfShip)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpInvoiceNo: String?
          if (_stmt.isNull(_columnIndexOfInvoiceNo)) {
            _tmpInvoiceNo = null
          } else {
            _tmpInvoiceNo = _stmt.getText(_columnIndexOfInvoiceNo)
          }
          val _tmpFaceStyle: String?
          if (_stmt.isNull(_columnIndexOfFaceStyle)) {
            _tmpFaceStyle = null
          } else {
            _tmpFaceStyle = _stmt.getText(_columnIndexOfFaceStyle)
          }
          val _tmpFaceColor: String?
          if (_stmt.isNull(_columnIndexOfFaceColor)) {
            _tmpFaceColor = null
          } else {
            _tmpFaceColor = _stmt.getText(_columnIndexOfFaceColor)
          }
          val _tmpThumb: String?
          if (_stmt.isNull(_columnIndexOfThumb)) {
            _tmpThumb = null
          } else {
            _tmpThumb = _stmt.getText(_columnIndexOfThumb)
          }
          val _tmpAdjust: String?
          if (_stmt.isNull(_columnIndexOfAdjust)) {
            _tmpAdjust = null
          } else {
            _tmpAdjust = _stmt.getText(_columnIndexOfAdjust)
          }
          val _tmpTk: String?
          if (_stmt.isNull(_columnIndexOfTk)) {
            _tmpTk = null
          } else {
            _tmpTk = _stmt.getText(_columnIndexOfTk)
          }
          val _tmpSample: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfSample)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfSample).toInt()
          }
          _tmpSample = _tmp?.let { it != 0 }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpAddedAt: Long?
          if (_stmt.isNull(_columnIndexOfAddedAt)) {
            _tmpAddedAt = null
          } else {
            _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          }
          _item =
              TicketRecord(_tmpId,_tmpSv,_tmpKind,_tmpMode,_tmpDate,_tmpDep,_tmpArr,_tmpPrice,_tmpKm,_tmpStatus,_tmpNote,_tmpTrain,_tmpTitle,_tmpFrom,_tmpTo,_tmpFromCity,_tmpToCity,_tmpFromCode,_tmpToCode,_tmpCity,_tmpDistrict,_tmpName,_tmpNameEn,_tmpSeatClass,_tmpSeat,_tmpCarriage,_tmpGate,_tmpTicketNo,_tmpIdNo,_tmpSeatPosition,_tmpMachineNo,_tmpNote1,_tmpMarks,_tmpModel,_tmpEmu,_tmpBureau,_tmpOwner,_tmpTail,_tmpActype,_tmpAcmfr,_tmpFleet,_tmpPunctuality,_tmpDeviation,_tmpDepPlatform,_tmpArrPlatform,_tmpCi,_tmpAirline,_tmpAirlineCode,_tmpDepTime,_tmpLogoCustom,_tmpLogoMode,_tmpHeadLayout,_tmpVenue,_tmpCinema,_tmpHall,_tmpZone,_tmpCount,_tmpEntrance,_tmpTicketCode,_tmpFormat,_tmpLanguage,_tmpServiceFee,_tmpVenueFee,_tmpSaleTime,_tmpStaffNo,_tmpChannel,_tmpOrderNo,_tmpTier,_tmpTicketFormat,_tmpAttendee,_tmpSession,_tmpTicketType,_tmpEntrySlot,_tmpEntryCode,_tmpValidity,_tmpRefundRule,_tmpInclusions,_tmpPoster,_tmpShip,_tmpVia,_tmpInvoiceNo,_tmpFaceStyle,_tmpFaceColor,_tmpThumb,_tmpAdjust,_tmpTk,_tmpSample,_tmpCreatedAt,_tmpUpdatedAt,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<TicketRecord> {
    val _sql: String = "SELECT * FROM records ORDER BY date DESC, dep DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSv: Int = getColumnIndexOrThrow(_stmt, "sv")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDep: Int = getColumnIndexOrThrow(_stmt, "dep")
        val _columnIndexOfArr: Int = getColumnIndexOrThrow(_stmt, "arr")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfKm: Int = getColumnIndexOrThrow(_stmt, "km")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTrain: Int = getColumnIndexOrThrow(_stmt, "train")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFrom: Int = getColumnIndexOrThrow(_stmt, "from")
        val _columnIndexOfTo: Int = getColumnIndexOrThrow(_stmt, "to")
        val _columnIndexOfFromCity: Int = getColumnIndexOrThrow(_stmt, "fromCity")
        val _columnIndexOfToCity: Int = getColumnIndexOrThrow(_stmt, "toCity")
        val _columnIndexOfFromCode: Int = getColumnIndexOrThrow(_stmt, "fromCode")
        val _columnIndexOfToCode: Int = getColumnIndexOrThrow(_stmt, "toCode")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfSeatClass: Int = getColumnIndexOrThrow(_stmt, "seatClass")
        val _columnIndexOfSeat: Int = getColumnIndexOrThrow(_stmt, "seat")
        val _columnIndexOfCarriage: Int = getColumnIndexOrThrow(_stmt, "carriage")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfTicketNo: Int = getColumnIndexOrThrow(_stmt, "ticketNo")
        val _columnIndexOfIdNo: Int = getColumnIndexOrThrow(_stmt, "idNo")
        val _columnIndexOfSeatPosition: Int = getColumnIndexOrThrow(_stmt, "seatPosition")
        val _columnIndexOfMachineNo: Int = getColumnIndexOrThrow(_stmt, "machineNo")
        val _columnIndexOfNote1: Int = getColumnIndexOrThrow(_stmt, "note1")
        val _columnIndexOfMarks: Int = getColumnIndexOrThrow(_stmt, "marks")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfEmu: Int = getColumnIndexOrThrow(_stmt, "emu")
        val _columnIndexOfBureau: Int = getColumnIndexOrThrow(_stmt, "bureau")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfActype: Int = getColumnIndexOrThrow(_stmt, "actype")
        val _columnIndexOfAcmfr: Int = getColumnIndexOrThrow(_stmt, "acmfr")
        val _columnIndexOfFleet: Int = getColumnIndexOrThrow(_stmt, "fleet")
        val _columnIndexOfPunctuality: Int = getColumnIndexOrThrow(_stmt, "punctuality")
        val _columnIndexOfDeviation: Int = getColumnIndexOrThrow(_stmt, "deviation")
        val _columnIndexOfDepPlatform: Int = getColumnIndexOrThrow(_stmt, "depPlatform")
        val _columnIndexOfArrPlatform: Int = getColumnIndexOrThrow(_stmt, "arrPlatform")
        val _columnIndexOfCi: Int = getColumnIndexOrThrow(_stmt, "ci")
        val _columnIndexOfAirline: Int = getColumnIndexOrThrow(_stmt, "airline")
        val _columnIndexOfAirlineCode: Int = getColumnIndexOrThrow(_stmt, "airlineCode")
        val _columnIndexOfDepTime: Int = getColumnIndexOrThrow(_stmt, "depTime")
        val _columnIndexOfLogoCustom: Int = getColumnIndexOrThrow(_stmt, "logoCustom")
        val _columnIndexOfLogoMode: Int = getColumnIndexOrThrow(_stmt, "logoMode")
        val _columnIndexOfHeadLayout: Int = getColumnIndexOrThrow(_stmt, "headLayout")
        val _columnIndexOfVenue: Int = getColumnIndexOrThrow(_stmt, "venue")
        val _columnIndexOfCinema: Int = getColumnIndexOrThrow(_stmt, "cinema")
        val _columnIndexOfHall: Int = getColumnIndexOrThrow(_stmt, "hall")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfEntrance: Int = getColumnIndexOrThrow(_stmt, "entrance")
        val _columnIndexOfTicketCode: Int = getColumnIndexOrThrow(_stmt, "ticketCode")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfServiceFee: Int = getColumnIndexOrThrow(_stmt, "serviceFee")
        val _columnIndexOfVenueFee: Int = getColumnIndexOrThrow(_stmt, "venueFee")
        val _columnIndexOfSaleTime: Int = getColumnIndexOrThrow(_stmt, "saleTime")
        val _columnIndexOfStaffNo: Int = getColumnIndexOrThrow(_stmt, "staffNo")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
        val _columnIndexOfTicketFormat: Int = getColumnIndexOrThrow(_stmt, "ticketFormat")
        val _columnIndexOfAttendee: Int = getColumnIndexOrThrow(_stmt, "attendee")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTicketType: Int = getColumnIndexOrThrow(_stmt, "ticketType")
        val _columnIndexOfEntrySlot: Int = getColumnIndexOrThrow(_stmt, "entrySlot")
        val _columnIndexOfEntryCode: Int = getColumnIndexOrThrow(_stmt, "entryCode")
        val _columnIndexOfValidity: Int = getColumnIndexOrThrow(_stmt, "validity")
        val _columnIndexOfRefundRule: Int = getColumnIndexOrThrow(_stmt, "refundRule")
        val _columnIndexOfInclusions: Int = getColumnIndexOrThrow(_stmt, "inclusions")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfShip: Int = getColumnIndexOrThrow(_stmt, "ship")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfInvoiceNo: Int = getColumnIndexOrThrow(_stmt, "invoiceNo")
        val _columnIndexOfFaceStyle: Int = getColumnIndexOrThrow(_stmt, "faceStyle")
        val _columnIndexOfFaceColor: Int = getColumnIndexOrThrow(_stmt, "faceColor")
        val _columnIndexOfThumb: Int = getColumnIndexOrThrow(_stmt, "thumb")
        val _columnIndexOfAdjust: Int = getColumnIndexOrThrow(_stmt, "adjust")
        val _columnIndexOfTk: Int = getColumnIndexOrThrow(_stmt, "tk")
        val _columnIndexOfSample: Int = getColumnIndexOrThrow(_stmt, "sample")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "__addedAt")
        val _result: MutableList<TicketRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSv: Int
          _tmpSv = _stmt.getLong(_columnIndexOfSv).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpMode: String?
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmpMode = null
          } else {
            _tmpMode = _stmt.getText(_columnIndexOfMode)
          }
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDep: String?
          if (_stmt.isNull(_columnIndexOfDep)) {
            _tmpDep = null
          } else {
            _tmpDep = _stmt.getText(_columnIndexOfDep)
          }
          val _tmpArr: String?
          if (_stmt.isNull(_columnIndexOfArr)) {
            _tmpArr = null
          } else {
            _tmpArr = _stmt.getText(_columnIndexOfArr)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpKm: Double?
          if (_stmt.isNull(_columnIndexOfKm)) {
            _tmpKm = null
          } else {
            _tmpKm = _stmt.getDouble(_columnIndexOfKm)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTrain: String?
          if (_stmt.isNull(_columnIndexOfTrain)) {
            _tmpTrain = null
          } else {
            _tmpTrain = _stmt.getText(_columnIndexOfTrain)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpFrom: String?
          if (_stmt.isNull(_columnIndexOfFrom)) {
            _tmpFrom = null
          } else {
            _tmpFrom = _stmt.getText(_columnIndexOfFrom)
          }
          val _tmpTo: String?
          if (_stmt.isNull(_columnIndexOfTo)) {
            _tmpTo = null
          } else {
            _tmpTo = _stmt.getText(_columnIndexOfTo)
          }
          val _tmpFromCity: String?
          if (_stmt.isNull(_columnIndexOfFromCity)) {
            _tmpFromCity = null
          } else {
            _tmpFromCity = _stmt.getText(_columnIndexOfFromCity)
          }
          val _tmpToCity: String?
          if (_stmt.isNull(_columnIndexOfToCity)) {
            _tmpToCity = null
          } else {
            _tmpToCity = _stmt.getText(_columnIndexOfToCity)
          }
          val _tmpFromCode: String?
          if (_stmt.isNull(_columnIndexOfFromCode)) {
            _tmpFromCode = null
          } else {
            _tmpFromCode = _stmt.getText(_columnIndexOfFromCode)
          }
          val _tmpToCode: String?
          if (_stmt.isNull(_columnIndexOfToCode)) {
            _tmpToCode = null
          } else {
            _tmpToCode = _stmt.getText(_columnIndexOfToCode)
          }
          val _tmpCity: String?
          if (_stmt.isNull(_columnIndexOfCity)) {
            _tmpCity = null
          } else {
            _tmpCity = _stmt.getText(_columnIndexOfCity)
          }
          val _tmpDistrict: String?
          if (_stmt.isNull(_columnIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpSeatClass: String?
          if (_stmt.isNull(_columnIndexOfSeatClass)) {
            _tmpSeatClass = null
          } else {
            _tmpSeatClass = _stmt.getText(_columnIndexOfSeatClass)
          }
          val _tmpSeat: String?
          if (_stmt.isNull(_columnIndexOfSeat)) {
            _tmpSeat = null
          } else {
            _tmpSeat = _stmt.getText(_columnIndexOfSeat)
          }
          val _tmpCarriage: String?
          if (_stmt.isNull(_columnIndexOfCarriage)) {
            _tmpCarriage = null
          } else {
            _tmpCarriage = _stmt.getText(_columnIndexOfCarriage)
          }
          val _tmpGate: String?
          if (_stmt.isNull(_columnIndexOfGate)) {
            _tmpGate = null
          } else {
            _tmpGate = _stmt.getText(_columnIndexOfGate)
          }
          val _tmpTicketNo: String?
          if (_stmt.isNull(_columnIndexOfTicketNo)) {
            _tmpTicketNo = null
          } else {
            _tmpTicketNo = _stmt.getText(_columnIndexOfTicketNo)
          }
          val _tmpIdNo: String?
          if (_stmt.isNull(_columnIndexOfIdNo)) {
            _tmpIdNo = null
          } else {
            _tmpIdNo = _stmt.getText(_columnIndexOfIdNo)
          }
          val _tmpSeatPosition: String?
          if (_stmt.isNull(_columnIndexOfSeatPosition)) {
            _tmpSeatPosition = null
          } else {
            _tmpSeatPosition = _stmt.getText(_columnIndexOfSeatPosition)
          }
          val _tmpMachineNo: String?
          if (_stmt.isNull(_columnIndexOfMachineNo)) {
            _tmpMachineNo = null
          } else {
            _tmpMachineNo = _stmt.getText(_columnIndexOfMachineNo)
          }
          val _tmpNote1: String?
          if (_stmt.isNull(_columnIndexOfNote1)) {
            _tmpNote1 = null
          } else {
            _tmpNote1 = _stmt.getText(_columnIndexOfNote1)
          }
          val _tmpMarks: String?
          if (_stmt.isNull(_columnIndexOfMarks)) {
            _tmpMarks = null
          } else {
            _tmpMarks = _stmt.getText(_columnIndexOfMarks)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpEmu: String?
          if (_stmt.isNull(_columnIndexOfEmu)) {
            _tmpEmu = null
          } else {
            _tmpEmu = _stmt.getText(_columnIndexOfEmu)
          }
          val _tmpBureau: String?
          if (_stmt.isNull(_columnIndexOfBureau)) {
            _tmpBureau = null
          } else {
            _tmpBureau = _stmt.getText(_columnIndexOfBureau)
          }
          val _tmpOwner: String?
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          }
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpActype: String?
          if (_stmt.isNull(_columnIndexOfActype)) {
            _tmpActype = null
          } else {
            _tmpActype = _stmt.getText(_columnIndexOfActype)
          }
          val _tmpAcmfr: String?
          if (_stmt.isNull(_columnIndexOfAcmfr)) {
            _tmpAcmfr = null
          } else {
            _tmpAcmfr = _stmt.getText(_columnIndexOfAcmfr)
          }
          val _tmpFleet: String?
          if (_stmt.isNull(_columnIndexOfFleet)) {
            _tmpFleet = null
          } else {
            _tmpFleet = _stmt.getText(_columnIndexOfFleet)
          }
          val _tmpPunctuality: String?
          if (_stmt.isNull(_columnIndexOfPunctuality)) {
            _tmpPunctuality = null
          } else {
            _tmpPunctuality = _stmt.getText(_columnIndexOfPunctuality)
          }
          val _tmpDeviation: Double?
          if (_stmt.isNull(_columnIndexOfDeviation)) {
            _tmpDeviation = null
          } else {
            _tmpDeviation = _stmt.getDouble(_columnIndexOfDeviation)
          }
          val _tmpDepPlatform: String?
          if (_stmt.isNull(_columnIndexOfDepPlatform)) {
            _tmpDepPlatform = null
          } else {
            _tmpDepPlatform = _stmt.getText(_columnIndexOfDepPlatform)
          }
          val _tmpArrPlatform: String?
          if (_stmt.isNull(_columnIndexOfArrPlatform)) {
            _tmpArrPlatform = null
          } else {
            _tmpArrPlatform = _stmt.getText(_columnIndexOfArrPlatform)
          }
          val _tmpCi: Int?
          if (_stmt.isNull(_columnIndexOfCi)) {
            _tmpCi = null
          } else {
            _tmpCi = _stmt.getLong(_columnIndexOfCi).toInt()
          }
          val _tmpAirline: String?
          if (_stmt.isNull(_columnIndexOfAirline)) {
            _tmpAirline = null
          } else {
            _tmpAirline = _stmt.getText(_columnIndexOfAirline)
          }
          val _tmpAirlineCode: String?
          if (_stmt.isNull(_columnIndexOfAirlineCode)) {
            _tmpAirlineCode = null
          } else {
            _tmpAirlineCode = _stmt.getText(_columnIndexOfAirlineCode)
          }
          val _tmpDepTime: String?
          if (_stmt.isNull(_columnIndexOfDepTime)) {
            _tmpDepTime = null
          } else {
            _tmpDepTime = _stmt.getText(_columnIndexOfDepTime)
          }
          val _tmpLogoCustom: String?
          if (_stmt.isNull(_columnIndexOfLogoCustom)) {
            _tmpLogoCustom = null
          } else {
            _tmpLogoCustom = _stmt.getText(_columnIndexOfLogoCustom)
          }
          val _tmpLogoMode: String?
          if (_stmt.isNull(_columnIndexOfLogoMode)) {
            _tmpLogoMode = null
          } else {
            _tmpLogoMode = _stmt.getText(_columnIndexOfLogoMode)
          }
          val _tmpHeadLayout: String?
          if (_stmt.isNull(_columnIndexOfHeadLayout)) {
            _tmpHeadLayout = null
          } else {
            _tmpHeadLayout = _stmt.getText(_columnIndexOfHeadLayout)
          }
          val _tmpVenue: String?
          if (_stmt.isNull(_columnIndexOfVenue)) {
            _tmpVenue = null
          } else {
            _tmpVenue = _stmt.getText(_columnIndexOfVenue)
          }
          val _tmpCinema: String?
          if (_stmt.isNull(_columnIndexOfCinema)) {
            _tmpCinema = null
          } else {
            _tmpCinema = _stmt.getText(_columnIndexOfCinema)
          }
          val _tmpHall: String?
          if (_stmt.isNull(_columnIndexOfHall)) {
            _tmpHall = null
          } else {
            _tmpHall = _stmt.getText(_columnIndexOfHall)
          }
          val _tmpZone: String?
          if (_stmt.isNull(_columnIndexOfZone)) {
            _tmpZone = null
          } else {
            _tmpZone = _stmt.getText(_columnIndexOfZone)
          }
          val _tmpCount: Int?
          if (_stmt.isNull(_columnIndexOfCount)) {
            _tmpCount = null
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          }
          val _tmpEntrance: String?
          if (_stmt.isNull(_columnIndexOfEntrance)) {
            _tmpEntrance = null
          } else {
            _tmpEntrance = _stmt.getText(_columnIndexOfEntrance)
          }
          val _tmpTicketCode: String?
          if (_stmt.isNull(_columnIndexOfTicketCode)) {
            _tmpTicketCode = null
          } else {
            _tmpTicketCode = _stmt.getText(_columnIndexOfTicketCode)
          }
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpServiceFee: Double?
          if (_stmt.isNull(_columnIndexOfServiceFee)) {
            _tmpServiceFee = null
          } else {
            _tmpServiceFee = _stmt.getDouble(_columnIndexOfServiceFee)
          }
          val _tmpVenueFee: Double?
          if (_stmt.isNull(_columnIndexOfVenueFee)) {
            _tmpVenueFee = null
          } else {
            _tmpVenueFee = _stmt.getDouble(_columnIndexOfVenueFee)
          }
          val _tmpSaleTime: String?
          if (_stmt.isNull(_columnIndexOfSaleTime)) {
            _tmpSaleTime = null
          } else {
            _tmpSaleTime = _stmt.getText(_columnIndexOfSaleTime)
          }
          val _tmpStaffNo: String?
          if (_stmt.isNull(_columnIndexOfStaffNo)) {
            _tmpStaffNo = null
          } else {
            _tmpStaffNo = _stmt.getText(_columnIndexOfStaffNo)
          }
          val _tmpChannel: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmpOrderNo: String?
          if (_stmt.isNull(_columnIndexOfOrderNo)) {
            _tmpOrderNo = null
          } else {
            _tmpOrderNo = _stmt.getText(_columnIndexOfOrderNo)
          }
          val _tmpTier: String?
          if (_stmt.isNull(_columnIndexOfTier)) {
            _tmpTier = null
          } else {
            _tmpTier = _stmt.getText(_columnIndexOfTier)
          }
          val _tmpTicketFormat: String?
          if (_stmt.isNull(_columnIndexOfTicketFormat)) {
            _tmpTicketFormat = null
          } else {
            _tmpTicketFormat = _stmt.getText(_columnIndexOfTicketFormat)
          }
          val _tmpAttendee: String?
          if (_stmt.isNull(_columnIndexOfAttendee)) {
            _tmpAttendee = null
          } else {
            _tmpAttendee = _stmt.getText(_columnIndexOfAttendee)
          }
          val _tmpSession: String?
          if (_stmt.isNull(_columnIndexOfSession)) {
            _tmpSession = null
          } else {
            _tmpSession = _stmt.getText(_columnIndexOfSession)
          }
          val _tmpTicketType: String?
          if (_stmt.isNull(_columnIndexOfTicketType)) {
            _tmpTicketType = null
          } else {
            _tmpTicketType = _stmt.getText(_columnIndexOfTicketType)
          }
          val _tmpEntrySlot: String?
          if (_stmt.isNull(_columnIndexOfEntrySlot)) {
            _tmpEntrySlot = null
          } else {
            _tmpEntrySlot = _stmt.getText(_columnIndexOfEntrySlot)
          }
          val _tmpEntryCode: String?
          if (_stmt.isNull(_columnIndexOfEntryCode)) {
            _tmpEntryCode = null
          } else {
            _tmpEntryCode = _stmt.getText(_columnIndexOfEntryCode)
          }
          val _tmpValidity: String?
          if (_stmt.isNull(_columnIndexOfValidity)) {
            _tmpValidity = null
          } else {
            _tmpValidity = _stmt.getText(_columnIndexOfValidity)
          }
          val _tmpRefundRule: String?
          if (_stmt.isNull(_columnIndexOfRefundRule)) {
            _tmpRefundRule = null
          } else {
            _tmpRefundRule = _stmt.getText(_columnIndexOfRefundRule)
          }
          val _tmpInclusions: String?
          if (_stmt.isNull(_columnIndexOfInclusions)) {
            _tmpInclusions = null
          } else {
            _tmpInclusions = _stmt.getText(_columnIndexOfInclusions)
          }
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpShip: String?
          if (_stmt.isNull(_columnIndexOfShip)) {
            _tmpShip = null
          } else {
            _tmpShip = _stmt.getText(_columnIndexOfShip)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpInvoiceNo: String?
          if (_stmt.isNull(_columnIndexOfInvoiceNo)) {
            _tmpInvoiceNo = null
          } else {
            _tmpInvoiceNo = _stmt.getText(_columnIndexOfInvoiceNo)
          }
          val _tmpFaceStyle: String?
          if (_stmt.isNull(_columnIndexOfFaceStyle)) {
            _tmpFaceStyle = null
          } else {
            _tmpFaceStyle = _stmt.getText(_columnIndexOfFaceStyle)
          }
          val _tmpFaceColor: String?
          if (_stmt.isNull(_columnIndexOfFaceColor)) {
            _tmpFaceColor = null
          } else {
            _tmpFaceColor = _stmt.getText(_columnIndexOfFaceColor)
          }
          val _tmpThumb: String?
          if (_stmt.isNull(_columnIndexOfThumb)) {
            _tmpThumb = null
          } else {
            _tmpThumb = _stmt.getText(_columnIndexOfThumb)
          }
          val _tmpAdjust: String?
          if (_stmt.isNull(_columnIndexOfAdjust)) {
            _tmpAdjust = null
          } else {
            _tmpAdjust = _stmt.getText(_columnIndexOfAdjust)
          }
          val _tmpTk: String?
          if (_stmt.isNull(_columnIndexOfTk)) {
            _tmpTk = null
          } else {
            _tmpTk = _stmt.getText(_columnIndexOfTk)
          }
          val _tmpSample: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfSample)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfSample).toInt()
          }
          _tmpSample = _tmp?.let { it != 0 }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpAddedAt: Long?
          if (_stmt.isNull(_columnIndexOfAddedAt)) {
            _tmpAddedAt = null
          } else {
            _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          }
          _item =
              TicketRecord(_tmpId,_tmpSv,_tmpKind,_tmpMode,_tmpDate,_tmpDep,_tmpArr,_tmpPrice,_tmpKm,_tmpStatus,_tmpNote,_tmpTrain,_tmpTitle,_tmpFrom,_tmpTo,_tmpFromCity,_tmpToCity,_tmpFromCode,_tmpToCode,_tmpCity,_tmpDistrict,_tmpName,_tmpNameEn,_tmpSeatClass,_tmpSeat,_tmpCarriage,_tmpGate,_tmpTicketNo,_tmpIdNo,_tmpSeatPosition,_tmpMachineNo,_tmpNote1,_tmpMarks,_tmpModel,_tmpEmu,_tmpBureau,_tmpOwner,_tmpTail,_tmpActype,_tmpAcmfr,_tmpFleet,_tmpPunctuality,_tmpDeviation,_tmpDepPlatform,_tmpArrPlatform,_tmpCi,_tmpAirline,_tmpAirlineCode,_tmpDepTime,_tmpLogoCustom,_tmpLogoMode,_tmpHeadLayout,_tmpVenue,_tmpCinema,_tmpHall,_tmpZone,_tmpCount,_tmpEntrance,_tmpTicketCode,_tmpFormat,_tmpLanguage,_tmpServiceFee,_tmpVenueFee,_tmpSaleTime,_tmpStaffNo,_tmpChannel,_tmpOrderNo,_tmpTier,_tmpTicketFormat,_tmpAttendee,_tmpSession,_tmpTicketType,_tmpEntrySlot,_tmpEntryCode,_tmpValidity,_tmpRefundRule,_tmpInclusions,_tmpPoster,_tmpShip,_tmpVia,_tmpInvoiceNo,_tmpFaceStyle,_tmpFaceColor,_tmpThumb,_tmpAdjust,_tmpTk,_tmpSample,_tmpCreatedAt,_tmpUpdatedAt,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): TicketRecord? {
    val _sql: String = "SELECT * FROM records WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSv: Int = getColumnIndexOrThrow(_stmt, "sv")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDep: Int = getColumnIndexOrThrow(_stmt, "dep")
        val _columnIndexOfArr: Int = getColumnIndexOrThrow(_stmt, "arr")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfKm: Int = getColumnIndexOrThrow(_stmt, "km")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfTrain: Int = getColumnIndexOrThrow(_stmt, "train")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFrom: Int = getColumnIndexOrThrow(_stmt, "from")
        val _columnIndexOfTo: Int = getColumnIndexOrThrow(_stmt, "to")
        val _columnIndexOfFromCity: Int = getColumnIndexOrThrow(_stmt, "fromCity")
        val _columnIndexOfToCity: Int = getColumnIndexOrThrow(_stmt, "toCity")
        val _columnIndexOfFromCode: Int = getColumnIndexOrThrow(_stmt, "fromCode")
        val _columnIndexOfToCode: Int = getColumnIndexOrThrow(_stmt, "toCode")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfSeatClass: Int = getColumnIndexOrThrow(_stmt, "seatClass")
        val _columnIndexOfSeat: Int = getColumnIndexOrThrow(_stmt, "seat")
        val _columnIndexOfCarriage: Int = getColumnIndexOrThrow(_stmt, "carriage")
        val _columnIndexOfGate: Int = getColumnIndexOrThrow(_stmt, "gate")
        val _columnIndexOfTicketNo: Int = getColumnIndexOrThrow(_stmt, "ticketNo")
        val _columnIndexOfIdNo: Int = getColumnIndexOrThrow(_stmt, "idNo")
        val _columnIndexOfSeatPosition: Int = getColumnIndexOrThrow(_stmt, "seatPosition")
        val _columnIndexOfMachineNo: Int = getColumnIndexOrThrow(_stmt, "machineNo")
        val _columnIndexOfNote1: Int = getColumnIndexOrThrow(_stmt, "note1")
        val _columnIndexOfMarks: Int = getColumnIndexOrThrow(_stmt, "marks")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfEmu: Int = getColumnIndexOrThrow(_stmt, "emu")
        val _columnIndexOfBureau: Int = getColumnIndexOrThrow(_stmt, "bureau")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfActype: Int = getColumnIndexOrThrow(_stmt, "actype")
        val _columnIndexOfAcmfr: Int = getColumnIndexOrThrow(_stmt, "acmfr")
        val _columnIndexOfFleet: Int = getColumnIndexOrThrow(_stmt, "fleet")
        val _columnIndexOfPunctuality: Int = getColumnIndexOrThrow(_stmt, "punctuality")
        val _columnIndexOfDeviation: Int = getColumnIndexOrThrow(_stmt, "deviation")
        val _columnIndexOfDepPlatform: Int = getColumnIndexOrThrow(_stmt, "depPlatform")
        val _columnIndexOfArrPlatform: Int = getColumnIndexOrThrow(_stmt, "arrPlatform")
        val _columnIndexOfCi: Int = getColumnIndexOrThrow(_stmt, "ci")
        val _columnIndexOfAirline: Int = getColumnIndexOrThrow(_stmt, "airline")
        val _columnIndexOfAirlineCode: Int = getColumnIndexOrThrow(_stmt, "airlineCode")
        val _columnIndexOfDepTime: Int = getColumnIndexOrThrow(_stmt, "depTime")
        val _columnIndexOfLogoCustom: Int = getColumnIndexOrThrow(_stmt, "logoCustom")
        val _columnIndexOfLogoMode: Int = getColumnIndexOrThrow(_stmt, "logoMode")
        val _columnIndexOfHeadLayout: Int = getColumnIndexOrThrow(_stmt, "headLayout")
        val _columnIndexOfVenue: Int = getColumnIndexOrThrow(_stmt, "venue")
        val _columnIndexOfCinema: Int = getColumnIndexOrThrow(_stmt, "cinema")
        val _columnIndexOfHall: Int = getColumnIndexOrThrow(_stmt, "hall")
        val _columnIndexOfZone: Int = getColumnIndexOrThrow(_stmt, "zone")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfEntrance: Int = getColumnIndexOrThrow(_stmt, "entrance")
        val _columnIndexOfTicketCode: Int = getColumnIndexOrThrow(_stmt, "ticketCode")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfServiceFee: Int = getColumnIndexOrThrow(_stmt, "serviceFee")
        val _columnIndexOfVenueFee: Int = getColumnIndexOrThrow(_stmt, "venueFee")
        val _columnIndexOfSaleTime: Int = getColumnIndexOrThrow(_stmt, "saleTime")
        val _columnIndexOfStaffNo: Int = getColumnIndexOrThrow(_stmt, "staffNo")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfOrderNo: Int = getColumnIndexOrThrow(_stmt, "orderNo")
        val _columnIndexOfTier: Int = getColumnIndexOrThrow(_stmt, "tier")
        val _columnIndexOfTicketFormat: Int = getColumnIndexOrThrow(_stmt, "ticketFormat")
        val _columnIndexOfAttendee: Int = getColumnIndexOrThrow(_stmt, "attendee")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfTicketType: Int = getColumnIndexOrThrow(_stmt, "ticketType")
        val _columnIndexOfEntrySlot: Int = getColumnIndexOrThrow(_stmt, "entrySlot")
        val _columnIndexOfEntryCode: Int = getColumnIndexOrThrow(_stmt, "entryCode")
        val _columnIndexOfValidity: Int = getColumnIndexOrThrow(_stmt, "validity")
        val _columnIndexOfRefundRule: Int = getColumnIndexOrThrow(_stmt, "refundRule")
        val _columnIndexOfInclusions: Int = getColumnIndexOrThrow(_stmt, "inclusions")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfShip: Int = getColumnIndexOrThrow(_stmt, "ship")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfInvoiceNo: Int = getColumnIndexOrThrow(_stmt, "invoiceNo")
        val _columnIndexOfFaceStyle: Int = getColumnIndexOrThrow(_stmt, "faceStyle")
        val _columnIndexOfFaceColor: Int = getColumnIndexOrThrow(_stmt, "faceColor")
        val _columnIndexOfThumb: Int = getColumnIndexOrThrow(_stmt, "thumb")
        val _columnIndexOfAdjust: Int = getColumnIndexOrThrow(_stmt, "adjust")
        val _columnIndexOfTk: Int = getColumnIndexOrThrow(_stmt, "tk")
        val _columnIndexOfSample: Int = getColumnIndexOrThrow(_stmt, "sample")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "__addedAt")
        val _result: TicketRecord?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSv: Int
          _tmpSv = _stmt.getLong(_columnIndexOfSv).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpMode: String?
          if (_stmt.isNull(_columnIndexOfMode)) {
            _tmpMode = null
          } else {
            _tmpMode = _stmt.getText(_columnIndexOfMode)
          }
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpDep: String?
          if (_stmt.isNull(_columnIndexOfDep)) {
            _tmpDep = null
          } else {
            _tmpDep = _stmt.getText(_columnIndexOfDep)
          }
          val _tmpArr: String?
          if (_stmt.isNull(_columnIndexOfArr)) {
            _tmpArr = null
          } else {
            _tmpArr = _stmt.getText(_columnIndexOfArr)
          }
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpKm: Double?
          if (_stmt.isNull(_columnIndexOfKm)) {
            _tmpKm = null
          } else {
            _tmpKm = _stmt.getDouble(_columnIndexOfKm)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpTrain: String?
          if (_stmt.isNull(_columnIndexOfTrain)) {
            _tmpTrain = null
          } else {
            _tmpTrain = _stmt.getText(_columnIndexOfTrain)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpFrom: String?
          if (_stmt.isNull(_columnIndexOfFrom)) {
            _tmpFrom = null
          } else {
            _tmpFrom = _stmt.getText(_columnIndexOfFrom)
          }
          val _tmpTo: String?
          if (_stmt.isNull(_columnIndexOfTo)) {
            _tmpTo = null
          } else {
            _tmpTo = _stmt.getText(_columnIndexOfTo)
          }
          val _tmpFromCity: String?
          if (_stmt.isNull(_columnIndexOfFromCity)) {
            _tmpFromCity = null
          } else {
            _tmpFromCity = _stmt.getText(_columnIndexOfFromCity)
          }
          val _tmpToCity: String?
          if (_stmt.isNull(_columnIndexOfToCity)) {
            _tmpToCity = null
          } else {
            _tmpToCity = _stmt.getText(_columnIndexOfToCity)
          }
          val _tmpFromCode: String?
          if (_stmt.isNull(_columnIndexOfFromCode)) {
            _tmpFromCode = null
          } else {
            _tmpFromCode = _stmt.getText(_columnIndexOfFromCode)
          }
          val _tmpToCode: String?
          if (_stmt.isNull(_columnIndexOfToCode)) {
            _tmpToCode = null
          } else {
            _tmpToCode = _stmt.getText(_columnIndexOfToCode)
          }
          val _tmpCity: String?
          if (_stmt.isNull(_columnIndexOfCity)) {
            _tmpCity = null
          } else {
            _tmpCity = _stmt.getText(_columnIndexOfCity)
          }
          val _tmpDistrict: String?
          if (_stmt.isNull(_columnIndexOfDistrict)) {
            _tmpDistrict = null
          } else {
            _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpNameEn: String?
          if (_stmt.isNull(_columnIndexOfNameEn)) {
            _tmpNameEn = null
          } else {
            _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          }
          val _tmpSeatClass: String?
          if (_stmt.isNull(_columnIndexOfSeatClass)) {
            _tmpSeatClass = null
          } else {
            _tmpSeatClass = _stmt.getText(_columnIndexOfSeatClass)
          }
          val _tmpSeat: String?
          if (_stmt.isNull(_columnIndexOfSeat)) {
            _tmpSeat = null
          } else {
            _tmpSeat = _stmt.getText(_columnIndexOfSeat)
          }
          val _tmpCarriage: String?
          if (_stmt.isNull(_columnIndexOfCarriage)) {
            _tmpCarriage = null
          } else {
            _tmpCarriage = _stmt.getText(_columnIndexOfCarriage)
          }
          val _tmpGate: String?
          if (_stmt.isNull(_columnIndexOfGate)) {
            _tmpGate = null
          } else {
            _tmpGate = _stmt.getText(_columnIndexOfGate)
          }
          val _tmpTicketNo: String?
          if (_stmt.isNull(_columnIndexOfTicketNo)) {
            _tmpTicketNo = null
          } else {
            _tmpTicketNo = _stmt.getText(_columnIndexOfTicketNo)
          }
          val _tmpIdNo: String?
          if (_stmt.isNull(_columnIndexOfIdNo)) {
            _tmpIdNo = null
          } else {
            _tmpIdNo = _stmt.getText(_columnIndexOfIdNo)
          }
          val _tmpSeatPosition: String?
          if (_stmt.isNull(_columnIndexOfSeatPosition)) {
            _tmpSeatPosition = null
          } else {
            _tmpSeatPosition = _stmt.getText(_columnIndexOfSeatPosition)
          }
          val _tmpMachineNo: String?
          if (_stmt.isNull(_columnIndexOfMachineNo)) {
            _tmpMachineNo = null
          } else {
            _tmpMachineNo = _stmt.getText(_columnIndexOfMachineNo)
          }
          val _tmpNote1: String?
          if (_stmt.isNull(_columnIndexOfNote1)) {
            _tmpNote1 = null
          } else {
            _tmpNote1 = _stmt.getText(_columnIndexOfNote1)
          }
          val _tmpMarks: String?
          if (_stmt.isNull(_columnIndexOfMarks)) {
            _tmpMarks = null
          } else {
            _tmpMarks = _stmt.getText(_columnIndexOfMarks)
          }
          val _tmpModel: String?
          if (_stmt.isNull(_columnIndexOfModel)) {
            _tmpModel = null
          } else {
            _tmpModel = _stmt.getText(_columnIndexOfModel)
          }
          val _tmpEmu: String?
          if (_stmt.isNull(_columnIndexOfEmu)) {
            _tmpEmu = null
          } else {
            _tmpEmu = _stmt.getText(_columnIndexOfEmu)
          }
          val _tmpBureau: String?
          if (_stmt.isNull(_columnIndexOfBureau)) {
            _tmpBureau = null
          } else {
            _tmpBureau = _stmt.getText(_columnIndexOfBureau)
          }
          val _tmpOwner: String?
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          }
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpActype: String?
          if (_stmt.isNull(_columnIndexOfActype)) {
            _tmpActype = null
          } else {
            _tmpActype = _stmt.getText(_columnIndexOfActype)
          }
          val _tmpAcmfr: String?
          if (_stmt.isNull(_columnIndexOfAcmfr)) {
            _tmpAcmfr = null
          } else {
            _tmpAcmfr = _stmt.getText(_columnIndexOfAcmfr)
          }
          val _tmpFleet: String?
          if (_stmt.isNull(_columnIndexOfFleet)) {
            _tmpFleet = null
          } else {
            _tmpFleet = _stmt.getText(_columnIndexOfFleet)
          }
          val _tmpPunctuality: String?
          if (_stmt.isNull(_columnIndexOfPunctuality)) {
            _tmpPunctuality = null
          } else {
            _tmpPunctuality = _stmt.getText(_columnIndexOfPunctuality)
          }
          val _tmpDeviation: Double?
          if (_stmt.isNull(_columnIndexOfDeviation)) {
            _tmpDeviation = null
          } else {
            _tmpDeviation = _stmt.getDouble(_columnIndexOfDeviation)
          }
          val _tmpDepPlatform: String?
          if (_stmt.isNull(_columnIndexOfDepPlatform)) {
            _tmpDepPlatform = null
          } else {
            _tmpDepPlatform = _stmt.getText(_columnIndexOfDepPlatform)
          }
          val _tmpArrPlatform: String?
          if (_stmt.isNull(_columnIndexOfArrPlatform)) {
            _tmpArrPlatform = null
          } else {
            _tmpArrPlatform = _stmt.getText(_columnIndexOfArrPlatform)
          }
          val _tmpCi: Int?
          if (_stmt.isNull(_columnIndexOfCi)) {
            _tmpCi = null
          } else {
            _tmpCi = _stmt.getLong(_columnIndexOfCi).toInt()
          }
          val _tmpAirline: String?
          if (_stmt.isNull(_columnIndexOfAirline)) {
            _tmpAirline = null
          } else {
            _tmpAirline = _stmt.getText(_columnIndexOfAirline)
          }
          val _tmpAirlineCode: String?
          if (_stmt.isNull(_columnIndexOfAirlineCode)) {
            _tmpAirlineCode = null
          } else {
            _tmpAirlineCode = _stmt.getText(_columnIndexOfAirlineCode)
          }
          val _tmpDepTime: String?
          if (_stmt.isNull(_columnIndexOfDepTime)) {
            _tmpDepTime = null
          } else {
            _tmpDepTime = _stmt.getText(_columnIndexOfDepTime)
          }
          val _tmpLogoCustom: String?
          if (_stmt.isNull(_columnIndexOfLogoCustom)) {
            _tmpLogoCustom = null
          } else {
            _tmpLogoCustom = _stmt.getText(_columnIndexOfLogoCustom)
          }
          val _tmpLogoMode: String?
          if (_stmt.isNull(_columnIndexOfLogoMode)) {
            _tmpLogoMode = null
          } else {
            _tmpLogoMode = _stmt.getText(_columnIndexOfLogoMode)
          }
          val _tmpHeadLayout: String?
          if (_stmt.isNull(_columnIndexOfHeadLayout)) {
            _tmpHeadLayout = null
          } else {
            _tmpHeadLayout = _stmt.getText(_columnIndexOfHeadLayout)
          }
          val _tmpVenue: String?
          if (_stmt.isNull(_columnIndexOfVenue)) {
            _tmpVenue = null
          } else {
            _tmpVenue = _stmt.getText(_columnIndexOfVenue)
          }
          val _tmpCinema: String?
          if (_stmt.isNull(_columnIndexOfCinema)) {
            _tmpCinema = null
          } else {
            _tmpCinema = _stmt.getText(_columnIndexOfCinema)
          }
          val _tmpHall: String?
          if (_stmt.isNull(_columnIndexOfHall)) {
            _tmpHall = null
          } else {
            _tmpHall = _stmt.getText(_columnIndexOfHall)
          }
          val _tmpZone: String?
          if (_stmt.isNull(_columnIndexOfZone)) {
            _tmpZone = null
          } else {
            _tmpZone = _stmt.getText(_columnIndexOfZone)
          }
          val _tmpCount: Int?
          if (_stmt.isNull(_columnIndexOfCount)) {
            _tmpCount = null
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          }
          val _tmpEntrance: String?
          if (_stmt.isNull(_columnIndexOfEntrance)) {
            _tmpEntrance = null
          } else {
            _tmpEntrance = _stmt.getText(_columnIndexOfEntrance)
          }
          val _tmpTicketCode: String?
          if (_stmt.isNull(_columnIndexOfTicketCode)) {
            _tmpTicketCode = null
          } else {
            _tmpTicketCode = _stmt.getText(_columnIndexOfTicketCode)
          }
          val _tmpFormat: String?
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpServiceFee: Double?
          if (_stmt.isNull(_columnIndexOfServiceFee)) {
            _tmpServiceFee = null
          } else {
            _tmpServiceFee = _stmt.getDouble(_columnIndexOfServiceFee)
          }
          val _tmpVenueFee: Double?
          if (_stmt.isNull(_columnIndexOfVenueFee)) {
            _tmpVenueFee = null
          } else {
            _tmpVenueFee = _stmt.getDouble(_columnIndexOfVenueFee)
          }
          val _tmpSaleTime: String?
          if (_stmt.isNull(_columnIndexOfSaleTime)) {
            _tmpSaleTime = null
          } else {
            _tmpSaleTime = _stmt.getText(_columnIndexOfSaleTime)
          }
          val _tmpStaffNo: String?
          if (_stmt.isNull(_columnIndexOfStaffNo)) {
            _tmpStaffNo = null
          } else {
            _tmpStaffNo = _stmt.getText(_columnIndexOfStaffNo)
          }
          val _tmpChannel: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmpOrderNo: String?
          if (_stmt.isNull(_columnIndexOfOrderNo)) {
            _tmpOrderNo = null
          } else {
            _tmpOrderNo = _stmt.getText(_columnIndexOfOrderNo)
          }
          val _tmpTier: String?
          if (_stmt.isNull(_columnIndexOfTier)) {
            _tmpTier = null
          } else {
            _tmpTier = _stmt.getText(_columnIndexOfTier)
          }
          val _tmpTicketFormat: String?
          if (_stmt.isNull(_columnIndexOfTicketFormat)) {
            _tmpTicketFormat = null
          } else {
            _tmpTicketFormat = _stmt.getText(_columnIndexOfTicketFormat)
          }
          val _tmpAttendee: String?
          if (_stmt.isNull(_columnIndexOfAttendee)) {
            _tmpAttendee = null
          } else {
            _tmpAttendee = _stmt.getText(_columnIndexOfAttendee)
          }
          val _tmpSession: String?
          if (_stmt.isNull(_columnIndexOfSession)) {
            _tmpSession = null
          } else {
            _tmpSession = _stmt.getText(_columnIndexOfSession)
          }
          val _tmpTicketType: String?
          if (_stmt.isNull(_columnIndexOfTicketType)) {
            _tmpTicketType = null
          } else {
            _tmpTicketType = _stmt.getText(_columnIndexOfTicketType)
          }
          val _tmpEntrySlot: String?
          if (_stmt.isNull(_columnIndexOfEntrySlot)) {
            _tmpEntrySlot = null
          } else {
            _tmpEntrySlot = _stmt.getText(_columnIndexOfEntrySlot)
          }
          val _tmpEntryCode: String?
          if (_stmt.isNull(_columnIndexOfEntryCode)) {
            _tmpEntryCode = null
          } else {
            _tmpEntryCode = _stmt.getText(_columnIndexOfEntryCode)
          }
          val _tmpValidity: String?
          if (_stmt.isNull(_columnIndexOfValidity)) {
            _tmpValidity = null
          } else {
            _tmpValidity = _stmt.getText(_columnIndexOfValidity)
          }
          val _tmpRefundRule: String?
          if (_stmt.isNull(_columnIndexOfRefundRule)) {
            _tmpRefundRule = null
          } else {
            _tmpRefundRule = _stmt.getText(_columnIndexOfRefundRule)
          }
          val _tmpInclusions: String?
          if (_stmt.isNull(_columnIndexOfInclusions)) {
            _tmpInclusions = null
          } else {
            _tmpInclusions = _stmt.getText(_columnIndexOfInclusions)
          }
          val _tmpPoster: String?
          if (_stmt.isNull(_columnIndexOfPoster)) {
            _tmpPoster = null
          } else {
            _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          }
          val _tmpShip: String?
          if (_stmt.isNull(_columnIndexOfShip)) {
            _tmpShip = null
          } else {
            _tmpShip = _stmt.getText(_columnIndexOfShip)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpInvoiceNo: String?
          if (_stmt.isNull(_columnIndexOfInvoiceNo)) {
            _tmpInvoiceNo = null
          } else {
            _tmpInvoiceNo = _stmt.getText(_columnIndexOfInvoiceNo)
          }
          val _tmpFaceStyle: String?
          if (_stmt.isNull(_columnIndexOfFaceStyle)) {
            _tmpFaceStyle = null
          } else {
            _tmpFaceStyle = _stmt.getText(_columnIndexOfFaceStyle)
          }
          val _tmpFaceColor: String?
          if (_stmt.isNull(_columnIndexOfFaceColor)) {
            _tmpFaceColor = null
          } else {
            _tmpFaceColor = _stmt.getText(_columnIndexOfFaceColor)
          }
          val _tmpThumb: String?
          if (_stmt.isNull(_columnIndexOfThumb)) {
            _tmpThumb = null
          } else {
            _tmpThumb = _stmt.getText(_columnIndexOfThumb)
          }
          val _tmpAdjust: String?
          if (_stmt.isNull(_columnIndexOfAdjust)) {
            _tmpAdjust = null
          } else {
            _tmpAdjust = _stmt.getText(_columnIndexOfAdjust)
          }
          val _tmpTk: String?
          if (_stmt.isNull(_columnIndexOfTk)) {
            _tmpTk = null
          } else {
            _tmpTk = _stmt.getText(_columnIndexOfTk)
          }
          val _tmpSample: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfSample)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfSample).toInt()
          }
          _tmpSample = _tmp?.let { it != 0 }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpAddedAt: Long?
          if (_stmt.isNull(_columnIndexOfAddedAt)) {
            _tmpAddedAt = null
          } else {
            _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          }
          _result =
              TicketRecord(_tmpId,_tmpSv,_tmpKind,_tmpMode,_tmpDate,_tmpDep,_tmpArr,_tmpPrice,_tmpKm,_tmpStatus,_tmpNote,_tmpTrain,_tmpTitle,_tmpFrom,_tmpTo,_tmpFromCity,_tmpToCity,_tmpFromCode,_tmpToCode,_tmpCity,_tmpDistrict,_tmpName,_tmpNameEn,_tmpSeatClass,_tmpSeat,_tmpCarriage,_tmpGate,_tmpTicketNo,_tmpIdNo,_tmpSeatPosition,_tmpMachineNo,_tmpNote1,_tmpMarks,_tmpModel,_tmpEmu,_tmpBureau,_tmpOwner,_tmpTail,_tmpActype,_tmpAcmfr,_tmpFleet,_tmpPunctuality,_tmpDeviation,_tmpDepPlatform,_tmpArrPlatform,_tmpCi,_tmpAirline,_tmpAirlineCode,_tmpDepTime,_tmpLogoCustom,_tmpLogoMode,_tmpHeadLayout,_tmpVenue,_tmpCinema,_tmpHall,_tmpZone,_tmpCount,_tmpEntrance,_tmpTicketCode,_tmpFormat,_tmpLanguage,_tmpServiceFee,_tmpVenueFee,_tmpSaleTime,_tmpStaffNo,_tmpChannel,_tmpOrderNo,_tmpTier,_tmpTicketFormat,_tmpAttendee,_tmpSession,_tmpTicketType,_tmpEntrySlot,_tmpEntryCode,_tmpValidity,_tmpRefundRule,_tmpInclusions,_tmpPoster,_tmpShip,_tmpVia,_tmpInvoiceNo,_tmpFaceStyle,_tmpFaceColor,_tmpThumb,_tmpAdjust,_tmpTk,_tmpSample,_tmpCreatedAt,_tmpUpdatedAt,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun idsWithHeavyThumb(maxChars: Int): List<String> {
    val _sql: String = "SELECT id FROM records WHERE thumb IS NOT NULL AND length(thumb) > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, maxChars.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun thumbChunk(
    id: String,
    start: Int,
    len: Int,
  ): String? {
    val _sql: String = "SELECT substr(thumb, ?, ?) FROM records WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, len.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM records WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM records"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun updateThumb(id: String, thumb: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE records SET thumb = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (thumb == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, thumb)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
