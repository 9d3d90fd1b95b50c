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
    private val trackingEvnCommandInteractor: TrackingEventCommandInteractor,
    private val targetCacheRepository: TargetCacheRepository,
) {
    private var scheduledTask: ScheduledFuture<*>? = null

    // Variables pour gérer les timings d'exécution
    private var nextFirstCheckTime: LocalDateTime? = null
    private var nextThirdCheckTime: LocalDateTime? = null
    private var nextSecondCheckTime: LocalDateTime? = null

    // Variables pour stocker les intervalles configurés
    private var firstIntervalSeconds = 15L
    private var thirdIntervalSeconds = 30L
    private var secondIntervalSeconds = 30L

    fun start() {
        firstIntervalSeconds = targetCacheRepository.getFirstCheckInterval()
        thirdIntervalSeconds = targetCacheRepository.getThirdCheckInterval()
        secondIntervalSeconds = targetCacheRepository.getSecondCheckInterval()

        if (!isRunning.get()) {
            // Initialiser les temps de prochaine exécution
            val now = LocalDateTime.now()
            nextFirstCheckTime = now.plusSeconds(firstIntervalSeconds)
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

        private fun runScheduledChecks(scheduler: TargetingScheduler) {
            if (scheduler.isDue(scheduler.nextFirstCheckTime)) {
                scheduler.targetingCommandInteractorProvider.get().commandProcessor.send(
                    command = TargetingCommand.Refresh,
                )
                scheduler.nextFirstCheckTime = LocalDateTime.now().plusSeconds(scheduler.firstIntervalSeconds)
            }
            if (scheduler.isDue(scheduler.nextSecondCheckTime)) {
                scheduler.trackingEvnCommandInteractor.commandProcessor.send(
                    command = TrackingEventCommand.Send,
                )
                scheduler.nextSecondCheckTime = LocalDateTime.now().plusSeconds(scheduler.secondIntervalSeconds)
            }
            if (scheduler.isDue(scheduler.nextThirdCheckTime)) {
                scheduler.targetingCommandInteractorProvider.get().commandProcessor.send(
                    command = TargetingCommand.Sync,
                )
                scheduler.nextThirdCheckTime = LocalDateTime.now().plusSeconds(scheduler.thirdIntervalSeconds)
            }
            scheduler.targetingCommandInteractorProvider.get().checkRules()
        }
    }
}
