package es.zaltaren.sdk.location.internal

/**
 * The positioning service when it runs in the foreground (started with
 * ContextCompat.startForegroundService); bound and behaving like [PositioningService].
 */
internal class FGPositioningService : PositioningService()
