/*
 * Schedules and cancels Runnables on a Handler bound to the main looper, so tasks run on the UI
 * thread.
 */
package radar

import android.os.Handler
import android.os.Looper

internal class HandlerScheduler : Scheduler {
    private val handler = Handler(Looper.getMainLooper())
    override fun postDelayed(task: Runnable, delayMillis: Long) {
        handler.postDelayed(task, delayMillis)
    }
    override fun cancel(task: Runnable) { handler.removeCallbacks(task) }
}
