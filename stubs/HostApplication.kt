// Host side, not the app: the Application that Robolectric starts for the start and each test
// (robolectric.properties names it). Robolectric makes one for every test, as Android does for each
// start of the app's process; this one also forgets what the last one left in static fields and
// installs the stand-ins of stubs/.
package stubs

import android.app.Application
import com.google.mlkit.common.sdkinternal.MlKitContext
import pt.quavemex.quotevault.VaultDatabase

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric's camera shadows start empty: the device gets its back camera again.
        ShadowImageReaderProxys.addCamera(this)
        // What ML Kit's init provider does on a device; Robolectric installs no content providers.
        MlKitContext.initializeIfNeeded(this)
        // A new process opens its own database.
        VaultDatabase::class.java.getDeclaredField("instance").run {
            isAccessible = true
            (get(null) as VaultDatabase?)?.close()
            set(null, null)
        }
    }
}
