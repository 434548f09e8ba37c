#!/bin/bash
# Stand-in for the POSIM database server: starts Debian's MariaDB (package
# mariadb-server) on 127.0.0.1:13306, root's password set as POSIM Backup has
# it, its data under $POSIM_DB_DIR (default /tmp/posim-mariadb), and loads the
# stand-in POSIM databases on its first start. Called again while it runs, it
# changes nothing.
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=${POSIM_DB_DIR:-/tmp/posim-mariadb}
password='<db-password>'

running() {
	mysqladmin --protocol=tcp -h127.0.0.1 -P13306 -uroot -p"$password" ping >/dev/null 2>&1
}

running && exit 0

first=
if [ ! -d "$data/db/mysql" ]; then
	mkdir -p "$data"
	mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$data/db" \
		--auth-root-authentication-method=normal >"$data/install.log"
	first=1
fi

setsid mariadbd --no-defaults --user="$(id -un)" --datadir="$data/db" --bind-address=127.0.0.1 \
	--port=13306 --socket="$data/mysqld.sock" --pid-file="$data/mysqld.pid" \
	--log-error="$data/error.log" </dev/null >/dev/null 2>&1 &

for i in $(seq 60); do
	[ -S "$data/mysqld.sock" ] && mysqladmin --socket="$data/mysqld.sock" -uroot -p"$password" ping >/dev/null 2>&1 && break
	[ -n "$first" ] && mysqladmin --socket="$data/mysqld.sock" -uroot ping >/dev/null 2>&1 && break
	sleep 1
done

if [ -n "$first" ]; then
	mariadb --socket="$data/mysqld.sock" -uroot <<SQL
ALTER USER 'root'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY '$password';
ALTER USER 'root'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
SOURCE $here/posim-databases.sql;
SQL
fi

running || { echo "the database server did not start: see $data/error.log" >&2; exit 1; }
