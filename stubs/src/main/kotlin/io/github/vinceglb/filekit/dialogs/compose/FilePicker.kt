// Stand-in for FileKit's Compose file picker (not served here for Android): opens the system
// document picker through androidx.activity's OpenDocument contract and hands the chosen document
// on as filekit-core's PlatformFile.
package io.github.vinceglb.filekit.dialogs.compose

import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import io.github.vinceglb.filekit.AndroidFile
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitType

class PickerResultLauncher internal constructor(private val onLaunch: () -> Unit) {
    fun launch() = onLaunch()
}

@Composable
fun rememberFilePickerLauncher(
    type: FileKitType = FileKitType.File(),
    onFailure: (Throwable) -> Unit = {},
    onResult: (PlatformFile?) -> Unit,
): PickerResultLauncher {
    val currentResult = rememberUpdatedState(onResult)
    val currentFailure = rememberUpdatedState(onFailure)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        currentResult.value(uri?.let { PlatformFile(AndroidFile.UriWrapper(it)) })
    }
    val mimeTypes = (type as FileKitType.File).extensions.orEmpty()
        .map { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: if (it == "epub") "application/epub+zip" else "*/*" }
        .ifEmpty { listOf("*/*") }
    return remember(launcher, mimeTypes) {
        PickerResultLauncher {
            try {
                launcher.launch(mimeTypes.toTypedArray())
            } catch (error: Exception) {
                currentFailure.value(error)
            }
        }
    }
}
