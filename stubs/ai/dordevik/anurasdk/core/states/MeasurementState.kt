// Stand-in for the Anura SDK's measurement states.
package ai.dordevik.anurasdk.core.states

enum class MeasurementState { Off, Preparing, ReadyToMeasure, Measuring, Analyzing }
