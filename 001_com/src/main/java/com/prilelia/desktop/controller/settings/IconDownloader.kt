/*
 * Fetches image files from a Google Drive folder on a background thread and saves them as cached
 * weblink images. The code finds an account with Drive access and signs it in. It then lists every
 * non-trashed folder with the given name, lists the images in each folder, and downloads and saves
 * them one by one, reporting progress per folder. The cache is reloaded after all saves. Errors
 * are logged and shown, and onDone then runs on the FX thread.
 */
package com.prilelia.desktop.controller.settings

import app.content.UiUtils
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.WeblinkImageCache
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import java.net.URLEncoder
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.scene.control.ProgressIndicator
import okhttp3.Request
import okhttp3.Response
import org.codehaus.jackson.map.ObjectMapper

/**
 * Downloads the images of the folder "calengooicons" in the Google Drive of the first account with Drive access
 * into the icon cache.
 */
object IconDownloader {
    private const val API = "https://www.googleapis.com/drive/v3/files"
    private const val FOLDER_NAME = "calengooicons"

    @JvmStatic
    fun startDownload(calendarData: CalendarDataManager, bundle: ResourceBundle, progressIndicator: ProgressIndicator, onDone: () -> Unit) {
        // Network calls and database saves run on this thread; each UI change is passed to
        // Platform.runLater.
        Thread {
            try {
                val account = calendarData.googleDriveAccount
                if (account == null) {
                    Platform.runLater { DialogUtils.showError(bundle.getString("googledrive") + ": no Google account with Drive access") }
                    // This leaves the whole lambda, so onDone at the end is not called when no
                    // account is found.
                    return@Thread
                }
                // This runs before any request, because request() reads the account's access
                // token.
                account.authenticateOAuth2(UiUtils<Any>(), false)
                val folderQuery = "mimeType='application/vnd.google-apps.folder' and trashed=false and name='$FOLDER_NAME'"
                // With fields=files(id) the response holds only ids. If "files" is absent, path()
                // gives a missing node, and the loop has nothing to iterate.
                val folders = ObjectMapper().readTree(send(account, "$API?fields=files(id)&q=" + URLEncoder.encode(folderQuery, "utf-8"))).path("files")
                for (folder in folders) {
                    val filesQuery = "'" + folder.path("id").textValue + "' in parents and trashed=false and mimeType contains 'image/'"
                    // Only this one response is read, so each folder yields at most 1000 images.
                    val files = ObjectMapper().readTree(send(account, "$API?fields=files(id)&pageSize=1000&q=" + URLEncoder.encode(filesQuery, "utf-8"))).path("files")
                    for ((index, file) in files.withIndex()) {
                        val url = API + "/" + file.path("id").textValue + "?alt=media"
                        val storedUrl = url.replace(Regex("^https://"), "http://")
                        val entry = WeblinkImageCache.getInstance().getCachedImage(storedUrl) ?: CachedWeblinkImage()
                        entry.url = storedUrl
                        // The download itself uses the https url; use{} closes the response.
                        entry.image = OkHttpHelper.getClient().newCall(request(account, url)).execute().use { bytesOf(it) }
                        entry.isSystemIcon = false
                        Database.getInstance().save(entry)
                        // The fraction restarts for each folder: the 3rd of 4 files gives 0.75.
                        val progress = (index + 1).toDouble() / files.size()
                        Platform.runLater { progressIndicator.progress = progress }
                    }
                }
                WeblinkImageCache.getInstance().reload()
            } catch (e: Exception) {
                e.printStackTrace()
                // Entries saved before the failure stay saved, but the cache is not reloaded on
                // this path.
                Platform.runLater { DialogUtils.showError(bundle.getString("googledrive"), e) }
            }
            Platform.runLater { onDone() }
        }.start()
    }

    private fun request(account: Account, url: String) =
        Request.Builder().url(url).header("Authorization", "Bearer " + account.getOauth2accesstoken(UiUtils<Any>())).build()

    private fun send(account: Account, url: String): String =
        OkHttpHelper.getClient().newCall(request(account, url)).execute().use { String(bytesOf(it), Charsets.UTF_8) }

    /**
     * The body is read before the status is checked. A missing body gives an empty array, and a
     * non-success code such as 404 throws "Google Drive: 404" with that code.
     */
    private fun bytesOf(response: Response): ByteArray {
        val bytes = response.body()?.bytes() ?: ByteArray(0)
        if (!response.isSuccessful) {
            throw HttpStatusException("Google Drive: " + response.code(), response.code())
        }
        return bytes
    }
}
