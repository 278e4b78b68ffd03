#!/usr/bin/env bash
# Stands in for the mail servers of a mail account (IMAP, POP3, SMTP): GreenMail
# (com.icegreen:greenmail-standalone 1.6.15 from Maven Central) on loopback, for use by hand.
# SMTP 3025, POP3 3110, IMAP 3143 on 127.0.0.1; users login:password@domain (mail address login@domain),
# by default anna:secret@example.test and bert:secret@example.test. Stop it with Ctrl-C.
set -euo pipefail
V=1.6.15
JAR=~/.m2/repository/com/icegreen/greenmail-standalone/$V/greenmail-standalone-$V.jar
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$V
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.setup.test.imap \
    -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.users="${GREENMAIL_USERS:-anna:secret@example.test,bert:secret@example.test}" \
    -jar "$JAR"
