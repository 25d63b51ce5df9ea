// Stand-in for the Anura SDK's camera-control result handed to the pipeline listener.
package ai.dordevik.anurasdk.utils

enum class DCResult { OK }
