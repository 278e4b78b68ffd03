/*
 * Calls the Toodledo API v3 for one tasks account. loadAccountInfo refreshes the OAuth2 tokens
 * when needed and must run before the other calls rely on a valid access token. Reads go through
 * get and writes through post; both add the account's access token and pass through execute, which
 * turns error answers into IOExceptions. syncTask sends one task's local state to the server and
 * saves it back locally.
 */
package com.prilelia.desktop.persistency.toodledo

import app.content.UiUtils
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.common.tasks.events.TaskSyncException
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.OAuth2Client
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.toodledo.model.ToodledoError
import com.prilelia.desktop.persistency.toodledo.model.ToodledoFolder
import com.prilelia.desktop.persistency.toodledo.model.ToodledoTask
import java.io.IOException
import java.util.Date
import okhttp3.FormBody
import okhttp3.Request
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.type.TypeFactory
import org.codehaus.jackson.type.JavaType

/**
 * Client of the Toodledo API v3: folders (task lists) and tasks of a Toodledo account.
 */
class ToodledoSync(private val account: TasksAccount, private val credentials: UiUtils<*>?) {

    companion object {
        const val clientId = "YOUR_TOODLEDO_CLIENT_ID"
        private const val clientSecret = "YOUR_TOODLEDO_CLIENT_SECRET"
        private const val api = "https://api.toodledo.com/3/"

        /** Exchanges the code of the authorization in the browser for the tokens of the account. */
        fun requestToken(code: String) = OAuth2Client.requestToken(code, null, null, clientId, clientSecret, api + "account/token.php")
    }

