package es.zaltaren.sdk.internal

/**
 * Reads the ModelAps from the disk repository.
 */
internal class ModelApsReader(private val diskRepository: DiskRepository) {

    /**
     * Log tag taken from the class's simple name.
     */
    private companion object {
        @JvmStatic
        private val TAG = ModelApsReader::class.java.simpleName
    }

}
