/*
 * Builds the SDK's Dagger graph. The factory binds the Context and the Renlera instance. The
 * module adds a single-thread scheduled executor and the API base URL. DefaultRenleraInitializer
 * creates the component and injects into Renlera.
 */
package h

import android.content.Context
import app.renlera.sdk.Renlera
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import javax.inject.Named
import javax.inject.Singleton

@Singleton
@Component(modules = [RenleraModule::class])
interface RenleraComponent {
    fun inject(renlera: Renlera)

    @Component.Factory
    interface Factory {
        fun create(
            @BindsInstance context: Context,
            @BindsInstance renlera: Renlera,
        ): RenleraComponent
    }
}

@Module
object RenleraModule {
    @Provides
    @Singleton
    @Named("TargetServiceExecutor")
    fun provideTargetServiceExecutor(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Not scoped, so the renlera.api.url system property is read each time it is injected. The
     * tests set it just before build to point at a local server; without it the default host is
     * used.
     */
    @Provides
    @Named("ApiBaseUrl")
    fun provideApiBaseUrl(): String = System.getProperty("renlera.api.url") ?: "https://api.renlera.app"
}

interface RenleraInitializer {
    fun initialize(context: Context, renlera: Renlera)
}

class DefaultRenleraInitializer : RenleraInitializer {
    override fun initialize(context: Context, renlera: Renlera) {
        DaggerRenleraComponent.factory().create(context, renlera).inject(renlera)
    }
}
