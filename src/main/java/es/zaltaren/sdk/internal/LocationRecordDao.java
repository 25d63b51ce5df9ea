package es.zaltaren.sdk.internal;

import java.util.List;

/**
 * Storage access for LocationRecord entries, looked up per building and by timestamp.
 */
public interface LocationRecordDao {
    java.util.List<LocationRecord> findByBuilding(java.lang.String buildingIdentifier, long timeStamp);
    java.util.List<LocationRecord> findByBuildingRange(java.lang.String buildingIdentifier, long timeStampFrom, long timeStampTo);
    List<Long> getAllIds();

    void delete(List<LocationRecord> locationRecords);

    void insert(LocationRecord... record);
}
