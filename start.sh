#!/usr/bin/env bash
# Starts the template server with all it needs: MariaDB (.ci/db.sh), the stand-in directory
# (UnboundID's in-memory LDAP server loaded from stubs/directory.ldif), an SMTP server for the
# mails of the task API (GreenMail), and then ComfireListener on the address of
# comfire.properties. Ctrl-C stops them all; MariaDB keeps running.
set -e
cd "$(dirname "$0")"
bash .ci/db.sh
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
mvn -q -DskipTests package $DEP:build-classpath -Dmdep.outputFile=target/classpath
mvn -q $DEP:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.8 -DoutputDirectory=target
CP="target/classes:$(cat target/classpath)"
prop() { sed -n "s/^$1=//p" src/main/resources/comfire.properties; }
LDAP=$(prop LDAP_URL)
SMTP=$(prop SMTP_SERVER)
java -cp "$CP" com.unboundid.ldap.listener.InMemoryDirectoryServerTool --baseDN "$(prop LDAP_BASE)" \
	--port "${LDAP##*:}" --ldifFile stubs/directory.ldif > target/ldap.log 2>&1 &
PIDS=$!
java -Dgreenmail.smtp.hostname="${SMTP%:*}" -Dgreenmail.smtp.port="${SMTP#*:}" \
	-jar target/greenmail-standalone-2.1.8.jar > target/smtp.log 2>&1 &
PIDS="$PIDS $!"
trap "kill $PIDS 2>/dev/null" EXIT
java -cp "$CP" com.calralia.server.ComfireListener
