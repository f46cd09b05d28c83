/*
 * Describes the app's station store to the SQLite layer and hands out its data access object. The
 * open delegate creates one full-text table and a row holding the schema hash on first open, then
 * checks on later opens that the live table still matches the expected column set. The
 * invalidation tracker maps writes to the full-text shadow table back to Station so observers of
 * Station hear about them. stationDao lazily builds one StationDao_Impl per database instance and
 * shares it among callers.
 */
package com.gartaria.alt.fuel.stations;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StationDatabase_Impl extends StationDatabase {
  // Created on the first stationDao call and reused afterwards; volatile so a thread that skips
  // the lock still sees a fully built instance.
  private volatile StationDao _stationDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // 16 is the schema version; the first hash must equal the one written to room_master_table
    // below, or the stored identity will not match the expected one.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(16, "8582cd87c79d5c01179ae02cb468dacf", "4e6768b0fbdbc65dee5c17fd3703f826") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Every column is TEXT in an FTS4 virtual table with no declared key; this exact statement
        // is repeated in onValidateSchema, so a change to one must be copied to the other.
        SQLite.execSQL(connection, "CREATE VIRTUAL TABLE IF NOT EXISTS `Station` USING FTS4(`name` TEXT, `streetAddress` TEXT, `city` TEXT, `state` TEXT, `zip` TEXT, `phone` TEXT, `statusCode` TEXT, `expectedDate` TEXT, `groupsWithAccessCode` TEXT, `accessDaysTime` TEXT, `cardsAccepted` TEXT, `cngDispenserNum` TEXT, `cngOnSiteRenewableSource` TEXT, `cngTotalCompressionCapacity` TEXT, `cngStorageCapacity` TEXT, `cngFillType` TEXT, `cngPsi` TEXT, `cngVehicleClass` TEXT, `latitude` TEXT, `longitude` TEXT, `dateLastConfirmed` TEXT, `updatedAt` TEXT, `hydrogenStatusLink` TEXT, `hydrogenIsRetail` TEXT, `accessCode` TEXT, `accessDetailCode` TEXT, `facilityType` TEXT, `hydrogenPressures` TEXT, `hydrogenStandards` TEXT, `hydrogenStatusId` TEXT, `biodieselBlends` TEXT, `e85BlenderPump` TEXT, `e85OtherBlends` TEXT, `lpgNozzleTypes` TEXT, `evLevel1EvseNum` TEXT, `evLevel2EvseNum` TEXT, `evDcFastNum` TEXT, `evOtherEvse` TEXT, `evConnectorTypes` TEXT, `evPricing` TEXT, `lngVehicleClass` TEXT, `nrelStationId` TEXT)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single hash row, so running this again
        // overwrites instead of adding a row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8582cd87c79d5c01179ae02cb468dacf')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only Station is dropped; room_master_table stays.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Station`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so change tracking is set up for this connection before any query
        // observes Station.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes the full-text content sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Capacity 42 matches the 42 column names added below, one per column in the CREATE
        // statement.
        final Set<String> _columnsStation = new HashSet<String>(42);
        _columnsStation.add("name");
        _columnsStation.add("streetAddress");
        _columnsStation.add("city");
        _columnsStation.add("state");
        _columnsStation.add("zip");
        _columnsStation.add("phone");
        _columnsStation.add("statusCode");
        _columnsStation.add("expectedDate");
        _columnsStation.add("groupsWithAccessCode");
        _columnsStation.add("accessDaysTime");
        _columnsStation.add("cardsAccepted");
        _columnsStation.add("cngDispenserNum");
        _columnsStation.add("cngOnSiteRenewableSource");
        _columnsStation.add("cngTotalCompressionCapacity");
        _columnsStation.add("cngStorageCapacity");
        _columnsStation.add("cngFillType");
        _columnsStation.add("cngPsi");
        _columnsStation.add("cngVehicleClass");
        _columnsStation.add("latitude");
        _columnsStation.add("longitude");
        _columnsStation.add("dateLastConfirmed");
        _columnsStation.add("updatedAt");
        _columnsStation.add("hydrogenStatusLink");
        _columnsStation.add("hydrogenIsRetail");
        _columnsStation.add("accessCode");
        _columnsStation.add("accessDetailCode");
        _columnsStation.add("facilityType");
        _columnsStation.add("hydrogenPressures");
        _columnsStation.add("hydrogenStandards");
        _columnsStation.add("hydrogenStatusId");
        _columnsStation.add("biodieselBlends");
        _columnsStation.add("e85BlenderPump");
        _columnsStation.add("e85OtherBlends");
        _columnsStation.add("lpgNozzleTypes");
        _columnsStation.add("evLevel1EvseNum");
        _columnsStation.add("evLevel2EvseNum");
        _columnsStation.add("evDcFastNum");
        _columnsStation.add("evOtherEvse");
        _columnsStation.add("evConnectorTypes");
        _columnsStation.add("evPricing");
        _columnsStation.add("lngVehicleClass");
        _columnsStation.add("nrelStationId");
        // Expected shape built from the same column names and SQL used in createAllTables;
        // equality compares table name, columns and the options parsed from that SQL.
        final FtsTableInfo _infoStation = new FtsTableInfo("Station", _columnsStation, "CREATE VIRTUAL TABLE IF NOT EXISTS `Station` USING FTS4(`name` TEXT, `streetAddress` TEXT, `city` TEXT, `state` TEXT, `zip` TEXT, `phone` TEXT, `statusCode` TEXT, `expectedDate` TEXT, `groupsWithAccessCode` TEXT, `accessDaysTime` TEXT, `cardsAccepted` TEXT, `cngDispenserNum` TEXT, `cngOnSiteRenewableSource` TEXT, `cngTotalCompressionCapacity` TEXT, `cngStorageCapacity` TEXT, `cngFillType` TEXT, `cngPsi` TEXT, `cngVehicleClass` TEXT, `latitude` TEXT, `longitude` TEXT, `dateLastConfirmed` TEXT, `updatedAt` TEXT, `hydrogenStatusLink` TEXT, `hydrogenIsRetail` TEXT, `accessCode` TEXT, `accessDetailCode` TEXT, `facilityType` TEXT, `hydrogenPressures` TEXT, `hydrogenStandards` TEXT, `hydrogenStatusId` TEXT, `biodieselBlends` TEXT, `e85BlenderPump` TEXT, `e85OtherBlends` TEXT, `lpgNozzleTypes` TEXT, `evLevel1EvseNum` TEXT, `evLevel2EvseNum` TEXT, `evDcFastNum` TEXT, `evOtherEvse` TEXT, `evConnectorTypes` TEXT, `evPricing` TEXT, `lngVehicleClass` TEXT, `nrelStationId` TEXT)");
        final FtsTableInfo _existingStation = FtsTableInfo.read(connection, "Station");
        // Any difference, such as a column added here but not in the stored table, yields an
        // invalid result whose message shows both the expected and the found table info.
        if (!_infoStation.equals(_existingStation)) {
          return new RoomOpenDelegate.ValidationResult(false, "Station(com.gartaria.alt.fuel.stations.Station).\n"
                  + " Expected:\n" + _infoStation + "\n"
                  + " Found:\n" + _existingStation);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(1);
    // FTS4 keeps row text in Station_content, so writes reported on that table are treated as
    // changes to Station.
    _shadowTablesMap.put("Station", "Station_content");
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No views are declared, and Station is the only table observers can watch.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Station");
  }

  @Override
  public void clearAllTables() {
    // Empties Station only; false tells the clear step that there are no foreign keys to account
    // for.
    super.performClear(false, "Station");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // StationDao is the only entry, so converter checks cover just the converters that
    // StationDao_Impl reports.
    _typeConvertersMap.put(StationDao.class, StationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty set: no auto-migration spec classes are required.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Always empty, so this class supplies no automatic step between schema versions.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public StationDao stationDao() {
    // Fast path with no lock once the field is set; if two threads both see null, the second check
    // inside the lock lets only the first build StationDao_Impl, and the other returns that same
    // instance.
    if (_stationDao != null) {
      return _stationDao;
    } else {
      synchronized(this) {
        if(_stationDao == null) {
          _stationDao = new StationDao_Impl(this);
        }
        return _stationDao;
      }
    }
  }
}
