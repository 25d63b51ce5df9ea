// Stand-in for the Anura SDK's measurement questionnaire: the user's answers sent with a measurement.
package ai.dordevik.anurasdk.core.entity

class MeasurementQuestionnaire {
    var sexAssignedAtBirth = ""
    var age = 0
    var heightInCm = 0
    var weightInKg = 0
    var diabetes = "none"
    var smoking = false
    var bloodPressureMedication = false
}
