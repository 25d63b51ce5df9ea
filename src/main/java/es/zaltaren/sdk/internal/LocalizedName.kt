/*
 * Returns the "name_<langCode>" custom field, for example "name_es", and otherwise returns name.
 */
package es.zaltaren.sdk.internal

internal fun getLocalizedName(langCode: String, name: String, customFields: Map<String, String>): String {
    return customFields["name_${langCode}"] ?: name
}
