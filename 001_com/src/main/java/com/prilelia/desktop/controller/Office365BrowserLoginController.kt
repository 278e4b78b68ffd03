package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.common.exchange.ExchangeConnection2
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.OAuth2Client
import com.prilelia.desktop.network.OAuthToken
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.IOException
import java.net.URLEncoder
import java.util.Date
import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Window
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.IdFormat
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import microsoft.exchange.webservices.data.misc.id.AlternateId
import microsoft.exchange.webservices.data.property.complex.FolderId
import unnamed.PrileLiaHelper

abstract class Office365BrowserLoginController(layoutContext: LayoutContext?, callback: Runnable?, window: Window?,
			title: String?, pane: Pane?, val loginhint: String? = null) : GoogleBrowserLoginController(layoutContext, callback, window, title, pane) {

	companion object {

		const val clientId = "YOUR_CLIENT_ID"

		private fun setErrorText(label: Label?, e: ServiceRequestException) {
			if (label == null) return
			label.text = e.localizedMessage
		}

		private fun showErrorAlert(controller: Office365BrowserLoginController) {
			val alert = Alert(Alert.AlertType.ERROR)
			alert.title = controller.programSettings.bundle.getString("error")
			alert.contentText = controller.programSettings.bundle.getString("office365loginerror")
			alert.initOwner(controller.labelExplanation.scene.window)
			alert.showAndWait()
			controller.closeWindow()
		}
	}

	abstract override fun onLoginCompleted(tokens: OAuthToken?, emailAddress: String?)

	override fun getScope(): String {
		return "offline_access https://outlook.office.com/EWS.AccessAsUser.All"
	}

	final override fun buildAuthUrl(scope: String, redirectUri: String): String {
		var url =
				"https://login.microsoftonline.com/common/oauth2/v2.0/authorize" +
						"?response_type=code" +
						"&client_id=" + clientId +
						"&redirect_uri=" + URLEncoder.encode(redirectUri) +
						"&scope=" + URLEncoder.encode(scope) + "&prompt=login"

		if (this.loginhint != null) {
			url += "&login_hint=" + URLEncoder.encode(this.loginhint, "utf-8")
		}
		return url
	}

	final override fun requestToken(code: String, redirectUri: String): OAuthToken {
		return OAuth2Client.requestToken(code, null, redirectUri, clientId, null, "https://login.microsoftonline.com/common/oauth2/v2.0/token")
	}

	override fun fetchEmailAddress(tokens: OAuthToken, label: Label?): String? {
		//Use the token to query the user's email address from the mailbox
		var emailAddress: String? = null
		try {
			PrileLiaHelper.printInfo("Getting email address")
			val account = Account()
			account.setOauth2accesstoken(tokens.accessToken, UiUtils<Any>())
			account.setOauth2expireson(Date(Date().time + (tokens.expiresIn - 10) * 1000L))

			val exchangeConnection2 = ExchangeConnection2(null, null, "https://outlook.office365.com/EWS/Exchange.asmx", account, UiUtils<Any>())
			val exchangeService = exchangeConnection2.exchangeService
			val mailbox = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox), PropertySet.FirstClassProperties)
			val localId = exchangeService.convertId(AlternateId(IdFormat.EwsId, mailbox.id.uniqueId, "mailbox@domain.com"), IdFormat.EwsId) as AlternateId
			emailAddress = localId.mailbox
			PrileLiaHelper.printInfo("Email address received")
		} catch (e: IOException) {
			e.printStackTrace()
			e.printStackTrace()
		} catch (e: ServiceRequestException) {
			Platform.runLater { setErrorText(label, e) }
		}

		return emailAddress
	}

	final override fun showTokenError() {
		Platform.runLater { showErrorAlert(this) }
	}

	final override fun getProviderName(): String {
		return "Microsoft Office 365"
	}

}
