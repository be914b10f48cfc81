/*
 * Launches MainActivity as at app start and checks that it opens locked, with Desbloquear on
 * screen and a biometric prompt already open.
 */
package pt.quavemex.quotevault

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

/** The start: MainActivity as Android launches it (stubs/HostApplication sets up the device). */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheLockScreenWithThePromptOpen() {
        app.waitForIdle()
        // Prints the semantics tree to the test output, which helps in reading a failure; it
        // asserts nothing.
        println(app.onRoot().printToString())
        app.onNodeWithText("Desbloquear").assertExists()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
