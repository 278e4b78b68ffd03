/*
 * Talks to the Google Tasks REST API for one account over OkHttp, reading and writing JSON with a
 * Jackson mapper. authenticate must run before any request, because send adds the Authorization
 * header from the provider that authenticate creates. The retrieve methods follow nextPageToken
 * until the server returns none and join all pages into one list. Every request goes through send,
 * which turns 400, 401/403 and 404 into their own exceptions and any other failure status into
 * HttpStatusException; most request methods pass these on unchecked through SneakyThrows.
 */
package com.prilelia.desktop.network;

import app.content.UiUtils;
import com.prilelia.common.http.HttpStatusException;
import com.prilelia.common.http.NotFoundException;
import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.common.tasks.events.TaskSyncException;
import com.prilelia.desktop.foundation.BadRequestException;
import com.prilelia.desktop.foundation.NotAuthorizedException;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.tasks.TaskLists;
import com.prilelia.desktop.persistency.tasks.Tasks;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Client of the Google Tasks API v1 for one account.
 */
public final class TasksApi {

	/**
	 * Base of every URL; the methods append paths relative to it.
	 */
	private static final String API = "https://www.googleapis.com/tasks/v1/";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/** The API refuses longer notes. */
	private static final int MAX_NOTES = 8192;

	/**
	 * Set by authenticate, together with the provider that signs the requests.
	 */
	public TasksAccount account;
	private TasksOAuthProvider auth;
	private final ObjectMapper mapper = new ObjectMapper();

	public TasksApi() {
		// Unknown fields in the answers are ignored instead of failing the parse.
		mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Null fields are left out of request bodies, so a created object only sends the values
		// that are set.
		mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	/** @return the notes shortened to what the API accepts */
	public static String prepareNotes(String notes) {
		// For example, notes of 10000 characters keep their first 8192; null and shorter notes are
		// returned unchanged.
		return notes != null && notes.length() > MAX_NOTES ? notes.substring(0, MAX_NOTES) : notes;
	}

	/**
	 * Uses the account's token, refreshed first when it has expired or {@code force}.
	 */
	public void authenticate(TasksAccount account, UiUtils uiUtils, boolean force) {
		this.account = account;
		// A new provider for each call, replacing the previous account's one.
		this.auth = new TasksOAuthProvider(account);
		auth.authenticate(uiUtils, force);
	}

	@SneakyThrows
	public List<TaskLists.TaskList> retrieveTaskLists() {
		List<TaskLists.TaskList> result = new ArrayList<>();
		String pageToken = null;
		// Pages of up to 100 lists; a page without items adds nothing, and a null nextPageToken
		// ends the loop.
		do {
			TaskLists page = mapper.readValue(send(new Request.Builder().url(API + "users/@me/lists?maxResults=100"
					+ (pageToken != null ? "&pageToken=" + encode(pageToken) : "")).get()), TaskLists.class);
			if (page.items != null) {
				result.addAll(page.items);
			}
			pageToken = page.nextPageToken;
		} while (pageToken != null);
		return result;
	}

	/**
	 * @param updatedMin only tasks changed since (RFC 3339), or null for all
	 */
	public List<Tasks.Task> retrieveTasks(String listId, String updatedMin, boolean showDeleted) throws IOException {
		List<Tasks.Task> result = new ArrayList<>();
		String pageToken = null;
		do {
			// Hidden tasks are always requested; the deleted ones only when showDeleted is true.
			String url = API + "lists/" + encode(listId) + "/tasks?maxResults=100&showHidden=true&showDeleted=" + showDeleted
					+ (updatedMin != null ? "&updatedMin=" + encode(updatedMin) : "")
					+ (pageToken != null ? "&pageToken=" + encode(pageToken) : "");
			Tasks page = mapper.readValue(send(new Request.Builder().url(url).get()), Tasks.class);
			if (page.items != null) {
				result.addAll(page.items);
			}
			pageToken = page.nextPageToken;
		} while (pageToken != null);
		return result;
	}

	@SneakyThrows
	public TaskLists.TaskList createTaskList(TaskLists.TaskList list) {
		return mapper.readValue(send(new Request.Builder().url(API + "users/@me/lists")
				.post(RequestBody.create(JSON, mapper.writeValueAsString(list)))), TaskLists.TaskList.class);
	}

	@SneakyThrows
	public Tasks.Task createTask(String listId, Tasks.Task task) {
		// A subtask's parent goes into the query, so the server creates it under that task.
		String url = API + "lists/" + encode(listId) + "/tasks" + (task.parent != null ? "?parent=" + encode(task.parent) : "");
		return mapper.readValue(send(new Request.Builder().url(url)
				.post(RequestBody.create(JSON, mapper.writeValueAsString(task)))), Tasks.Task.class);
	}

	@SneakyThrows
	public void deleteTask(String listId, String taskId) {
		delete(API + "lists/" + encode(listId) + "/tasks/" + encode(taskId));
	}

	@SneakyThrows
	public String patch(String url, String json) {
		return send(new Request.Builder().url(url).patch(RequestBody.create(JSON, json)));
	}

	@SneakyThrows
	public String delete(String url) {
		return send(new Request.Builder().url(url).delete());
	}

	/** POST without body, the parameters in the query. */
	@SneakyThrows
	public String postWithParameters(String url, Map<String, String> parameters) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// The first parameter is prefixed with '?', the next ones with '&', in the map's
			// iteration order; for example a=1 and b="x y" give "?a=1&b=x%20y".
			query.append(query.length() == 0 ? '?' : '&').append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
		}
		// OkHttp's post needs a body, so an empty one is sent.
		return send(new Request.Builder().url(url + query).post(RequestBody.create(JSON, "")));
	}

	public String post(String url, String json) throws TaskSyncException, NotFoundException {
		try {
			return send(new Request.Builder().url(url).post(RequestBody.create(JSON, json)));
		} catch (NotFoundException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new TaskSyncException();
		}
	}

	/**
	 * @return the body of the answer
	 * @throws NotAuthorizedException 401/403; BadRequestException 400; NotFoundException 404
	 */
	private String send(Request.Builder builder) throws IOException {
		// Fails unless authenticate has set auth.
		Request request = builder.header("Authorization", auth.getAuthorizationHeader()).build();
		try (Response response = OkHttpHelper.getClient().newCall(request).execute()) {
			// The body is read before the status is checked, so the 400 and other failure messages
			// can carry it.
			String body = response.body() != null ? response.body().string() : "";
			switch (response.code()) {
			case 401:
			case 403:
				throw new NotAuthorizedException();
			case 400:
				throw new BadRequestException(body);
			case 404:
				throw new NotFoundException();
			default:
				if (!response.isSuccessful()) {
					// For example a 500 answer becomes HttpStatusException("500 " + body, 500).
					throw new HttpStatusException(response.code() + " " + body, response.code());
				}
				return body;
			}
		}
	}

	private static String encode(String value) throws IOException {
		// Form encoding writes a space as '+' and a literal '+' as %2B, so the replace only
		// touches spaces: "my list" becomes "my%20list".
		return URLEncoder.encode(value, "utf-8").replace("+", "%20");
	}
}
