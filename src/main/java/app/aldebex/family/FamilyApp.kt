package app.aldebex.family

import android.app.Application

/** The family app's process: builds the [AppContainer] once and starts it. */
class FamilyApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // start registers a ProcessLifecycleOwner observer, which must happen on the main thread.
        container.start()
    }
}
