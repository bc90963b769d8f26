package core

import android.os.Handler
import app.dispatch2.Dispatcher
import app.dispatch2.RequestImpl

/**
 * Posts [task] to this handler as callback [id] of [request], the way client callbacks are
 * dispatched: inline when already on the handler, otherwise posted to it.
 */
fun Handler?.handlePost(id: Int, request: RequestImpl?, task: Runnable) {
    Dispatcher.dispatchOn(this, id, request) { task.run() }
}
