/*
 * A client for the app server that keeps a server account id in the "cgsaccid" property and
 * creates it on demand. It also lists and registers connected devices and pushes action requests
 * to one chosen device. Each public send method goes through sendNotificationWithTitle, which adds
 * display fields for iOS, and then sendNotificationTo and buildNotification assemble a
 * SendNotification that sendNotification posts and checks. Several failures are shown in error
 * dialogs instead of being thrown.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.common.http.HttpHelper
import com.prilelia.common.http.NotFoundException
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.model.json.ConnectedDevice
import com.prilelia.desktop.model.json.FirebaseResult
import com.prilelia.desktop.model.json.ListConnectedDevices
import com.prilelia.desktop.model.json.SendNotification
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import javafx.application.Platform
import javafx.geometry.Pos
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonParseException
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.controlsfx.control.Notifications
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ResourceBundle
import java.util.logging.Logger

object PrileLiaServerApi {

	private val serverBaseUrl: String = "https://appserver.example"
	private val serverPathSuffix: String = ""

	private val connectedDevicesLazy = lazy(DeviceListLoader)


	/**
	 * Posts the notification as JSON without null fields and reads the reply as a FirebaseResult.
	 * A reported failure throws FirebaseServerException, and on success a desktop popup is shown
	 * on the JavaFX thread only when sentTitle and sentText are both set.
	 */
	private fun sendNotification(notification: SendNotification, sentTitle: String? = null,
						 sentText: String? = null) {


		try {
			val ret = OkHttpHelper.postBytes(
					"$serverBaseUrl/AppServer/cg/sendnotification",
					null, ObjectMapper().apply {
				getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
			}.writeValueAsString(notification).toByteArray(StandardCharsets.UTF_8), OkHttpHelper.JSON_MEDIA_TYPE)

			try {
				val notificationMapper = ObjectMapper().apply {
					serializationConfig.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
				}
				val jsonNode = notificationMapper.readTree(ret)

				// Unknown reply fields are ignored, so extra server data does not fail the
				// mapping.
				notificationMapper.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
				val result = notificationMapper.readValue(jsonNode, FirebaseResult::class.java)
				if (result.failure) {
					throw FirebaseServerException(result)
				} else {
					if (sentTitle != null && sentText != null) {
						Platform.runLater {
							showNotification(sentTitle, sentText)
						}
					}
				}
			} catch (ex: JsonParseException) {
				// Logs the raw reply to show what non-JSON came back; other IOExceptions, such as
				// mapping errors, reach the outer handler.
				Logger.getGlobal().severe(ex.localizedMessage + ": " + ret)
				ex.printStackTrace()
				DialogUtils.showError("Notification To Server", ex)
			}


		} catch (ex: IOException) {
			ex.printStackTrace()
			DialogUtils.showError("Notification to server", ex)
		}
    }

	// creates the server account on first use
	val accountId: String?
		get() {
			// A blank or missing id triggers createAccount, a blocking request whose exceptions
			// reach the caller.
			if (StringUtils.isBlank(PropertyUtils.getProperty("cgsaccid"))) {
				createAccount()
			}
			return PropertyUtils.getProperty("cgsaccid")
		}

	/**
	 * Overwrites the stored id, and a reply without userAccountID throws.
	 */
	fun createAccount() {
		val accountJson = HttpHelper.fetchUrlNoAuth("$serverBaseUrl/AppServer/cg/createaccount$serverPathSuffix")
		val objectMapper = ObjectMapper()
		val jsonNode = objectMapper.readTree(accountJson)
		PropertyUtils.setProperty("cgsaccid", jsonNode.get("userAccountID").textValue)
	}

	/**
	 * Shows any Exception from the function in a dialog instead of passing it on.
	 */
	fun runSafely(function: () -> Unit) {
		try {
			function()
		} catch (ex: Exception) {
			DialogUtils.showError(ex)
		}
	}

	private fun sendNotificationTo(device: ConnectedDevice?, data: Map<String, String?>, sentTitle: String?,
						   sentText: String?,
						   title: String? = null, body: String? = null, sound: String? = null) {


		// NON_NULL inclusion leaves out any title, body or sound that is still null, so non-iOS
		// and null devices get a data-only message.
		val notification = buildNotification(device, data)
		notification.title = title
		notification.body = body
		notification.sound = sound

		sendNotification(notification, sentTitle, sentText)
	}

	// only iOS devices get title, body and sound in the push notification
	private fun sendNotificationWithTitle(device: ConnectedDevice?, data: Map<String, String?>, title: String,
								  body: String?,
								  sentTitle: String?, sentText: String?) {
		if (device?.deviceType == ConnectedDevice.DeviceType.IOS) {
			sendNotificationTo(device, data, sentTitle, sentText, title, body, "default")
		} else {
			sendNotificationTo(device, data, sentTitle, sentText)
		}
	}


	private fun buildNotification(device: ConnectedDevice?, data: Map<String, String?>): SendNotification {
		val notification = SendNotification()
		notification.userAccountID = PropertyUtils.getProperty("cgsaccid")
		// A null device leaves notificationID null, so that field is absent from the JSON.
		notification.notificationID = device?.notificationID
		notification.data = data
		return notification
	}

	fun getConnectedDevices(): ObservableListWrapper<ConnectedDevice> {
		// The first call runs DeviceListLoader, and the synchronized lazy returns that same list
		// after that.
		return connectedDevicesLazy.value
	}

	fun downloadConnectedDevices(): List<ConnectedDevice> {
		try {
			// A reply without devices gives an empty list, and so does a NotFoundException once
			// its dialog is shown; other exceptions propagate.
			return (HttpHelper.fetchObject("$serverBaseUrl/AppServer/cg/devices", mapOf("userAccountID" to PropertyUtils.getProperty("cgsaccid")), ListConnectedDevices::class.java, emptyMap()).devices
					?: emptyList())
		} catch (ex: NotFoundException) {
			DialogUtils.showError("Download Connected Devices", ex)
		}
		return emptyList()
	}

	fun registerDevices(devices: List<ConnectedDevice>) {
		// Sends one request per device in list order, and the responses are not read.
		devices.forEach { device ->
			val url = "$serverBaseUrl/AppServer/cg/device"
			HttpHelper.fetchUrlWithParams(url, mapOf(
					"userAccountID" to PropertyUtils.getProperty("cgsaccid"),
					"notificationID" to device.notificationID
			))
		}
	}

	fun subscribeDevices(resources: ResourceBundle) {
		// The account id may need a request, so it is read on the io scheduler and handed to a new
		// ConnectedDevicesSubscriber on the JavaFX thread; errors are shown in a dialog.
		Single.fromCallable {
			loadAccountId()
		}.subscribeOn(Schedulers.io())
				.observeOn(JavaFxScheduler.platform())
				.subscribe(::ConnectedDevicesSubscriber, { ex -> DialogUtils.showError(Exception(ex)) })
	}

	fun openAccountInBrowser(resources: ResourceBundle) {
		var accountId = accountId
		Browser.openURLWithSystemBrowser(URI.create(buildAccountUrl(accountId)))
	}

	private fun buildAccountUrl(accountId: String?):String {
		// The id is URL-encoded because it goes into a query string.
		return "$serverBaseUrl/AppServer/#/viewaccount?account=${URLEncoder.encode(accountId, "utf-8")}"
	}

	private fun showNotification(title: String, text: String) {
		Notifications.create().title(title).text(text).darkStyle().position(Pos.CENTER).showInformation()
	}

	private fun loadAccountId(): String? {
		return accountId
	}

	fun chooseDevice(layoutContext: LayoutContext, finished: (ConnectedDevice) -> Unit) {
		val connectedDevices = getConnectedDevices()
		// With no devices, the connected devices dialog opens and finished is not called.
		if (connectedDevices.size == 0) {
			DialogUtils.openDialog("Connected devices", "/com/prilelia/desktop/controller/connecteddevicesviewcontroller.fxml", layoutContext, true)
		} else if (connectedDevices.size > 1) {
			// Sorting a copy leaves the shared list's order alone; for example, Tablet and Phone
			// are offered as Phone, Tablet, and choosing index 1 passes Tablet.
			val selectableDevices = ArrayList(getConnectedDevices())
			if (selectableDevices.size > 1) {
				selectableDevices.sortWith(DeviceNameComparator())
			}
			DialogUtils.showOptionDialog((OptionSelectionListener { finished.invoke(selectableDevices[it]) }), *selectableDevices.map { it.name }.toTypedArray())
		} else {
			finished.invoke(connectedDevices[0])
		}
	}


	fun sendSmsToDevice(text: String, device: ConnectedDevice?, programSettings: LayoutContext) {
		// sendassms and the text form the desktop popup, while titlesendsms and msgsendsms become
		// the iOS title and body.
		sendNotificationWithTitle(device, mapOf("action" to "sendsms", "body" to text),
				programSettings.resourceBundle.getString("sendassms"), text,
				programSettings.resourceBundle.getString("titlesendsms"), programSettings.resourceBundle.getString("msgsendsms"))
	}

	fun callDevice(phone: String, device: ConnectedDevice?, programSettings: LayoutContext) {
		// The phone number travels in the data map and is also the popup text.
		sendNotificationWithTitle(device, mapOf("action" to "call", "phonenumber" to phone),
				programSettings.resourceBundle.getString("call"), phone,
				programSettings.resourceBundle.getString("titlesendcall"), programSettings.resourceBundle.getString("msgsendcall"))
	}

	fun openLocationOnDevice(location: String, device: ConnectedDevice?, programSettings: LayoutContext) {
		sendNotificationWithTitle(device, mapOf("action" to "openlocation", "location" to location),
				programSettings.resourceBundle.getString("edit_location"), location,
				programSettings.resourceBundle.getString("titlesendlocation"), programSettings.resourceBundle.getString("msgsendlocation"))
	}

	/** Sends a notification with the title and text to the device (the test of the connected devices view). */
	fun sendToDevice(device: ConnectedDevice?, title: String, description: String) {
		// With sentTitle and sentText null, a successful send shows no desktop popup, but title
		// and description still reach iOS as the visible message.
		sendNotificationWithTitle(device, mapOf("title" to title, "body" to description), title, description, null, null)
	}
}
