/*
 * Drives periodic targeting work on a shared executor. One task ticks every two seconds from
 * start-up and sends Refresh, tracking Send and Sync commands when each one's own interval has
 * passed. It also asks for a rule check on every tick. Each command's next due time is a field
 * that the tick compares with the clock and then pushes forward by the interval that start read
 * from the target cache.
 */
package x0

import b.TargetingCommand
import b.TrackingEventCommand
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import org.threeten.bp.LocalDateTime
import t0.TargetingCommandInteractor
import w0.TargetCacheRepository
import z0.TrackingEventCommandInteractor

@Singleton
class TargetingScheduler
@Inject
constructor(
    @Named("TargetServiceExecutor") private val scheduler: ScheduledExecutorService,
    private val targetingCommandInteractorProvider: Provider<TargetingCommandInteractor>,
    private val trackingEventCommandInteractor: TrackingEventCommandInteractor,
    private val targetCacheRepository: TargetCacheRepository,
) {
    private var scheduledTask: ScheduledFuture<*>? = null

    // Variables pour gérer les timings d'exécution
    private var nextRefreshTime: LocalDateTime? = null
    // Null counts as due, so Sync and Send both fire on the very first tick, while start gives
    // Refresh a full interval first.
    private var nextSyncTime: LocalDateTime? = null
    private var nextSendTime: LocalDateTime? = null

    // Variables pour stocker les intervalles configurés
    private var refreshIntervalSeconds = 15L
    private var syncIntervalSeconds = 30L
    private var sendIntervalSeconds = 30L

    fun start() {
        // Intervals are reread on every call, even while the task is running, and the running tick
        // uses the new values the next time it reschedules a command.
        refreshIntervalSeconds = targetCacheRepository.getRefreshInterval()
        syncIntervalSeconds = targetCacheRepository.getSyncInterval()
        sendIntervalSeconds = targetCacheRepository.getSendInterval()

        // The flag lives in the companion object, so it is shared by every instance rather than
        // held per object.
        if (!isRunning.get()) {
            // Initialiser les temps de prochaine exécution
            val now = LocalDateTime.now()
            nextRefreshTime = now.plusSeconds(refreshIntervalSeconds)
            scheduledTask =
                scheduler.scheduleAtFixedRate(
                    { runScheduledChecks(this) },
                    0L,
                    2L,
                    TimeUnit.SECONDS,
                )

            isRunning.set(true)
        }
    }

    // Méthode pour vérifier si l'intervalle est écoulé
    private fun isDue(nextExecutionTime: LocalDateTime?): Boolean = nextExecutionTime?.isBefore(LocalDateTime.now()) ?: true

    companion object {
        private val isRunning = AtomicBoolean(false)

        /**
         * Runs on the executor thread and reads and writes the instance's timing fields directly.
         */
        private fun runScheduledChecks(scheduler: TargetingScheduler) {
            if (scheduler.isDue(scheduler.nextRefreshTime)) {
                scheduler.targetingCommandInteractorProvider.get().commandProcessor.send(
                    command = TargetingCommand.Refresh,
                )
                // The next time is counted from this tick, not from the previous due time.
                // Example: started at t=0 with a 15-second interval, Refresh fires at the tick at
                // 16 s (15 s is before 16 s), then at 32 s, so about every 16 s.
                scheduler.nextRefreshTime = LocalDateTime.now().plusSeconds(scheduler.refreshIntervalSeconds)
            }
            if (scheduler.isDue(scheduler.nextSendTime)) {
                scheduler.trackingEventCommandInteractor.commandProcessor.send(
                    command = TrackingEventCommand.Send,
                )
                scheduler.nextSendTime = LocalDateTime.now().plusSeconds(scheduler.sendIntervalSeconds)
            }
            if (scheduler.isDue(scheduler.nextSyncTime)) {
                scheduler.targetingCommandInteractorProvider.get().commandProcessor.send(
                    command = TargetingCommand.Sync,
                )
                scheduler.nextSyncTime = LocalDateTime.now().plusSeconds(scheduler.syncIntervalSeconds)
            }
            // Rule checking is not held back by any interval and happens on each two-second tick.
            scheduler.targetingCommandInteractorProvider.get().checkRules()
        }
    }
}