    /**
     * Unknown JSON fields in answers are ignored.
     */
    private val mapper = ObjectMapper().also {
        it.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    /**
     * Reads the account (and so checks the access token, refreshing it first when it has expired or [forceRefresh]).
     */
    fun loadAccountInfo(forceRefresh: Boolean) {
        // Tokens are refreshed when forced, when no expiry is stored, or when the expiry has
        // passed.
        if (forceRefresh || account.oauth2expireson == null || !Date().before(account.oauth2expireson)) {
            val token = OAuth2Client.requestToken(null, account.getOauth2refreshtoken(credentials), null, clientId, clientSecret,
                    api + "account/token.php")
            account.setOauth2accesstoken(token.accessToken, credentials)
            account.setOauth2refreshtoken(token.refreshToken, credentials)
            // The expiry is kept 10 seconds early: expiresIn 3600 is stored as 3590 seconds from
            // now.
            account.oauth2expireson = Date(Date().time + (token.expiresIn - 10) * 1000L)
            Database.getInstance().save(account)
        }
        get(api + "account/get.php")
    }

    fun getFolders(): MutableList<ToodledoFolder> {
        return mapper.readValue(get(api + "folders/get.php"), TypeFactory.collectionType(ArrayList::class.java, ToodledoFolder::class.java))
    }

    /** @return the id of the new folder */
    fun addFolder(name: String?): String {
        // The answer is a list of folders; the first one's id is returned.
        val folders: List<ToodledoFolder> = mapper.readValue(post(api + "folders/add.php", mapOf("name" to (name ?: ""))),
                TypeFactory.collectionType(ArrayList::class.java, ToodledoFolder::class.java))
        return folders[0].id.toString()
    }

    /** @return false when Toodledo refuses (as for the list of the tasks without folder, "-1") */
    fun editFolder(list: GTasksList): Boolean {
        return succeeds { post(api + "folders/edit.php", mapOf("id" to list.getIdentifier()!!, "name" to (list.getName() ?: ""))) }
    }

    fun deleteFolder(list: GTasksList): Boolean {
        return succeeds { post(api + "folders/delete.php", mapOf("id" to list.getIdentifier()!!)) }
    }

    /**
     * Only IOExceptions, which include execute's error answers, turn into false.
     */
    private fun succeeds(call: () -> String) = try { call(); true } catch (e: IOException) { e.printStackTrace(); false }

    /**
     * @return the parsed answer of a GET of [url] (the access token is added)
     */
    fun fetchList(url: String?, type: JavaType): Any? {
        return mapper.readValue(get(url!!), type)
    }

    /**
     * Adds, changes or deletes the task on the server, as its local state says.
     */
    @Throws(TaskSyncException::class)
    fun syncTask(task: GTasksTask, list: GTasksList, syncContext: CalendarDataManager?) {
        try {
            // A deleted task is removed on the server only if it has an identifier, and locally in
            // either case.
            if (task.isDeleted()) {
                if (task.getIdentifier() != null) {
                    post(api + "tasks/delete.php", mapOf("tasks" to mapper.writeValueAsString(listOf(task.getIdentifier()!!.toLong()))))
                }
                Database.getInstance().deleteEntity(task)
                return
            }
            val fields = LinkedHashMap<String, Any?>()
            if (task.getIdentifier() != null) {
                fields["id"] = task.getIdentifier()!!.toLong()
            }
            fields["title"] = task.getName() ?: ""
            fields["note"] = task.getNote() ?: ""
            // Folder ids that are not positive numbers are sent as 0; the list "-1" goes out as
            // folder 0.
            fields["folder"] = list.getIdentifier()?.toLongOrNull()?.takeIf { it > 0 } ?: 0
            // Completion is sent as the current time in epoch seconds, or 0 when not completed.
            fields["completed"] = if (task.isCompleted()) Date().time / 1000 else 0
            // Priorities are reversed: 1 becomes 3 and 3 becomes 1, while 0 stays 0.
            fields["priority"] = if (task.getPriority() == 0) 0 else 4 - task.getPriority()
            val due = if (syncContext != null) task.getDueDateAsDate(syncContext.getTimeZone()) else null
            // Without a sync context, or without a due date, 0 is sent.
            fields["duedate"] = if (due != null) due.time / 1000 else 0
            // Tasks without an identifier are added, the others edited.
            val answer = post(api + (if (task.getIdentifier() == null) "tasks/add.php" else "tasks/edit.php"),
                    mapOf("tasks" to mapper.writeValueAsString(listOf(fields))))
            val saved: List<ToodledoTask> = mapper.readValue(answer, TypeFactory.collectionType(ArrayList::class.java, ToodledoTask::class.java))
            // A new task takes the id the server gave it; a zero id leaves the identifier as it
            // was.
            if (saved.isNotEmpty() && saved[0].id != 0) {
                task.setIdentifier(saved[0].id.toString())
            }
            task.setNeedsUpload(false)
            Database.getInstance().save(task)
        } catch (e: IOException) {
            e.printStackTrace()
            throw TaskSyncException()
        }
    }

    private fun get(url: String): String {
        // The token is appended with "&" if the URL already has a query, so "folders/get.php" gets
        // "?access_token=".
        val separator = if (url.contains('?')) '&' else '?'
        val request = Request.Builder().url(url + separator + "access_token=" + account.getOauth2accesstoken(credentials)).get().build()
        return execute(request)
    }

    private fun post(url: String, fields: Map<String, String>): String {
        // A null access token is sent as an empty field.
        val form = FormBody.Builder().add("access_token", account.getOauth2accesstoken(credentials) ?: "")
        for ((key, value) in fields) {
            form.add(key, value)
        }
        return execute(Request.Builder().url(url).post(form.build()).build())
    }

    /** @return the body; a Toodledo error answer (errorCode) becomes an IOException */
    private fun execute(request: Request): String {
        OkHttpHelper.getClient().newCall(request).execute().use { response ->
            val body = response.body()?.string() ?: throw IOException("Toodledo: empty answer " + response.code())
            // The errorCode body is checked before the status, so the message carries Toodledo's
            // description.
            if (body.startsWith("{") && body.contains("\"errorCode\"")) {
                val error = mapper.readValue(body, ToodledoError::class.java)
                throw IOException("Toodledo error " + error.errorCode + ": " + error.errorDesc)
            }
            // A non-success status without an errorCode body still fails, with only the HTTP code.
            if (!response.isSuccessful) {
                throw IOException("Toodledo: HTTP " + response.code())
            }
            return body
        }
    }
}
