/*
 * Brings a database schema up to date by running bundled SQL scripts from the classpath folder
 * /db/migration. The list order defines the versions: migrate takes the tail of the list from a
 * given version, and runScripts executes every script in that tail line by line on one connection
 * from the data source. Failing statements are printed and passed over, so a run goes on to the
 * end.
 */
package com.prilelia.desktop.controller

import org.apache.commons.lang.StringUtils
import java.util.logging.Logger
import javax.sql.DataSource

object SqlMigrations {
    // Scripts run in list order; an index in this list is a schema version.
    private val migrationFiles = listOf("V0__baseddl.sql",
            "V1__Contacts_varchar.sql",
            "V2__Contacts_varchar.sql",
            "V3__MailAccount.sql",
            "V4__MailThread.sql",
            "V5__DropConstraints.sql",
            "V6__ContactEmail.sql",
            "V7__MailLabelToMessage.sql",
            "V8__MailAccount.sql",
            "V9__MailLabelToMessage.sql",
            "V10__MailMessage.sql",
            "V11__MailAttachment.sql",
            "V12__MailAlias.sql",
            "V13__MailAttachment.sql",
            "V14__MailAliasAndAttachment.sql",
            "V15__UpperCase.sql",
            "V16__Boolean.sql",
            "V17__Int.sql",
            "V18__BooleanNotNull.sql",
            "V19__MailAttachment.sql",
            "V20__MailAlias.sql",
            "V21__MailAccount.sql",
            "V22__MailImageDownloadAllowedEmail.sql",
            "V23__ContactContent.sql",
            "V24__ContactUserDefinedField.sql",
            "V25__ContactUserDefinedField2.sql",
            "V26__MailLabel.sql",
            "V27__MailAttachment.sql",
            "V28__ContactWebsite.sql",
            "V29__ContactWebsite.sql",
            "V30__MailLabelToMessage.sql",
            "V31__EvernoteNote.sql",
            "V32__MailLabel.sql",
            "V33__MailMessage.sql",
            "V34__MailDrafts.sql",
            "V35__MailDrafts.sql",
            "V36__MailDrafts.sql",
            "V37__MailDrafts.sql",
            "V38__MailDrafts.sql",
            "V39__MailLabel.sql",
            "V40__Account.sql",
            "V41__MailMessage.sql",
            "V42__MailAccount.sql",
            "V43__TasksAccount.sql",
            "V44__Calendar.sql",
            "V45__Attendee.sql",
            "V46__MailLabel.sql",
            "V47__ContactGroup.sql",
            "V48__Event.sql",
            "V49__MailLabel.sql",
            "V50__MailMessage.sql",
            "V51__MailAccount.sql",
            "V52__Event.sql",
            "V53__Event.sql",
            "V54__Event.sql",
            "V55__Account.sql",
            "V56__Event.sql",
            "V57__ExchangeCategory.sql",
            "V58__MailAttachment.sql",
            "V59__Contact.sql",
            "V60__Oauth2keyversion.sql",
            "V61__Contact.sql",
            "V62__ContactEvent.sql",
            "V63__MailMessage.sql",
            "V64__Contact.sql",
            "V65__Contact.sql",
            "V66__TemplateEvent.sql",
            "V67__Account.sql",
            "V68__MailAccount.sql",
            "V69__MailLabel.sql",
            "V70__MailMessage.sql",
            "V71__MailLabel.sql",
            "V72__TemplateAttendee.sql",
            "V73__MailLabelToMessage.sql",
            "V74__Pop3UIDs.sql",
            "V75__Pop3UIDs.sql",
            "V76__MailAccount.sql",
            "V77__MailAccount.sql",
            "V78__EventCalendarIndex.sql",
            "V79__Toodledo.sql",
            "V80__TaskHtmlBody.sql",
            "V81__ParsedRecurrence.sql",
            "V82__Account.sql",
            "V83__MailAccount.sql",
            "V84__ContactImage.sql",
            "V85__Event.sql",
            "V86__MailMessage.sql",
            "V87__OAuth2Tokens.sql",
            "V88__Attachment.sql",
            "V89__TemplateEvent.sql",
            "V90__ExchangeCategories.sql",
            "V91__ExchangeCategories.sql",
            "V92__MailDrafts.sql",
            "V93__GTasksTask.sql",
            "V94__GTasksList.sql",
            "V96__Calendar.sql",
            "V97__Keywords.sql",
            "V98__TemplateEvent.sql",
            "V99__Event.sql",
            "V100__Shortcuts.sql",
            "V101__Event.sql",
            "V102__Event.sql",
            "V95__Templates.sql",
            "V103__SavedNotification.sql",
            "V104__MailAccount.sql",
            "V105__Event.sql",
            "V106__CalendarFolder.sql",
            "V107__Account.sql",
            "V108__Contact.sql",
            "V109__ContactStructuredPostalAddress.sql",
            "V110__Contact.sql",
            "V111__Calendar.sql",
            "V112__MailAccount.sql",
            "V113__Calendar.sql",
            "V114__Calendar.sql",
            "V115__GTasksTask.sql",
            "V116__ModularLayout.sql"
    )

    /**
     * Gives 116 for the 117 scripts listed. Since the list position is the version, a new script
     * has to be appended, and the V number in a name need not match its index: V95__Templates.sql
     * sits at index 102, after V102__Event.sql.
     */
    @JvmStatic
    val latestVersion: Int
        get() = migrationFiles.size - 1

    // Runs every script from index currentVersion up to the last one.
    fun migrate(dataSource: DataSource, currentVersion: Int) {
        // With currentVersion 116 only V116__ModularLayout.sql runs, and 117 or more runs nothing;
        // a negative value makes subList throw IndexOutOfBoundsException.
        if (currentVersion < migrationFiles.size) {
            runScripts(dataSource, migrationFiles.subList(currentVersion, migrationFiles.size))
        }
    }

    private fun runScripts(dataSource: DataSource, files: List<String>) {
        // One connection serves every script and line, so statements run in list order and then
        // line order; this method neither changes auto-commit nor opens a transaction.
        val connection = dataSource.connection

        files.forEach { fileName ->
            Logger.getGlobal().info("Installing SQL script $fileName")
            // A missing script gives a null stream, and the exception from reading it leaves
            // migrate, so the scripts after it do not run.
            val input = this::class.java.getResourceAsStream("/db/migration/$fileName")
            val bytes = input.readBytes()
            // Decoded with the platform default charset.
            val sql = String(bytes)
            // Each non-blank line that is not a "-- " comment is executed as one statement.
            sql.splitToSequence("\n").forEach {
                try {
                    // Only a semicolon at the very end is removed: "DROP TABLE A;" becomes "DROP
                    // TABLE A", so a statement spanning several lines is sent as separate
                    // fragments.
                    val sqlLine = it.replace(Regex(";$"), "")
                    // Comment detection is literal and starts at column zero: "-- note" is
                    // skipped, while "--note" or "  -- note" is sent to the database.
                    if (!StringUtils.isBlank(sqlLine) && !sqlLine.startsWith("-- ")) {
                        // prepareCall is used for every kind of statement, DDL included, and each
                        // one runs right away.
                        val statement = connection.prepareCall(sqlLine)

                        statement.execute()
                    }
                } catch (e: Exception) {
                    // A failure affects only its own line: the stack trace is printed, the next
                    // line runs, and migrate returns normally.
                    e.printStackTrace()
                }
            }
        }

        connection.close()
    }
}
