// Stand-in for the Anura SDK's measurement screen options.
package ai.dordevik.anurasdk.views.utils

class MeasurementUIConfiguration {
    enum class MeasurementOutlineStyle { OVAL, RECTANGLE }

    var measurementOutlineStyle = MeasurementOutlineStyle.OVAL
    var showHistograms = false
}
