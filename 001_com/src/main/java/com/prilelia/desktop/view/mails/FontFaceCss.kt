package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.GoogleLoginController
import org.apache.commons.lang.SystemUtils

internal object FontFaceCss : () -> String {
    /**
     * Points font names used in mail HTML at the bundled Roboto font and removes paragraph
     * margins. On Windows only Lucida Grande is remapped. Elsewhere Arial, Segoe UI and Roboto are
     * remapped too. The font path is resolved relative to GoogleLoginController's package.
     */
    override fun invoke(): String {
        return if (SystemUtils.IS_OS_WINDOWS) {
            "p { padding: 0px; margin: 0px;} @font-face {font-family: \"Lucida Grande\";src: url(\"" +
                    GoogleLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm() +
                    "\")}"
        } else {
            "p { padding: 0px; margin: 0px;} @font-face {font-family: \"Lucida Grande\";src: url(\"" +
                    GoogleLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm() +
                    "\")} @font-face {font-family: \"Arial\";src: url(\"" +
                    GoogleLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm() +
                    "\")} @font-face {font-family: \"Segoe UI\";src: url(\"" +
                    GoogleLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm() +
                    "\")} @font-face {font-family: \"Roboto\";src: url(\"" +
                    GoogleLoginController::class.java.getResource("fonts/Roboto/Roboto-Regular.ttf").toExternalForm() +
                    "\")}"
        }
    }
}
