#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3307 without a
# service manager (data in /tmp/comfire-db), creates the database and user of comfire.properties,
# and loads the schema, the rights of the stand-in directory's users and the example's project.
set -e
cd "$(dirname "$0")/.."
DIR=/tmp/comfire-db
SQL="mariadb --socket=$DIR/m.sock -u $(whoami)"
command -v mariadbd >/dev/null || { apt-get update -q && apt-get install -y -q mariadb-server; }
if ! mariadb-admin --socket=$DIR/m.sock ping >/dev/null 2>&1; then
	[ -d $DIR/mysql ] || mariadb-install-db --user="$(whoami)" --datadir=$DIR --skip-test-db >/dev/null 2>&1
	setsid mariadbd --user="$(whoami)" --datadir=$DIR --socket=$DIR/m.sock --port=3307 \
		--bind-address=127.0.0.1 --pid-file=$DIR/m.pid >$DIR/server.log 2>&1 < /dev/null &
	for i in $(seq 60); do mariadb-admin --socket=$DIR/m.sock ping >/dev/null 2>&1 && break; sleep 1; done
fi
$SQL <<'END'
CREATE DATABASE IF NOT EXISTS comfire;
CREATE USER IF NOT EXISTS 'comfire'@'127.0.0.1' IDENTIFIED BY 'comfire';
GRANT ALL ON comfire.* TO 'comfire'@'127.0.0.1';
END
$SQL comfire < src/main/resources/schema.sql
$SQL comfire < stubs/users.sql
$SQL comfire < stubs/demo.sql
