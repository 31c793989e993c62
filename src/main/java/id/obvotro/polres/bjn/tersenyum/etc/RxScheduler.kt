package id.obvotro.polres.bjn.tersenyum.etc

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

object RxScheduler {
    /**
     * Runs the action on the main thread. Callers pass actions of any parameter type; the action
     * receives null.
     */
    @Suppress("UNCHECKED_CAST")
    fun runOnUi(action: Action1<in Nothing>) {
        AndroidSchedulers.mainThread().createWorker().schedule { (action as Action1<Any?>).call(null) }
    }
}
