/*
 * Storage interface for location records: lookups by building and timestamp or range, id listing,
 * batch delete and varargs insert.
 */
package es.zaltaren.sdk.internal;

import java.util.List;

public interface LocationRecordDao {
    List<LocationRecord> findByBuilding(String buildingIdentifier, long timeStamp);
    List<LocationRecord> findByBuildingRange(String buildingIdentifier, long timeStampFrom, long timeStampTo);
    List<Long> getAllIds();

    void delete(List<LocationRecord> locationRecords);

    void insert(LocationRecord... record);
}
