/*
 * Checks under Robolectric that AndroidSessionStore does four things. It does not write a token in
 * plain form to galnerel_session, reads values back through a new instance, removes a key when
 * given null, and returns null once the galnerel_session_v1 keystore entry is deleted.
 */
package com.cyvilio.galnerel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AndroidSessionStoreTest {
    @Test
    fun tokensAreEncryptedAtRestAndUnreadableOnceTheKeyIsGone() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Confirms Robolectric loaded the app's own resources.
        assertEquals("GalneRel", context.getString(R.string.app_name))
        AndroidSessionStore(context).apply {
            put("idToken", "token-1")
            put("appLanguage", "zh-CN")
        }
        val raw = context.getSharedPreferences("galnerel_session", Context.MODE_PRIVATE)
        // The raw preference value differs from the plain token, so it is not stored as-is.
        assertNotEquals("token-1", raw.getString("idToken", null))
        // A second instance shows the values outlive the one that wrote them.
        val reopened = AndroidSessionStore(context)
        assertEquals("token-1", reopened.get("idToken"))
        assertEquals("zh-CN", reopened.get("appLanguage"))
        reopened.put("appLanguage", null)
        assertNull(reopened.get("appLanguage"))
        // With the key gone the stored token can no longer be read, and get returns null rather
        // than throwing.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("galnerel_session_v1")
        assertNull(reopened.get("idToken"))
    }
}
