// Host side, not the app: the Application that Robolectric starts for the start and each test
// (robolectric.properties names it). Robolectric makes one for every test, as Android does for each
// start of the app's process; this one also forgets what the last one left in static fields and
// installs the stand-ins of stubs/.
package stubs

import android.app.Application
import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import pt.quavemex.quotevault.VaultDatabase

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A new process has none of the last one's singletons: the database, and the view model
        // factory, which would hand the last application to new view models.
        for ((type, name) in listOf(VaultDatabase::class.java to "instance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")) {
            type.getDeclaredField(name).run {
                isAccessible = true
                (get(null) as? VaultDatabase)?.close()
                set(null, null)
            }
        }
        // The device has a screen lock or biometric enrolled; a test may change that.
        Shadow.extract<ShadowBiometricManager>(getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // Robolectric's camera shadows start empty: the device gets its back camera again.
        ShadowImageReaderProxys.addCamera(this)
        // What ML Kit's init provider does on a device; Robolectric installs no content providers.
        MlKitContext.initializeIfNeeded(this)
    }
}
