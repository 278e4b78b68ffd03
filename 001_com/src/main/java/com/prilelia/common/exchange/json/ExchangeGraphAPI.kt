/*
 * Wraps Microsoft Graph v1.0 REST endpoints for the signed-in user's To Do lists, tasks and
 * checklist items, Outlook master categories, calendars, events and event attachments. Each call
 * builds an OkHttp request, passes it through the top-level authenticate function to add a Bearer
 * token, runs it synchronously on the calling thread and returns the raw body as a string or
 * stream. Typed methods write request objects with Jackson mappers from AppUtils and read replies
 * into Graph result classes. The four To Do task and checklist write methods throw
 * GraphAPIException when the parsed reply carries an error. Paging and delta sync are driven by
 * the caller, who passes links from earlier results back into getTodoTasksFromLink and getDelta.
 */
package com.prilelia.common.exchange.json

import app.content.UiUtils
import com.prilelia.common.account.OAuth2Provider
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.CalendarDataManager
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.create
import org.codehaus.jackson.map.SerializationConfig
import org.joda.time.LocalDate

/**
 * Connection to the MS Graph API.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class ExchangeGraphAPI(val account: OAuth2Provider, val contentResolver: UiUtils<*>) {

    /** Client. 30s timeout. */
    private val okHttpClient =
        OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Returns the JSON of the current user.
     */
    val meUser: String?
        get() = get("https://graph.microsoft.com/v1.0/me")

    /**
     * Execute the given request.
     */
    operator fun get(url: String): String? {
        // Only this method uses the shared client with 30-second connect, read and write timeouts.
        // The other verbs build a new OkHttpClient on every call, which has OkHttp's default
        // settings.
        val client = okHttpClient

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        // Authentication runs again for every request, so each call may first go through the
        // account's OAuth2 step before anything is sent.
        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        // execute() blocks and throws IOException on network failure. The HTTP status is not
        // checked, so an error reply's body is returned just like a successful one.
        val result = client.newCall(authenticatedBuilder.build()).execute()
        // string() reads the whole body into memory. The result is null only when the response has
        // no body object.
        return result.body()?.string()
    }

    /**
     * Execute the given request.
     */
    fun getByteStream(url: String): InputStream? {
        // A fresh client with default timeouts, unlike the shared one used by get.
        val client = OkHttpClient()

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        val result = client.newCall(authenticatedBuilder.build()).execute()
        // The stream is handed back unread, so the response stays open until the caller reads and
        // closes it.
        return result.body()?.byteStream()
    }

    /**
     * Execute the given request.
     */
    fun post(url: String, body: RequestBody): String? {
        val client = OkHttpClient()

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        // post sets both the method and the body on the builder that already carries the
        // Authorization header.
        authenticatedBuilder.post(body)

        val result = client.newCall(authenticatedBuilder.build()).execute()
        return result.body()?.string()
    }

    /**
     * Patch request.
     */
    fun patch(url: String, body: RequestBody): String? {
        val client = OkHttpClient()

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        // PATCH sends only the fields present in the JSON, so the callers' null-dropping
        // serialization decides which fields change.
        authenticatedBuilder.patch(body)

        val result = client.newCall(authenticatedBuilder.build()).execute()
        return result.body()?.string()
    }

    /**
     * PUT request.
     */
    fun put(url: String, body: RequestBody): String? {
        val client = OkHttpClient()

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        // Used by uploadFileTo to send raw bytes to an upload URL.
        authenticatedBuilder.put(body)

        val result = client.newCall(authenticatedBuilder.build()).execute()
        return result.body()?.string()
    }

    /**
     * Delete request.
     */
    fun delete(url: String): String? {
        val client = OkHttpClient()

        val requestBuilder: Request.Builder = Request.Builder()
        requestBuilder.url(url)

        val authenticatedBuilder = authenticate(requestBuilder, account, contentResolver)

        // Graph answers a successful delete with an empty body, so this usually returns an empty
        // string.
        authenticatedBuilder.delete()

        val result = client.newCall(authenticatedBuilder.build()).execute()
        return result.body()?.string()
    }

    /**
     * Returns the list of all To-Do lists.
     */
    fun getTodoLists(): List<GraphToDoTaskList> {
        // A reply without a "value" array gives an empty list instead of null.
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/todo/lists"),
            ResultGraphToDoTaskList::class.java).value
                ?: listOf()
    }

    /**
     * Returns all categories in the exchange (global configuration).
     */
    fun getMasterCategories(): List<GraphExchangeCategory> {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/outlook/masterCategories"),
            ResultGraphExchangeCategories::class.java).value
                ?: listOf()
    }

    /**
     * Returns the tasks for the list with the given identifier.
     */
    fun getTodoTasks(identifier: String?): ResultGraphToDoTasks {
        // A null identifier is interpolated as the text "null" by the Kotlin string template, so
        // the request is still sent.
        val json: String? = get("https://graph.microsoft.com/v1.0/me/todo/lists/$identifier/tasks")
        return AppUtils.createMapper().readValue(json,
            ResultGraphToDoTasks::class.java)
    }

    /**
     * Further pages, returned, e.g., by [getTodoTasks].
     */
    fun getTodoTasksFromLink(link: String): ResultGraphToDoTasks {
        // link must be a complete URL, such as a next-page link taken from an earlier
        // ResultGraphToDoTasks, because it is passed to get unchanged.
        val json: String? = get(link)
        return AppUtils.createMapper().readValue(json,
            ResultGraphToDoTasks::class.java)
    }

    fun createTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
        val mapper = AppUtils.createMapper()
        // Turning off WRITE_NULL_PROPERTIES keeps unset fields out of the POST body. The reply is
        // then read with a separate, default mapper.
        mapper.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)

        // apply runs after parsing, so a reply with an error field set raises GraphAPIException
        // instead of returning a task that holds only the error.
        return AppUtils.createMapper().readValue(
            post("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks",
                create(MediaType.parse("application/json"), mapper.writeValueAsString(task))
            ), GraphToDoTask::class.java).apply { this.error?.let { throw GraphAPIException(it) } }
    }

    fun updateTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
        val mapper = AppUtils.createMapper()
        // The request body uses its own mapper with nulls dropped, so only the task's non-null
        // fields are patched; task.id must be set or the URL ends in "null".
        return mapper.readValue(
            patch("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/${task.id}",
                create(MediaType.parse("application/json"), AppUtils.createMapper().also {
                    it.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
                }.writeValueAsString(task)!!)
            ), GraphToDoTask::class.java).apply { this.error?.let { throw GraphAPIException(it) } }
    }

    /**
     * No error check here: an error reply is parsed into a GraphToDoTask and returned.
     */
    fun getTodoTask(listIdentifier: String, taskIdentifier: String): GraphToDoTask {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier"),
            GraphToDoTask::class.java)
    }

    fun createChecklistItem(
        listIdentifier: String,
        task: GraphToDoTask,
        checkListItem: GraphCheckListItem
    ): GraphCheckListItem {
        val mapper = AppUtils.createMapper()
        mapper.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)

        return AppUtils.createMapper().readValue(
        post("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/${task.id}/checklistItems",
                create(MediaType.parse("application/json"), mapper.writeValueAsString(checkListItem))
            ), GraphCheckListItem::class.java).apply { this.error?.let { throw GraphAPIException(it) } }
    }

    fun updateChecklistItem(
        listIdentifier: String,
        task: GraphToDoTask,
        checkListItem: GraphCheckListItem
    ): GraphCheckListItem {
        // Clearing createdDateTime on the caller's object keeps it out of the PATCH body, because
        // null properties are not written below.
        checkListItem.createdDateTime = null

        val mapper = AppUtils.createMapper()
        return mapper.readValue(
            patch("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/${task.id}/checklistItems/${checkListItem.id}",
                create(MediaType.parse("application/json"), AppUtils.createMapper().also {
                    it.serializationConfig.disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
                }.writeValueAsString(checkListItem)!!)
            ), GraphCheckListItem::class.java).apply { this.error?.let { throw GraphAPIException(it) } }
    }

    /**
     * The result is only the first page that Graph returns; further pages are not fetched here.
     */
    fun getChecklistItems(listIdentifier: String, taskIdentifier: String): ResultChecklistItems {
        val json = get("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier/checklistItems")
        return AppUtils.createMapper().readValue(json, ResultChecklistItems::class.java)
    }

    fun deleteChecklistItem(listIdentifier: String, taskIdentifier: String, checkListItemIdentifier: String) {
        // The response body is discarded, so a failed delete is not reported to the caller.
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier/checklistItems/$checkListItemIdentifier")
    }

    fun deleteTodoList(listIdentifier: String) {
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier")
    }

    fun deleteTodoTask(listIdentifier: String, taskIdentifier: String) {
        delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier")
    }

    fun postTodoTaskList(taskList: GraphToDoTaskList): GraphToDoTaskList {
        // The default mapper writes null fields too, and the reply is parsed without an error
        // check.
        val result = post(
            "https://graph.microsoft.com/v1.0/me/todo/lists",
            create(MediaType.parse("application/json"), AppUtils.createMapper().writeValueAsString(taskList)!!)
        )
        return AppUtils.createMapper().readValue(result,
            GraphToDoTaskList::class.java)
    }

    fun getCalendars(): ResultGraphCalendarList {
        // Only calendars directly under /me; calendars in groups come from getCalendarsOfGroup.
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars"),
            ResultGraphCalendarList::class.java)
    }

    fun getCalendarsOfGroup(group: GraphCalendarGroup): ResultGraphCalendarList {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendarGroups/${group.id}/calendars"),
            ResultGraphCalendarList::class.java)
    }

    fun getCalendarGroups(): ResultGraphCalendarGroupList {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendarGroups"),
            ResultGraphCalendarGroupList::class.java)
    }

    fun getEvents(calendar: Calendar): ResultGraphEventsList {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events"),
            ResultGraphEventsList::class.java)
    }

    fun createEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
        // The event is written with createMapperNonNull while the reply is read with the regular
        // mapper. The result class is returned as-is without an error check.
        return AppUtils.createMapper().readValue(post("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events",
                create(MediaType.parse("application/json"), AppUtils.createMapperNonNull().writeValueAsString(event)!!)),
            ResultGraphEvent::class.java)
    }

    fun updateEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
        // event.id selects the event to patch; a null id puts "null" in the path.
        return AppUtils.createMapper().readValue(patch("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${event.id}",
            create(MediaType.parse("application/json"), AppUtils.createMapperNonNull().writeValueAsString(event)!!)),
            ResultGraphEvent::class.java)
    }

    fun getEvent(identifier: String, calendar: Calendar): GraphEvent {
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$identifier"),
            GraphEvent::class.java)
    }

    fun deleteEvent(identifier: String, calendar: Calendar): ResultGraphEvent {
        // 204 No Content when deleted
        val result = delete("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$identifier")
        // An empty or null body means the delete succeeded without content, so a ResultGraphEvent
        // carrying only the given id is returned. Any other body, for example an error reply, is
        // parsed.
        return if (result.isNullOrEmpty()) ResultGraphEvent().also { it.id = identifier } else AppUtils.createMapper().readValue(result, ResultGraphEvent::class.java)
    }

    fun getDeltaEvents(calendar: Calendar): ResultGraphDeltaEventsList {
        // The delta window starts at this fixed instant and ends at endSyncRange, so it covers
        // every event up to twenty years ahead.
        val startDateTime = "2000-01-01T00:00:00Z"
        // No time zone is set on this format, so the JVM default zone is used, and the 'Z' is
        // written as a literal character.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)

        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/calendarView/delta?startDateTime=$startDateTime&endDateTime=${format.format(endSyncRange.toDate())}"),
            ResultGraphDeltaEventsList::class.java)
    }

    /**
     * link is a full next or delta link from a previous ResultGraphDeltaEventsList; calling it
     * continues or resumes the sync.
     */
    fun getDelta(link: String): ResultGraphDeltaEventsList {
        return AppUtils.createMapper().readValue(get(link),
            ResultGraphDeltaEventsList::class.java)
    }

    fun getOccurrence(
        eventId: String?,
        calendar: Calendar,
        origStartTime: Date,
        timeExact: Boolean,
        calendarData: CalendarDataManager
    ): GraphEvent? {
        // With timeExact the start is formatted with milliseconds in the calendar's time zone;
        // otherwise it is formatted to whole seconds in GMT. In both cases the 'Z' is literal.
        val origStartTimeFormatted = if (timeExact) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
                this.timeZone = calendarData.getTimeZone()
            }.format(origStartTime)
        } else {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply {
                this.timeZone = TimeZone.getTimeZone("gmt")
            }.format(origStartTime)
        }

        // Start and end are the same instant, so the instances query asks only for the occurrence
        // that begins exactly at origStartTime.
        val json = get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$eventId/instances?startDateTime=$origStartTimeFormatted&endDateTime=$origStartTimeFormatted")
        // A null value gives null, but an empty list makes first() throw NoSuchElementException.
        return AppUtils.createMapper().readValue(json, ResultGraphEventsList::class.java).value?.first()
    }

    fun getAttachment(calendar: Calendar, eventId: String?, attachmentId: String?): InputStream? {
        // The dollar sign is escaped so Kotlin does not interpolate it; the path ends in the
        // literal segment $value, which requests the raw attachment bytes.
        return getByteStream("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$eventId/attachments/$attachmentId/\$value")
    }

    fun getAttachments(eventId: String?): ResultGraphAttachmentsList {
        // Unlike the other attachment calls, this one goes through /me/events and does not use a
        // calendar.
        return AppUtils.createMapper().readValue(get("https://graph.microsoft.com/v1.0/me/events/$eventId/attachments"),
            ResultGraphAttachmentsList::class.java)
    }

    /**
     * The whole file is Base64-encoded into the JSON body in memory, so large files grow by about
     * a third in the request.
     */
    fun addAttachment(calendar: Calendar, eventId: String?, filename: String?, byteArray: ByteArray): ResultGraphAttachment {
        return AppUtils.createMapper().readValue(
            post("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$eventId/attachments",
                create(MediaType.parse("application/json"),
                    AppUtils.createMapperNonNull().writeValueAsString(GraphFileAttachment().also {
                        // This type string tells Graph which attachment subtype the body
                        // describes.
                        it.type = "#microsoft.graph.fileAttachment"
                        it.name = filename
                        it.contentBytes = Base64.getEncoder().encodeToString(byteArray)
                    }))
            ),
            ResultGraphAttachment::class.java)
    }

    fun deleteAttachment(calendar: Calendar, eventId: String, attachmentId: String) {
        delete("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$eventId/attachments/$attachmentId")
    }

    /**
     * The returned session's upload URL is meant to be passed to uploadFileTo.
     */
    fun createUploadSession(calendar: Calendar, eventId: String, attachmentItem: GraphAttachmentItem): ResultGraphCreateUploadSession? {
        return AppUtils.createMapper().readValue(
            post("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$eventId/attachments/createUploadSession",
                create(MediaType.parse("application/json"),
                    AppUtils.createMapperNonNull().writeValueAsString(GraphCreateUploadSession().also {
                        it.attachmentItem = attachmentItem
                    }))
            ),
            ResultGraphCreateUploadSession::class.java)
    }

    fun uploadFileTo(uploadUrl: String, file: File) {
        // The whole file goes in one PUT with no range header added here, and the reply is
        // ignored.
        put(uploadUrl, create(MediaType.parse("application/binary"), file))
    }

    /**
     * @param sendNotificationToOrganizer sent to the server as "sendResponse".
     */
    fun sendResponse(appointment: GraphEvent, sendNotificationToOrganizer: Boolean, response: Response) {
        // The when is exhaustive over Response, so adding a constant needs a matching action name
        // here. For example, TENTATIVE maps to tentativelyAccept.
        val responseAsString = when (response) {
            Response.ACCEPT -> "accept"
            Response.DECLINE -> "decline"
            Response.TENTATIVE -> "tentativelyAccept"
            Response.CANCEL -> "cancel"
        }

        // The body is a one-key JSON object, for example {"sendResponse":false}. The action name
        // is appended to the event path, and the reply is not checked.
        post("https://graph.microsoft.com/v1.0/me/events/${appointment.id}/$responseAsString", create(
            MediaType.parse("application/json"),
            AppUtils.createMapperNonNull().writeValueAsString(mapOf("sendResponse" to sendNotificationToOrganizer))))
    }

    enum class Response {
        ACCEPT, DECLINE, TENTATIVE, CANCEL
    }

    companion object {
        /** The end of the range to sync. */
        internal val endSyncRange: LocalDate = LocalDate(LocalDate.now().year + 20, 1, 1)
    }

}

/**
 * Called for every request. The account's authenticateOAuth2 runs first, and only then is the
 * access token read for the Bearer header, so the header carries whatever token exists after that
 * step.
 */
fun authenticate(requestBuilder: Request.Builder, account: OAuth2Provider, contentResolver: UiUtils<*>): Request.Builder {
    account.authenticateOAuth2(contentResolver, false)
    return requestBuilder.addHeader("Authorization", "Bearer ${account.getOauth2accesstoken(contentResolver)}")
}
