/*
 * Maps rows of the Station table into Station objects for a paged list. The single query method,
 * getAll, builds one fixed SELECT over 42 Station columns and wraps it in a factory. Each data
 * source that factory creates runs the query page by page through Room's limit/offset paging and
 * turns every row into a Station. Two list-valued columns go through a shared Converters instance;
 * every other column is passed on as a nullable String. The only state kept between calls is the
 * database handle and that converter instance, both set when the object is built.
 */
package com.gartaria.alt.fuel.stations;

import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements StationDao against the RoomDatabase passed in. It holds no cached rows; each data
 * source created from getAll reads its pages from the database itself.
 */
public final class StationDao_Impl implements StationDao {
  /**
   * Database the paged data sources query; it is set once in the constructor and shared by every
   * factory and data source this object hands out.
   */
  private final RoomDatabase db;

  /**
   * One converter instance shared by all rows and all data sources from this DAO; it is used only
   * to turn the hydrogen pressure and hydrogen standard columns into lists.
   */
  private final Converters converters = new Converters();

  /**
   * Stores the database without opening or querying it; no SQL runs until a data source made by
   * getAll loads a page.
   */
  public StationDao_Impl(RoomDatabase db) {
    this.db = db;
  }

  /**
   * Reports an empty list of converter classes, so no converter object has to be provided from
   * outside; the Converters field above is created by this class itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns a factory rather than a list, so the paging library can create a fresh data source
   * each time the old one is invalidated, and every one of them pages through the same query.
   */
  @Override
  public DataSource.Factory<Integer, com.gartaria.alt.fuel.stations.Station> getAll() {
    // Column order here fixes the cursor indices below: name is column 0, streetAddress 1, and so
    // on up to nrelStationId at 41. There is no WHERE or ORDER BY, so every Station row is
    // returned in whatever order SQLite gives.
    final String _sql = "SELECT `Station`.`name` AS `name`, `Station`.`streetAddress` AS `streetAddress`, `Station`.`city` AS `city`, `Station`.`state` AS `state`, `Station`.`zip` AS `zip`, `Station`.`phone` AS `phone`, `Station`.`statusCode` AS `statusCode`, `Station`.`expectedDate` AS `expectedDate`, `Station`.`groupsWithAccessCode` AS `groupsWithAccessCode`, `Station`.`accessDaysTime` AS `accessDaysTime`, `Station`.`cardsAccepted` AS `cardsAccepted`, `Station`.`cngDispenserNum` AS `cngDispenserNum`, `Station`.`cngOnSiteRenewableSource` AS `cngOnSiteRenewableSource`, `Station`.`cngTotalCompressionCapacity` AS `cngTotalCompressionCapacity`, `Station`.`cngStorageCapacity` AS `cngStorageCapacity`, `Station`.`cngFillType` AS `cngFillType`, `Station`.`cngPsi` AS `cngPsi`, `Station`.`cngVehicleClass` AS `cngVehicleClass`, `Station`.`latitude` AS `latitude`, `Station`.`longitude` AS `longitude`, `Station`.`dateLastConfirmed` AS `dateLastConfirmed`, `Station`.`updatedAt` AS `updatedAt`, `Station`.`hydrogenStatusLink` AS `hydrogenStatusLink`, `Station`.`hydrogenIsRetail` AS `hydrogenIsRetail`, `Station`.`accessCode` AS `accessCode`, `Station`.`accessDetailCode` AS `accessDetailCode`, `Station`.`facilityType` AS `facilityType`, `Station`.`hydrogenPressures` AS `hydrogenPressures`, `Station`.`hydrogenStandards` AS `hydrogenStandards`, `Station`.`hydrogenStatusId` AS `hydrogenStatusId`, `Station`.`biodieselBlends` AS `biodieselBlends`, `Station`.`e85BlenderPump` AS `e85BlenderPump`, `Station`.`e85OtherBlends` AS `e85OtherBlends`, `Station`.`lpgNozzleTypes` AS `lpgNozzleTypes`, `Station`.`evLevel1EvseNum` AS `evLevel1EvseNum`, `Station`.`evLevel2EvseNum` AS `evLevel2EvseNum`, `Station`.`evDcFastNum` AS `evDcFastNum`, `Station`.`evOtherEvse` AS `evOtherEvse`, `Station`.`evConnectorTypes` AS `evConnectorTypes`, `Station`.`evPricing` AS `evPricing`, `Station`.`lngVehicleClass` AS `lngVehicleClass`, `Station`.`nrelStationId` AS `nrelStationId` FROM Station";
    // Acquired with zero bind arguments because the SQL has no placeholders. This one statement is
    // captured by the factory and shared by every data source it creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each create call builds a new data source around the same database, statement and table
    // name, which is what lets the pager start over after the data changes.
    return new DataSource.Factory<Integer, com.gartaria.alt.fuel.stations.Station>() {
      @Override
      public LimitOffsetDataSource<com.gartaria.alt.fuel.stations.Station> create() {
        // The Station table name tells the data source which table to watch, so a write to Station
        // invalidates it and the pager asks the factory for a new one; the two flags are passed to
        // the library unchanged.
        return new LimitOffsetDataSource<com.gartaria.alt.fuel.stations.Station>(db, _statement, false, true, "Station") {
          // Called by the limit/offset data source with a statement already positioned before the
          // first row of one page, and turns that page into a list. With no rows, step returns
          // false at once and an empty list comes back.
          @Override
          protected List<com.gartaria.alt.fuel.stations.Station> convertRows(SQLiteStatement stmt) {
            // The indices are fixed numbers instead of lookups by column name, so they are correct
            // only while they follow the SELECT's column order; adding, removing or moving a
            // column in the SQL means renumbering every index after it.
            final int _cursorIndexOfName = 0;
            final int _cursorIndexOfStreetAddress = 1;
            final int _cursorIndexOfCity = 2;
            final int _cursorIndexOfState = 3;
            final int _cursorIndexOfZip = 4;
            final int _cursorIndexOfPhone = 5;
            final int _cursorIndexOfStatusCode = 6;
            final int _cursorIndexOfExpectedDate = 7;
            final int _cursorIndexOfGroupsWithAccessCode = 8;
            final int _cursorIndexOfAccessDaysTime = 9;
            final int _cursorIndexOfCardsAccepted = 10;
            final int _cursorIndexOfCngDispenserNum = 11;
            final int _cursorIndexOfCngOnSiteRenewableSource = 12;
            final int _cursorIndexOfCngTotalCompressionCapacity = 13;
            final int _cursorIndexOfCngStorageCapacity = 14;
            final int _cursorIndexOfCngFillType = 15;
            final int _cursorIndexOfCngPsi = 16;
            final int _cursorIndexOfCngVehicleClass = 17;
            // Latitude and longitude are read as text like the other columns and reach Station as
            // Strings, not numbers.
            final int _cursorIndexOfLatitude = 18;
            final int _cursorIndexOfLongitude = 19;
            final int _cursorIndexOfDateLastConfirmed = 20;
            final int _cursorIndexOfUpdatedAt = 21;
            final int _cursorIndexOfHydrogenStatusLink = 22;
            final int _cursorIndexOfHydrogenIsRetail = 23;
            final int _cursorIndexOfAccessCode = 24;
            final int _cursorIndexOfAccessDetailCode = 25;
            final int _cursorIndexOfFacilityType = 26;
            final int _cursorIndexOfHydrogenPressures = 27;
            final int _cursorIndexOfHydrogenStandards = 28;
            final int _cursorIndexOfHydrogenStatusId = 29;
            final int _cursorIndexOfBiodieselBlends = 30;
            final int _cursorIndexOfE85BlenderPump = 31;
            final int _cursorIndexOfE85OtherBlends = 32;
            final int _cursorIndexOfLpgNozzleTypes = 33;
            final int _cursorIndexOfEvLevel1EvseNum = 34;
            final int _cursorIndexOfEvLevel2EvseNum = 35;
            final int _cursorIndexOfEvDcFastNum = 36;
            final int _cursorIndexOfEvOtherEvse = 37;
            final int _cursorIndexOfEvConnectorTypes = 38;
            final int _cursorIndexOfEvPricing = 39;
            final int _cursorIndexOfLngVehicleClass = 40;
            // The last index, 41, matches the 42nd and final column in the SELECT, so the count of
            // selected columns and of indices stays equal.
            final int _cursorIndexOfNrelStationId = 41;
            // A new list for each page, filled in row order and handed back to the data source.
            final List<com.gartaria.alt.fuel.stations.Station> _result = new ArrayList<com.gartaria.alt.fuel.stations.Station>();
            // Each call to step moves to the next row of the page and returns false after the last
            // row, which ends the loop.
            while(stmt.step()) {
              final com.gartaria.alt.fuel.stations.Station _item;
              final String _tmpName;
              // Every plain column follows this pattern: SQL NULL becomes a Java null and anything
              // else is read as text, so an empty string and a NULL stay distinct in the Station
              // object.
              if (stmt.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = stmt.getText(_cursorIndexOfName);
              }
              final String _tmpStreetAddress;
              if (stmt.isNull(_cursorIndexOfStreetAddress)) {
                _tmpStreetAddress = null;
              } else {
                _tmpStreetAddress = stmt.getText(_cursorIndexOfStreetAddress);
              }
              final String _tmpCity;
              if (stmt.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = stmt.getText(_cursorIndexOfCity);
              }
              final String _tmpState;
              if (stmt.isNull(_cursorIndexOfState)) {
                _tmpState = null;
              } else {
                _tmpState = stmt.getText(_cursorIndexOfState);
              }
              final String _tmpZip;
              if (stmt.isNull(_cursorIndexOfZip)) {
                _tmpZip = null;
              } else {
                _tmpZip = stmt.getText(_cursorIndexOfZip);
              }
              final String _tmpPhone;
              if (stmt.isNull(_cursorIndexOfPhone)) {
                _tmpPhone = null;
              } else {
                _tmpPhone = stmt.getText(_cursorIndexOfPhone);
              }
              final String _tmpStatusCode;
              if (stmt.isNull(_cursorIndexOfStatusCode)) {
                _tmpStatusCode = null;
              } else {
                _tmpStatusCode = stmt.getText(_cursorIndexOfStatusCode);
              }
              final String _tmpExpectedDate;
              if (stmt.isNull(_cursorIndexOfExpectedDate)) {
                _tmpExpectedDate = null;
              } else {
                _tmpExpectedDate = stmt.getText(_cursorIndexOfExpectedDate);
              }
              final String _tmpGroupsWithAccessCode;
              if (stmt.isNull(_cursorIndexOfGroupsWithAccessCode)) {
                _tmpGroupsWithAccessCode = null;
              } else {
                _tmpGroupsWithAccessCode = stmt.getText(_cursorIndexOfGroupsWithAccessCode);
              }
              final String _tmpAccessDaysTime;
              if (stmt.isNull(_cursorIndexOfAccessDaysTime)) {
                _tmpAccessDaysTime = null;
              } else {
                _tmpAccessDaysTime = stmt.getText(_cursorIndexOfAccessDaysTime);
              }
              final String _tmpCardsAccepted;
              if (stmt.isNull(_cursorIndexOfCardsAccepted)) {
                _tmpCardsAccepted = null;
              } else {
                _tmpCardsAccepted = stmt.getText(_cursorIndexOfCardsAccepted);
              }
              final String _tmpCngDispenserNum;
              if (stmt.isNull(_cursorIndexOfCngDispenserNum)) {
                _tmpCngDispenserNum = null;
              } else {
                _tmpCngDispenserNum = stmt.getText(_cursorIndexOfCngDispenserNum);
              }
              final String _tmpCngOnSiteRenewableSource;
              if (stmt.isNull(_cursorIndexOfCngOnSiteRenewableSource)) {
                _tmpCngOnSiteRenewableSource = null;
              } else {
                _tmpCngOnSiteRenewableSource = stmt.getText(_cursorIndexOfCngOnSiteRenewableSource);
              }
              final String _tmpCngTotalCompressionCapacity;
              if (stmt.isNull(_cursorIndexOfCngTotalCompressionCapacity)) {
                _tmpCngTotalCompressionCapacity = null;
              } else {
                _tmpCngTotalCompressionCapacity = stmt.getText(_cursorIndexOfCngTotalCompressionCapacity);
              }
              final String _tmpCngStorageCapacity;
              if (stmt.isNull(_cursorIndexOfCngStorageCapacity)) {
                _tmpCngStorageCapacity = null;
              } else {
                _tmpCngStorageCapacity = stmt.getText(_cursorIndexOfCngStorageCapacity);
              }
              final String _tmpCngFillType;
              if (stmt.isNull(_cursorIndexOfCngFillType)) {
                _tmpCngFillType = null;
              } else {
                _tmpCngFillType = stmt.getText(_cursorIndexOfCngFillType);
              }
              final String _tmpCngPsi;
              if (stmt.isNull(_cursorIndexOfCngPsi)) {
                _tmpCngPsi = null;
              } else {
                _tmpCngPsi = stmt.getText(_cursorIndexOfCngPsi);
              }
              final String _tmpCngVehicleClass;
              if (stmt.isNull(_cursorIndexOfCngVehicleClass)) {
                _tmpCngVehicleClass = null;
              } else {
                _tmpCngVehicleClass = stmt.getText(_cursorIndexOfCngVehicleClass);
              }
              // Same null-or-text read as above, applied to the latitude column at index 18.
              final String _tmpLatitude;
              if (stmt.isNull(_cursorIndexOfLatitude)) {
                _tmpLatitude = null;
              } else {
                _tmpLatitude = stmt.getText(_cursorIndexOfLatitude);
              }
              final String _tmpLongitude;
              if (stmt.isNull(_cursorIndexOfLongitude)) {
                _tmpLongitude = null;
              } else {
                _tmpLongitude = stmt.getText(_cursorIndexOfLongitude);
              }
              final String _tmpDateLastConfirmed;
              if (stmt.isNull(_cursorIndexOfDateLastConfirmed)) {
                _tmpDateLastConfirmed = null;
              } else {
                _tmpDateLastConfirmed = stmt.getText(_cursorIndexOfDateLastConfirmed);
              }
              final String _tmpUpdatedAt;
              if (stmt.isNull(_cursorIndexOfUpdatedAt)) {
                _tmpUpdatedAt = null;
              } else {
                _tmpUpdatedAt = stmt.getText(_cursorIndexOfUpdatedAt);
              }
              final String _tmpHydrogenStatusLink;
              if (stmt.isNull(_cursorIndexOfHydrogenStatusLink)) {
                _tmpHydrogenStatusLink = null;
              } else {
                _tmpHydrogenStatusLink = stmt.getText(_cursorIndexOfHydrogenStatusLink);
              }
              final String _tmpHydrogenIsRetail;
              if (stmt.isNull(_cursorIndexOfHydrogenIsRetail)) {
                _tmpHydrogenIsRetail = null;
              } else {
                _tmpHydrogenIsRetail = stmt.getText(_cursorIndexOfHydrogenIsRetail);
              }
              final String _tmpAccessCode;
              if (stmt.isNull(_cursorIndexOfAccessCode)) {
                _tmpAccessCode = null;
              } else {
                _tmpAccessCode = stmt.getText(_cursorIndexOfAccessCode);
              }
              final String _tmpAccessDetailCode;
              if (stmt.isNull(_cursorIndexOfAccessDetailCode)) {
                _tmpAccessDetailCode = null;
              } else {
                _tmpAccessDetailCode = stmt.getText(_cursorIndexOfAccessDetailCode);
              }
              final String _tmpFacilityType;
              if (stmt.isNull(_cursorIndexOfFacilityType)) {
                _tmpFacilityType = null;
              } else {
                _tmpFacilityType = stmt.getText(_cursorIndexOfFacilityType);
              }
              // The two hydrogen list fields are read differently: the column is first read into a
              // temporary String with the same null check, then converted into a List of Strings.
              final List<String> _tmpHydrogenPressures;
              final String _tmp;
              if (stmt.isNull(_cursorIndexOfHydrogenPressures)) {
                _tmp = null;
              } else {
                _tmp = stmt.getText(_cursorIndexOfHydrogenPressures);
              }
              // The raw text, which may be null when the column is NULL, is handed straight to
              // converters.fromString; what a null or empty value turns into is decided there, not
              // here.
              _tmpHydrogenPressures = converters.fromString(_tmp);
              final List<String> _tmpHydrogenStandards;
              final String _tmp_1;
              if (stmt.isNull(_cursorIndexOfHydrogenStandards)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = stmt.getText(_cursorIndexOfHydrogenStandards);
              }
              // A second temporary variable is needed because the first one is final and already
              // holds the hydrogen pressures text; the same conversion then produces the hydrogen
              // standards list.
              _tmpHydrogenStandards = converters.fromString(_tmp_1);
              final String _tmpHydrogenStatusId;
              if (stmt.isNull(_cursorIndexOfHydrogenStatusId)) {
                _tmpHydrogenStatusId = null;
              } else {
                _tmpHydrogenStatusId = stmt.getText(_cursorIndexOfHydrogenStatusId);
              }
              final String _tmpBiodieselBlends;
              if (stmt.isNull(_cursorIndexOfBiodieselBlends)) {
                _tmpBiodieselBlends = null;
              } else {
                _tmpBiodieselBlends = stmt.getText(_cursorIndexOfBiodieselBlends);
              }
              final String _tmpE85BlenderPump;
              if (stmt.isNull(_cursorIndexOfE85BlenderPump)) {
                _tmpE85BlenderPump = null;
              } else {
                _tmpE85BlenderPump = stmt.getText(_cursorIndexOfE85BlenderPump);
              }
              final String _tmpE85OtherBlends;
              if (stmt.isNull(_cursorIndexOfE85OtherBlends)) {
                _tmpE85OtherBlends = null;
              } else {
                _tmpE85OtherBlends = stmt.getText(_cursorIndexOfE85OtherBlends);
              }
              final String _tmpLpgNozzleTypes;
              if (stmt.isNull(_cursorIndexOfLpgNozzleTypes)) {
                _tmpLpgNozzleTypes = null;
              } else {
                _tmpLpgNozzleTypes = stmt.getText(_cursorIndexOfLpgNozzleTypes);
              }
              final String _tmpEvLevel1EvseNum;
              if (stmt.isNull(_cursorIndexOfEvLevel1EvseNum)) {
                _tmpEvLevel1EvseNum = null;
              } else {
                _tmpEvLevel1EvseNum = stmt.getText(_cursorIndexOfEvLevel1EvseNum);
              }
              final String _tmpEvLevel2EvseNum;
              if (stmt.isNull(_cursorIndexOfEvLevel2EvseNum)) {
                _tmpEvLevel2EvseNum = null;
              } else {
                _tmpEvLevel2EvseNum = stmt.getText(_cursorIndexOfEvLevel2EvseNum);
              }
              final String _tmpEvDcFastNum;
              if (stmt.isNull(_cursorIndexOfEvDcFastNum)) {
                _tmpEvDcFastNum = null;
              } else {
                _tmpEvDcFastNum = stmt.getText(_cursorIndexOfEvDcFastNum);
              }
              final String _tmpEvOtherEvse;
              if (stmt.isNull(_cursorIndexOfEvOtherEvse)) {
                _tmpEvOtherEvse = null;
              } else {
                _tmpEvOtherEvse = stmt.getText(_cursorIndexOfEvOtherEvse);
              }
              final String _tmpEvConnectorTypes;
              if (stmt.isNull(_cursorIndexOfEvConnectorTypes)) {
                _tmpEvConnectorTypes = null;
              } else {
                _tmpEvConnectorTypes = stmt.getText(_cursorIndexOfEvConnectorTypes);
              }
              final String _tmpEvPricing;
              if (stmt.isNull(_cursorIndexOfEvPricing)) {
                _tmpEvPricing = null;
              } else {
                _tmpEvPricing = stmt.getText(_cursorIndexOfEvPricing);
              }
              final String _tmpLngVehicleClass;
              if (stmt.isNull(_cursorIndexOfLngVehicleClass)) {
                _tmpLngVehicleClass = null;
              } else {
                _tmpLngVehicleClass = stmt.getText(_cursorIndexOfLngVehicleClass);
              }
              final String _tmpNrelStationId;
              if (stmt.isNull(_cursorIndexOfNrelStationId)) {
                _tmpNrelStationId = null;
              } else {
                _tmpNrelStationId = stmt.getText(_cursorIndexOfNrelStationId);
              }
              // Arguments are positional, so their order must match Station's constructor exactly:
              // 42 values in the same order as the SELECT, with the two converted lists in
              // positions 28 and 29 and every other argument a String.
              _item = new com.gartaria.alt.fuel.stations.Station(_tmpName,_tmpStreetAddress,_tmpCity,_tmpState,_tmpZip,_tmpPhone,_tmpStatusCode,_tmpExpectedDate,_tmpGroupsWithAccessCode,_tmpAccessDaysTime,_tmpCardsAccepted,_tmpCngDispenserNum,_tmpCngOnSiteRenewableSource,_tmpCngTotalCompressionCapacity,_tmpCngStorageCapacity,_tmpCngFillType,_tmpCngPsi,_tmpCngVehicleClass,_tmpLatitude,_tmpLongitude,_tmpDateLastConfirmed,_tmpUpdatedAt,_tmpHydrogenStatusLink,_tmpHydrogenIsRetail,_tmpAccessCode,_tmpAccessDetailCode,_tmpFacilityType,_tmpHydrogenPressures,_tmpHydrogenStandards,_tmpHydrogenStatusId,_tmpBiodieselBlends,_tmpE85BlenderPump,_tmpE85OtherBlends,_tmpLpgNozzleTypes,_tmpEvLevel1EvseNum,_tmpEvLevel2EvseNum,_tmpEvDcFastNum,_tmpEvOtherEvse,_tmpEvConnectorTypes,_tmpEvPricing,_tmpLngVehicleClass,_tmpNrelStationId);
              // Rows are appended in the order the statement returns them, so within a page the
              // list keeps the database's row order.
              _result.add(_item);
            }
            // The list holds only the rows of the current page; which rows that covers is set by
            // the limit and offset the data source applies to the statement.
            return _result;
          }
        };
      }
    };
  }
}
