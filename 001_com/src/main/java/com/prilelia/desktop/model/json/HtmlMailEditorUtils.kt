/*
 * Carries one mutable flag, isInBlockquote, which starts false.
 */
package com.prilelia.desktop.model.json

class HtmlMailEditorUtils {

    var isInBlockquote: Boolean = false

}
