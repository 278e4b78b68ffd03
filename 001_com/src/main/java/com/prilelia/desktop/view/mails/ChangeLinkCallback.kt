/*
 * Rewrites an existing link once the link dialog closes. The element with the stored tag id gets
 * the new href, with mailto: added for email addresses, and the new text.
 */
package com.prilelia.desktop.view.mails

class ChangeLinkCallback internal constructor(private val editor: HtmlLinkEditor, private val tagId: String) : MailLinkListener {
    override fun onLinkOpened(text: String, address: String, isEmail: Boolean) {
        val href = if (isEmail) "mailto:$address" else address
        // Both values pass through escapeForJs, which doubles backslashes before escaping quotes
        // so the backslashes it adds are not doubled again.
        val script =
                """
(function changeLink() {
  var linkTag = document.getElementById('$tagId');
  linkTag.href = "${escapeForJs(href)}";
  linkTag.innerHTML = "${escapeForJs(text)}";
})()"""
        editor.executeInWebView.lookupValue(script)
    }

    // Escapes a value for use inside a double-quoted JavaScript string
    private fun escapeForJs(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
}
