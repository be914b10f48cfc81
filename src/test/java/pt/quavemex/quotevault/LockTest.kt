/*
 * Checks the biometric lock on MainActivity with Robolectric's BiometricPrompt and
 * BiometricManager shadows, which let a test succeed, cancel or fail the prompt the activity
 * opens. The activity starts locked with a prompt open, so each test first settles that prompt.
 * retryWith cancels the first prompt, changes what the device reports about its authenticators and
 * taps Desbloquear, so the new status is only met on the retry. Lifecycle moves through the
 * scenario show that leaving the activity locks it again and that a success while away unlocks
 * only on return.
 */
package pt.quavemex.quotevault

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class LockTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun text(value: String) = app.onNodeWithText(value)
    /**
     * The shadow behind the activity's BiometricManager, used to change what the device reports.
     */
    private fun device() = Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(BiometricManager::class.java))
    /**
     * Cancels the prompt opened at start and lets the UI settle before the status changes, so only
     * the retry started by Desbloquear meets the new status.
     */
    private fun retryWith(status: Int) {
        ShadowBiometricPrompt.cancelCurrentSession()
        app.waitForIdle()
        device().setAuthenticatorType(status)
        text("Desbloquear").performClick()
    }

    @Test
    fun successUnlocksAndTheMenuLocks() {
        // Succeeds the prompt opened at launch; the home's New quote appears, and the Lock item in
        // the menu brings the lock screen back.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        text("New quote").assertExists()
        app.onNodeWithContentDescription("Menu").performClick()
        text("Lock").performClick()
        text("Desbloquear").assertExists()
        text("New quote").assertDoesNotExist()
    }

    @Test
    fun cancelWaitsForTheButtonAndOtherErrorsShowTheirText() {
        // A cancel opens no new prompt by itself: the current prompt stays null until Desbloquear
        // is tapped.
        ShadowBiometricPrompt.cancelCurrentSession()
        app.waitForIdle()
        text("Toque em Desbloquear para voltar a tentar.").assertExists()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        text("Desbloquear").performClick()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // A lockout error shows the message passed with it.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiadas tentativas.")
        text("Demasiadas tentativas.").assertExists()
    }

    @Test
    fun noCredentialOpensEnrolmentElseSecuritySettings() {
        retryWith(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        text("Configure a biometria ou o bloqueio de ecrã nas definições do Android.").assertExists()
        text("Abrir definições").performClick()
        // Abrir definições first starts the biometric enrolment action.
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(app.activity).nextStartedActivity.action)
        // Where nothing handles enrolment, the security settings open instead.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SECURITY_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Security" } })
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; only the security settings intent is registered above, so the
        // enrolment start is the one that fails.
        shadowOf(app.activity.application).checkActivities(true)
        text("Abrir definições").performClick()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test
    fun unavailableAuthenticatorShowsTheRetryMessage() {
        // A hardware-unavailable status gives a retry message and no settings button.
        retryWith(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
        text("A autenticação do Android está indisponível. Tente novamente.").assertExists()
        text("Abrir definições").assertDoesNotExist()
    }

    @Test
    fun leavingLocksAndASuccessWhileAwayUnlocksOnlyOnReturn() {
        val scenario = app.activityRule.scenario
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        text("New quote").assertExists()
        // Dropping to CREATED stands for leaving the app; on RESUMED the lock screen is back and a
        // new prompt is open.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        text("Desbloquear").assertExists()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        scenario.moveToState(Lifecycle.State.CREATED)
        // A success delivered while still CREATED leaves unlocked false; only the resume lets the
        // home appear.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        scenario.onActivity { assertFalse(it.unlocked) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        text("New quote").assertExists()
    }
}
