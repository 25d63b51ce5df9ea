/*
 * Sets the configured account email when one exists, initializes the session, then restarts the
 * timer service by stopping and starting it.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk

internal fun sessionInit() {
    ZaltarenSdk.configuration().currentEmailAccount()?.let {
        Dependencies.sessionServices.accountService().setEmail(it)
    }
    Dependencies.sessionServices.sessionService().initialize()
    Dependencies.sessionServices.timerService().stop()
    Dependencies.sessionServices.timerService().start()
}
