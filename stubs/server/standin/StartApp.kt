// The start command's host part (README: "Start the app"): starts the stand-ins, launches
// MainActivity under Robolectric as Android would (with an ACTION_VIEW intent when -Dstart.file
// names an EPUB or audio file), lets the splash pass, then prints the text on the screen and
// writes a screenshot to target/start/screen.png. It runs only when asked for with -Dtest=StartApp.
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvilio.galnerel.MainActivity
import java.io.File
import androidx.startup.InitializationProvider
import org.conscrypt.Conscrypt
import org.robolectric.Robolectric
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer.startHttps(Conscrypt.newProvider())
        AndroidKeyStoreStandIn.install()
        // Android creates the manifest's providers (App Startup) when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyvilio.galnerel.androidx-startup")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = System.getProperty("start.file")?.takeIf(String::isNotBlank)?.let(::File)
        val intent = Intent(context, MainActivity::class.java).apply {
            if (file != null) {
                action = Intent.ACTION_VIEW
                val type = if (file.name.endsWith(".epub", true)) "application/epub+zip" else "audio/*"
                setDataAndType(Uri.fromFile(file.absoluteFile), type)
            } else {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.mainClock.advanceTimeBy(4_000)
            rule.waitForIdle()
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::collect)
            }
            collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== Text on the screen")
            texts.forEach(::println)
            val out = File(System.getProperty("start.screenshot", "target/start/screen.png")).absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot written to $out")
        }
    }
}
