package id.obvotro.polres.bjn.tersenyum.etc

/**
 * Handles the answer and reject actions of CallNotificationService's notification.
 */
class CallNotificationActionReceiver : HeadsUpNotificationActionReceiver() {
    override val service: Class<*> = CallNotificationService::class.java
}
