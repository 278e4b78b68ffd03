/*
 * Fetches version descriptions as JSON, compares their build numbers with the running build, and
 * offers, downloads, checks and installs a newer build. Only getInstance creates the single
 * manager, and its creation schedules a daily check on the shared Timer. checkForUpdates chooses a
 * release and offerUpdate opens the update dialog on the FX thread. From that dialog, startUpdate
 * runs installUpdate on a new thread, which reports progress to the dialog controller and reuses
 * local files whose SHA-256 matches. installUpdate then runs steps that depend on the installation
 * type, and stopDownload sets the cancelled flag that the download loop reads before each file.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.BuildInfo
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ProgressOutputStream
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.json.PrileLiaVersion
import com.prilelia.desktop.network.calengooserver.LicenseServerManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Timer
import java.util.logging.Logger
import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.stage.Window
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.FileUtils
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.SystemUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

/**
 * Checks for updates and installs them.
 */
class UpdateManager private constructor(
        /**
         * The layout context, used here for its resource bundle.
         */
        private val modularLayout: LayoutContext, parent: Window) {

    /**
     * The update can be cancelled.
     */
    internal var cancelled: Boolean = false

    /**
     * The first check runs at once (delay 0) and then repeats every 1000*3600*24 = 86,400,000 ms,
     * that is, daily; the private constructor is reached only through getInstance, so only one
     * such schedule is made.
     */
    init {
        timer.schedule(UpdateCheckTask(this, parent), 0, 1000 * 3600 * 24)
    }

    /**
     * Synchronized, so a timer check, a manual check and an install never run at the same time on
     * this manager; showNoUpdate is true only when a dialog should appear for "no update" and for
     * errors.
     */
    @Synchronized
    fun checkForUpdates(showNoUpdate: Boolean, parent: Window) {
        if (LicenseServerManager.isLicenseOverridden) {
            return
        }
        try {
            val mapper = ObjectMapper()

            var json = mapper.readTree(Utils.toPlainText("https://www.prilelia.com/desktop/download/" + Utils.getInstallationType().getJsonFilename()))
            // Turning off FAIL_ON_UNKNOWN_PROPERTIES before readValue lets JSON with extra fields
            // still map onto PrileLiaVersion.
            mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
            val version = mapper.readValue(json, PrileLiaVersion::class.java)

            var alphaVersion: PrileLiaVersion? = null
            // The channel property holds one integer, so at most one of the alpha and beta
            // branches runs. A channel build is offered only if it beats both the running build
            // and the release: with running 500 and release 510, alpha 512 is offered, while alpha
            // 505 falls through and release 510 is offered.
            if (PropertyUtils.getIntegerProperty("downlupdch", 0) == 2) {
                // Alpha
                json = mapper.readTree(Utils.toPlainText("https://www.prilelia.com/desktop/download/alpha/" + Utils.getInstallationType().getJsonFilename()))
                mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
                val alpha = mapper.readValue(json, PrileLiaVersion::class.java)
                alphaVersion = alpha
                if (alpha.build > BuildInfo.getBuildNumber() && alpha.build > version.build) {
                    offerUpdate(alpha, parent)
                    return
                }
            }
            var betaVersion: PrileLiaVersion? = null
            // The beta feed follows the same rule: it must be newer than both the running build
            // and the release build, or control falls through to the release check.
            if (PropertyUtils.getIntegerProperty("downlupdch", 0) == 1) {
                // Beta
                json = mapper.readTree(Utils.toPlainText("https://www.prilelia.com/desktop/download/beta/" + Utils.getInstallationType().getJsonFilename()))
                mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
                val beta = mapper.readValue(json, PrileLiaVersion::class.java)
                betaVersion = beta
                if (beta.build > BuildInfo.getBuildNumber() && beta.build > version.build) {
                    offerUpdate(beta, parent)
                    return
                }
            }

            // Reached when no channel is selected or the channel build was not newer; the release
            // wins only against the running build.
            if (version.build > BuildInfo.getBuildNumber()) {
                offerUpdate(version, parent)
                return
            }
            if (showNoUpdate) {
                val alert = Alert(Alert.AlertType.INFORMATION)
                alert.initOwner(parent)
                alert.title = modularLayout.bundle.getString("update")
                alert.contentText = modularLayout.bundle.getString("noupdateavailablemessage")
                val showChanges = ButtonType(modularLayout.bundle.getString("showlatestchanges"))
                alert.buttonTypes.add(showChanges)
                val result = alert.showAndWait()
                if (result.isPresent() && result.get() == showChanges) {
                    // The latest-changes link comes from the selected channel's feed if one was
                    // read, otherwise from the release.
                    var newsUrl = version.newsurl
                    if (alphaVersion != null) {
                        newsUrl = alphaVersion.newsurl
                    }
                    if (betaVersion != null) {
                        newsUrl = betaVersion.newsurl
                    }
                    Browser.openURL(modularLayout.bundle.getString("update"), newsUrl)
                }
            }
        } catch (e: UnknownHostException) {
            // UnknownHostException is a subclass of IOException, so this clause must stay before
            // the general one to keep the connection hint in the message.
            e.printStackTrace()
            if (showNoUpdate) {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = modularLayout.bundle.getString("error")
                alert.contentText = modularLayout.bundle.getString("pleasecheckyourinternetconnection") + " (" + e.localizedMessage + ")"
                alert.showAndWait()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            if (showNoUpdate) {
                val alert = Alert(Alert.AlertType.ERROR)
                alert.title = modularLayout.bundle.getString("error")
                alert.contentText = e.localizedMessage
                alert.showAndWait()
            }

        }

    }

    /**
     * Runs on the checking thread and hands the dialog to the FX thread with runLater. Only the
     * ASK and ALWAYS options (preference default index 0) show anything; any other option silently
     * skips the update. The chosen option is passed to the configurer.
     */
    private fun offerUpdate(version: PrileLiaVersion, parent: Window) {
        val downloadUpdate = PropertyUtils.enumPreference(PropertyUtils.DownloadUpdatesOptions.values(),
                "downlupd", 0).value
        if (downloadUpdate == PropertyUtils.DownloadUpdatesOptions.ASK || downloadUpdate == PropertyUtils.DownloadUpdatesOptions.ALWAYS) {
            Platform.runLater {
                DialogUtils.openDialog<Any>(modularLayout.bundle.getString("updateavailable"),
                        "/com/prilelia/desktop/controller/updatedialog.fxml", modularLayout,
                        UpdateDialogConfigurer(this@UpdateManager, version, downloadUpdate),
                        false, parent)
            }
        }
    }

    /**
     * The reset of cancelled and the start of the worker thread happen together on the FX thread,
     * so the download never blocks the UI.
     */
    @Synchronized
    fun startUpdate(version: PrileLiaVersion, controller: UpdateDialogController) {
        Platform.runLater {
            cancelled = false
            Thread { installUpdate(version, controller) }.start()
        }
    }

    /**
     * Holds the manager's lock for the whole download and install, so a check that starts
     * meanwhile waits until it ends. Any IOException, including checksum failures, rejected file
     * names and a third failed download, ends in the catch clauses below.
     */
    @Synchronized
    private fun installUpdate(version: PrileLiaVersion, controller: UpdateDialogController) {
        try {

            val type = Utils.getInstallationType()
            Logger.getGlobal().info("Update installation type: " + type.name)
            System.out.println("Type: " + type.name)
            val currentDirectory = Utils.getInstallDirectory()
            // The target folder is named after the build, for example build 512 gives
            // PrileLia-b512 inside the install directory.
            val downloadDirectory = File(currentDirectory, "PrileLia-b" + version.build)
            // True when the folder already exists or could be created; otherwise the else branch
            // reports the error.
            val alreadyExisting = downloadDirectory.exists() || downloadDirectory.mkdirs()
            if (alreadyExisting) {
                val files = version.files
                // maxOf keeps the divisor at least 1, so when every file is reused locally the
                // progress is 0/1 instead of a division by zero.
                val downloadSize = maxOf(1, calculateDownloadSize(files))
                var processed = 0L

                System.out.println("Files: " + files.size)
                for (i in files.indices) {
                    // Cancellation is only seen between files, so a file that is downloading runs
                    // to its end first; returning leaves the partly filled folder in place.
                    if (cancelled) {
                        return
                    } else {
                        controller.setProgress(processed.toDouble() / downloadSize)
                    }
                    val file = files[i]
                    val filename = file.filename
                    // A file of the same name in the working directory with a matching SHA-256 is
                    // copied instead of downloaded.
                    val originalDownloadedFile = File(".", filename)
                    // Names that resolve outside downloadDirectory throw an IOException here,
                    // before any file is written.
                    val newDownloadedFile = resolveInDirectory(downloadDirectory, filename)
                    newDownloadedFile.parentFile.mkdirs()
                    if (originalDownloadedFile.exists()
                            && StringUtils.equals(file.checksum, DigestUtils.sha256Hex(FileInputStream(originalDownloadedFile)))) {
                        Logger.getGlobal().info("Using existing file: " + originalDownloadedFile.toPath())
                        Files.copy(originalDownloadedFile.toPath(), newDownloadedFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    } else {
                        // basePos fixes the byte count of earlier files, so the callback adds this
                        // file's written bytes to it: with a total of 1000, 400 done before and
                        // 100 written now, the progress is 0.5.
                        val basePos: Long = processed
                        Logger.getGlobal().info("Downloading: " + file.url)
                        System.out.println("Downloading " + file.url)
                        try {
                            // Up to three attempts with 5-second pauses between them; each attempt
                            // opens a new FileOutputStream, which restarts the file from empty,
                            // and the third failure propagates.
                            Utils.downloadToStream(file.url,
                                    ProgressOutputStream(FileOutputStream(newDownloadedFile)) { writtenBytes ->
                                        controller.setProgress((writtenBytes + basePos).toDouble() / downloadSize)
                                    })
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Utils.sleepQuietly(5000)
                            try {
                                Utils.downloadToStream(file.url,
                                        ProgressOutputStream(FileOutputStream(newDownloadedFile)) { writtenBytes ->
                                            controller.setProgress((writtenBytes + basePos).toDouble() / downloadSize)
                                        })
                            } catch (e2: IOException) {
                                e2.printStackTrace()
                                Utils.sleepQuietly(5000)
                                Utils.downloadToStream(file.url,
                                        ProgressOutputStream(FileOutputStream(newDownloadedFile)) { writtenBytes ->
                                            controller.setProgress((writtenBytes + basePos).toDouble() / downloadSize)
                                        })
                            }
                        }

                        // The count advances by the declared size, not the bytes received. Reused
                        // files never add to it, which matches calculateDownloadSize leaving them
                        // out of the total.
                        processed += file.size
                        // A wrong length or hash deletes the file and aborts the whole install
                        // through the outer IOException handler.
                        if (file.size != newDownloadedFile.length() || !StringUtils.equals(file.checksum, DigestUtils.sha256Hex(FileInputStream(newDownloadedFile)))) {
                            newDownloadedFile.delete()
                            Logger.getGlobal().warning("Length/checksum error when downloading file " + newDownloadedFile.absolutePath)
                            throw IOException("Length/checksum error when downloading file " + newDownloadedFile.absolutePath)
                        }
                    }
                }
                if (type == Utils.InstallationType.EXE) {
                    // The EXE install copies the complete downloaded folder over the "app" folder
                    // in the install directory.
                    FileUtils.copyDirectory(downloadDirectory, File(Utils.getInstallDirectory(), "app"))
                }
                if (type == Utils.InstallationType.APP) {
                    // Running straight from the mounted disk image raises ControllerException,
                    // which leads to the explanatory alert below.
                    if (currentDirectory == File("/Volumes/PrileLia")) {
                        throw ControllerException()
                    }

                    val appvers = File(currentDirectory, "PrileLiaDesktopPrevVersion.app")
                    val newVersion = File(currentDirectory, "newversion")
                    val oldVersion = File(currentDirectory, "PrileLia.app")
                    // For APP installs the first entry of the file list must be the archive that
                    // ditto unpacks.
                    val dittoFile = File(downloadDirectory, files[0].filename)
                    val usrbinDirectory = File("/usr/bin")
                    val dittoCommand = arrayListOf("/usr/bin/ditto", "-x", dittoFile.absolutePath, newVersion.absolutePath)
                    val dittoProcess = ProcessBuilder(dittoCommand)
                            .redirectErrorStream(true).directory(usrbinDirectory).start()
                    // exitValue throws if the process is still running, so this check depends on
                    // the preceding call returning only after ditto has ended.
                    AppUtils.printProcessOutput(dittoProcess)
                    if (dittoProcess.exitValue() == 0) {
                        // The running app is renamed aside, the extracted PrileLia.app is moved
                        // into its place, and then the temporary, previous and download folders
                        // are removed.
                        oldVersion.renameTo(appvers)
                        File(newVersion, "PrileLia.app").renameTo(oldVersion)

                        newVersion.delete()
                        FileUtils.deleteDirectory(appvers)
                        FileUtils.deleteDirectory(downloadDirectory)
                    } else {
                        // The error text names the causes it can detect: a missing ditto binary or
                        // an unwritable target folder.
                        val dittoExists = File("/usr/bin/ditto").exists()
                        val canWrite = newVersion.canWrite()
                        var errorMsg = "The downloaded update could not be unpacked and installed."
                        if (!dittoExists) {
                            errorMsg = "$errorMsg The file /usr/bin/ditto is missing on your computer."
                        }
                        if (!canWrite) {
                            errorMsg = errorMsg + " The directory " + newVersion.absolutePath + " is not writable."
                        }
                        DialogUtils.showError(errorMsg)
                    }
                }
                // JAR installs rewrite three launchers in the parent directory so that they start
                // the jar from the new build folder.
                if (type == Utils.InstallationType.JAR) {
                    val prileliaCommand = File("..", "prilelia.command")
                    var writerPrileLia = PrintWriter(FileWriter(prileliaCommand))
                    writerPrileLia.println("#!/bin/sh")
                    // Changing to the script's own directory makes the relative "cd" to the build
                    // folder work whatever directory the script is started from.
                    writerPrileLia.println("cd -- \"\$(dirname \"\$0\")\"")
                    writerPrileLia.println("cd " + downloadDirectory.name)
                    writerPrileLia.println("java -cp PrileLiaDesktop.jar -Djava.library.path=lib PrileLia")
                    writerPrileLia.close()

                    val prileliaBat = File("..", "prilelia.bat")
                    writerPrileLia = PrintWriter(FileWriter(prileliaBat))
                    writerPrileLia.println("cd " + downloadDirectory.name)
                    writerPrileLia.println("java -cp PrileLiaDesktop.jar -Djava.library.path=lib PrileLia")
                    writerPrileLia.close()

                    val prileliaSh = File("..", "prilelia.sh")
                    writerPrileLia = PrintWriter(FileWriter(prileliaSh))
                    writerPrileLia.println("#!/bin/sh")
                    writerPrileLia.println("cd -- \"\$(dirname \"\$0\")\"")
                    writerPrileLia.println("cd " + downloadDirectory.name)
                    writerPrileLia.println("java -cp PrileLiaDesktop.jar -Djava.library.path=lib PrileLia")
                    writerPrileLia.close()
                    prileliaSh.setExecutable(true)
                }
                // JAR14_LINUX installs get one shell launcher that also puts the libfx modules and
                // the heap and GC options on the java command line.
                if (type == Utils.InstallationType.JAR14_LINUX) {
                    val prileliaSh = File("..", "prilelia.sh")
                    val writerPrileLia = PrintWriter(FileWriter(prileliaSh))
                    writerPrileLia.println("#!/bin/sh")
                    writerPrileLia.println("cd -- \"\$(dirname \"\$0\")\"")
                    writerPrileLia.println("cd " + downloadDirectory.name)
                    writerPrileLia.println("java -Djava.library.path=lib --module-path libfx --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing,javafx.media" +
                            " -Djava.library.path=. -Xms168m -Xmx1024m -XX:+UseG1GC " +
                            "-XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=30 " +
                            "-cp PrileLiaDesktop.jar com.prilelia.desktop.controller.PrileLia")
                    writerPrileLia.close()
                    prileliaSh.setExecutable(true)
                }
                // The loop tests every build number from version.build-1 down to 1. Because of the
                // post-decrement, the first four existing older folders are kept (the counter
                // reads 3, 2, 1, 0) and deletion starts with the fifth: at build 512 with b511 to
                // b505 present, b511 to b508 stay and b507 to b505 are deleted.
                var deletedCount = 3
                for (i in version.build - 1 downTo 1) {
                    // EXE installs keep build folders in the install directory; the other types
                    // look in the parent of the working directory.
                    val oldFolder = if (type == Utils.InstallationType.EXE) File(Utils.getInstallDirectory(), "PrileLia-b$i")
                    else File("..", "PrileLia-b$i")
                    if (oldFolder.exists()) {
                        if (deletedCount-- < 0) {
                            // A failed delete is retried once after 10 seconds; a second failure
                            // is only printed, and the install still counts as finished.
                            try {
                                FileUtils.deleteDirectory(oldFolder)
                            } catch (e: IOException) {
                                e.printStackTrace()
                                Utils.sleepQuietly(10000)
                                try {
                                    FileUtils.deleteDirectory(oldFolder)
                                } catch (e2: IOException) {
                                    e2.printStackTrace()
                                }
                            }
                        }
                    }
                }

                Logger.getGlobal().info("Update finished")
                // The closing dialog runs on the FX thread. It always offers Quit, and adds
                // Restart only on Windows when ../prilelia.exe exists. Both choices close the app,
                // except when writing or starting the restart script fails.
                Platform.runLater {
                    controller.hide()
                    val anAlert = Alert(Alert.AlertType.INFORMATION)
                    anAlert.title = "PrileLia: " + modularLayout.bundle.getString("update")
                    anAlert.contentText = modularLayout.bundle.getString("updatefinished")
                    val restartButton = ButtonType(modularLayout.bundle.getString("restart"))
                    anAlert.buttonTypes.setAll(ButtonType(modularLayout.bundle.getString("quit")))
                    if (SystemUtils.IS_OS_WINDOWS && File("..", "prilelia.exe").exists()) {
                        anAlert.buttonTypes.add(restartButton)
                    }
                    val result = anAlert.showAndWait()
                    if (result.isPresent() && result.get() ==  restartButton) {
                        try {
                            // The VBScript runs the launcher through cmd with window style 0 and
                            // without waiting; it is rewritten on each restart so no stale copy is
                            // used.
                            val cmdFile = File("hidecmd.vbs")
                            if (cmdFile.exists()) {
                                cmdFile.delete()
                            }
                            val cmdWriter = PrintWriter(cmdFile)
                            cmdWriter.println("Set oShell = CreateObject (\"Wscript.Shell\")")
                            cmdWriter.println("Dim strArgs")
                            cmdWriter.println("strArgs = \"cmd /c ..\\calengoo.exe runafterupdate\"")
                            cmdWriter.println("oShell.Run strArgs, 0, false")
                            cmdWriter.close()
                            Runtime.getRuntime().exec("wscript hidecmd.vbs")
                            Controller.closeApp()
                            return@runLater
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return@runLater
                        }

                    }

                    Controller.closeApp()
                }

            } else {
                // Reached only when the build folder neither existed nor could be created; nothing
                // has been downloaded at this point.
                Logger.getGlobal().warning("Cannot create directory " + downloadDirectory.absolutePath)
                System.out.println("Cannot create directory " + downloadDirectory.absolutePath)
                DialogUtils.showError("Cannot create directory " + downloadDirectory.absolutePath)
            }
        } catch (controllerException: ControllerException) {
            // Only the disk-image check above raises this exception; the progress dialog is hidden
            // before the explanation is shown.
            controllerException.printStackTrace()
            Platform.runLater {
                controller.hide()
                val alert = Alert(Alert.AlertType.ERROR)
                alert.contentText = "PrileLia was not correctly installed yet. Instead you are running it from its DMG file. Updates cannot be installed automatically this way. If you want PrileLia to be able to install updates, you have to move PrileLia e.g. into /Applications."
                alert.showAndWait()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Platform.runLater {
                controller.hide()
                val alert = Alert(Alert.AlertType.ERROR)
                alert.contentText = e.localizedMessage
                alert.showAndWait()
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            Platform.runLater {
                controller.hide()
                val alert = Alert(Alert.AlertType.ERROR)
                alert.contentText = e.localizedMessage
                alert.showAndWait()
            }
        }

    }

    companion object {

        /**
         * Shared by the class, so the daily check runs on this single Timer thread.
         */
        @JvmField
        val timer = Timer()

        /**
         * getInstance is synchronized, so only one manager is ever created; later calls return it
         * and ignore their layout and window arguments.
         */
        private var instance: UpdateManager? = null

        @Synchronized
        @JvmStatic
        fun getInstance(modularLayout: LayoutContext, parent: Window): UpdateManager {
            if (instance == null) {
                instance = UpdateManager(modularLayout, parent)
            }
            return instance!!
        }

        /**
         * Canonical paths resolve ".." and links before the prefix test. "lib/a.so" is accepted,
         * while "../x.jar", or a name that resolves to the folder itself, throws. The returned
         * File is the plain, non-canonical path.
         */
        private fun resolveInDirectory(directory: File, filename: String): File {
            val base = directory.canonicalFile.toPath()
            val target = File(directory, filename).canonicalFile.toPath()
            if (target == base || !target.startsWith(base)) {
                throw IOException("Invalid file name in update: $filename")
            }
            return File(directory, filename)
        }

        /**
         * Applies the same reuse test as the install loop, so the total and the running count
         * cover the same files: with sizes 300 and 700 where the first already matches locally,
         * the total is 700.
         */
        private fun calculateDownloadSize(files: Array<PrileLiaVersion.DownloadFile>): Long {
            var downloadSize: Long = 0
            for (file in files) {
                val filename = file.filename
                val newDownloadedFile = File(".", filename)
                if (!newDownloadedFile.exists() || !StringUtils.equals(file.checksum, DigestUtils.sha256Hex(FileInputStream(newDownloadedFile)))) {
                    downloadSize += file.size
                }
            }
            return downloadSize
        }

    }

    /**
     * Only sets the flag; the install thread sees it before its next file, and startUpdate resets
     * it to false when a new install begins.
     */
    fun stopDownload(cancel: Boolean) {
        cancelled = cancel
    }
}
