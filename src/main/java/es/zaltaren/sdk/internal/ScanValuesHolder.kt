/*
 * Holds cached scan values and optional header settings. values must be assigned before it is
 * read.
 */
package es.zaltaren.sdk.internal

class ScanValuesHolder {
  lateinit var values: List<CacheItem>
  var scanSettings: CacheHeader? = null
}
