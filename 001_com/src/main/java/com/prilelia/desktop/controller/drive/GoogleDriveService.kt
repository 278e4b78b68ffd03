/*
 * Uploads content into a Drive folder path and returns it as an attachment entity.
 * uploadAttachment walks the path through findOrCreateFolder, then posts one multipart request
 * holding JSON metadata and the file bytes. Every request goes through send, which adds the bearer
 * token and turns a failed status into an exception.
 */
package com.prilelia.desktop.controller.drive

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.common.json.AttachmentEntity
import com.prilelia.desktop.model.db.Account
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.apache.http.HttpEntity
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper

/**
 * Uploads event attachments to the Google Drive of the calendar's account (Drive API v3).
 */
class GoogleDriveService private constructor(translations: ConvertTranslations) {

    companion object {
        private const val API = "https://www.googleapis.com/drive/v3/files"
        /**
         * The fields parameter limits the upload response to the values that uploadAttachment
         * copies into the entity.
         */
        private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,name,mimeType,iconLink,webViewLink"
        private const val FOLDER = "application/vnd.google-apps.folder"

        /**
         * Each call builds a new instance.
         */
        @JvmStatic
        fun getInstance(translations: ConvertTranslations): GoogleDriveService = GoogleDriveService(translations)
    }

    private val mapper = ObjectMapper()

    /**
     * Uploads the content into the folder path [folders] (created when missing) of the account's Drive.
     *
     * @param title the file name on Drive
     * @param name the name shown for the attachment
     * @return the attachment as Google Calendar refers to it
     */
    @Throws(IOException::class)
    fun uploadAttachment(account: Account, title: String, content: HttpEntity, mimeType: String, name: String, folders: List<String>): AttachmentEntity {
        // The account is authenticated before any request, since send reads its access token for
        // each one.
        account.authenticateOAuth2(UiUtils<Any>(), false)
        var parent: String? = null
        // Each folder is looked up under the previous one. For [A, B], A is found or made under
        // the root, then B under A, and B's id becomes the parent. An empty list leaves parent
        // null, so no parents entry is sent.
        for (folder in folders) {
            parent = findOrCreateFolder(account, folder, parent)
        }
        val metadata = HashMap<String, Any>()
        metadata["name"] = title
        metadata["mimeType"] = mimeType
        if (parent != null) {
            metadata["parents"] = listOf(parent)
        }
        // The whole content is buffered in memory.
        val bytes = ByteArrayOutputStream().also { content.writeTo(it) }.toByteArray()
        // Metadata goes in the first part and the file bytes in the second, as Drive's multipart
        // upload expects.
        val body = MultipartBody.Builder().setType(MediaType.parse("multipart/related")!!)
                .addPart(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), mapper.writeValueAsString(metadata)))
                .addPart(RequestBody.create(MediaType.parse(mimeType), bytes))
                .build()
        val file = send(account, Request.Builder().url(UPLOAD).post(body))
        val entity = AttachmentEntity()
        entity.title = name
        // path gives a missing node for an absent field, so textValue then yields null.
        entity.mimeType = file.path("mimeType").textValue
        entity.iconLink = file.path("iconLink").textValue
        entity.fileId = file.path("id").textValue
        entity.fileUrl = file.path("webViewLink").textValue
        return entity
    }

    /** @return the id of the folder [name] under [parent] (null: the root) */
    private fun findOrCreateFolder(account: Account, name: String, parent: String?): String {
        // Matches folders that are not trashed and have exactly this name under the parent, or
        // under the root when parent is null. Single quotes in the name are backslash-escaped so
        // they stay inside the quoted literal.
        val query = "mimeType='" + FOLDER + "' and trashed=false and name='" + name.replace("'", "\\'") + "' and '" + (parent ?: "root") + "' in parents"
        val found = send(account, Request.Builder().url(API + "?fields=files(id)&q=" + URLEncoder.encode(query, "utf-8")).get()).path("files")
        // When several folders match, the first one returned is used.
        if (found.size() > 0) {
            return found.get(0).path("id").textValue
        }
        val metadata = mapOf("name" to name, "mimeType" to FOLDER, "parents" to listOf(parent ?: "root"))
        return send(account, Request.Builder().url(API + "?fields=id")
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), mapper.writeValueAsString(metadata))))
                .path("id").textValue
    }

    private fun send(account: Account, builder: Request.Builder): JsonNode {
        val request = builder.header("Authorization", "Bearer " + account.getOauth2accesstoken(UiUtils<Any>())).build()
        // The body is read before the status check so the error message can include it; use closes
        // the response either way.
        OkHttpHelper.getClient().newCall(request).execute().use { response ->
            val text = response.body()?.string() ?: ""
            if (!response.isSuccessful) {
                throw HttpStatusException("Google Drive: " + response.code() + " " + text, response.code())
            }
            return mapper.readTree(text)
        }
    }
}
