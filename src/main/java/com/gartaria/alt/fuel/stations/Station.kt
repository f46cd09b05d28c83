/*
 * Defines one row of a Room full-text-search (FTS4) table of fuel stations, so every column can be
 * matched by text search. Nearly every field is a nullable string, including coordinates and
 * dates. The two hydrogen lists are stored through the converters registered on StationDatabase.
 */
package com.gartaria.alt.fuel.stations

import androidx.room.Entity
import androidx.room.Fts4
import java.io.Serializable

/**
 * FTS4 tables use Room's implicit rowid, so no primary key field is declared. Serializable lets a
 * station be put into an Intent or Bundle.
 */
@Fts4
@Entity
class Station(
        val name: String?,
        val streetAddress: String?,
        val city: String?,
        val state: String?,
        val zip: String?,
        val phone: String?,
        val statusCode: String?,
        val expectedDate: String?,
        val groupsWithAccessCode: String?,
        val accessDaysTime: String?,
        val cardsAccepted: String?,
        val cngDispenserNum: String?,
        val cngOnSiteRenewableSource: String?,
        val cngTotalCompressionCapacity: String?,
        val cngStorageCapacity: String?,
        val cngFillType: String?,
        val cngPsi: String?,
        val cngVehicleClass: String?,
        val latitude: String?,
        val longitude: String?,
        val dateLastConfirmed: String?,
        val updatedAt: String?,
        val hydrogenStatusLink: String?,
        val hydrogenIsRetail: String?,
        val accessCode: String?,
        val accessDetailCode: String?,
        val facilityType: String?,
        val hydrogenPressures: List<String>?,
        val hydrogenStandards: List<String>?,
        val hydrogenStatusId: String?,
        val biodieselBlends: String?,
        val e85BlenderPump: String?,
        val e85OtherBlends: String?,
        val lpgNozzleTypes: String?,
        val evLevel1EvseNum: String?,
        val evLevel2EvseNum: String?,
        val evDcFastNum: String?,
        val evOtherEvse: String?,
        val evConnectorTypes: String?,
        val evPricing: String?,
        val lngVehicleClass: String?,
        val nrelStationId: String?) : Serializable
