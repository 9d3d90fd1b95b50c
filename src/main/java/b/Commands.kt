package b

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

enum class TargetingCommand { Refresh, Sync }

enum class TrackingEventCommand { Send }

// Handles commands one at a time, in the order sent; a failed command does not stop the next ones
class CommandProcessor<T>(
    scope: CoroutineScope,
    handle: (T) -> Unit,
) {
    /**
     * The buffer is unlimited, so trySend never fails for lack of room and send never blocks the
     * caller.
     */
    private val commands = Channel<T>(Channel.UNLIMITED)

    init {
        // The loop lasts as long as the scope; commands is never closed here, so it does not end
        // on its own.
        scope.launch {
            for (command in commands) {
                runCatching { handle(command) }
            }
        }
    }

    fun send(command: T) {
        commands.trySend(command)
    }
}
