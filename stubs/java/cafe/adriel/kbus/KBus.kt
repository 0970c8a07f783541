// Stand-in for the event bus cafe.adriel.kbus.KBus (not served by any registry here): a small
// working replacement on RxJava 2 with the members the app calls.
package cafe.adriel.kbus

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

object KBus {
    val publishSubject: PublishSubject<Any> = PublishSubject.create()
    val disposables = mutableMapOf<Any, CompositeDisposable>()

    fun post(event: Any) = publishSubject.onNext(event)

    fun unsubscribe(subscriber: Any) {
        disposables.remove(subscriber)?.dispose()
    }
}
