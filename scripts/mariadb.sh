#!/usr/bin/env bash
# Makes sure a MariaDB answers on localhost:3306 with the database "townextend" and the user
# townextend/townextend, for the tests and the host. Installs mariadb-server with apt-get when it
# is missing and starts it in the background (there is no systemd here). Run as root; safe to run
# again.
set -euo pipefail

DB=townextend
DB_USER=townextend
DB_PASSWORD=townextend
LOG=/var/log/townextend-mariadb.log

answering() {
    timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/3306' 2>/dev/null
}

server_binary() {
    command -v mariadbd || command -v mysqld || ls /usr/sbin/mariadbd /usr/sbin/mysqld 2>/dev/null | head -n 1 || true
}

client() {
    if command -v mariadb >/dev/null; then mariadb "$@"; else mysql "$@"; fi
}

setup_sql() {
    client --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'::1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'::1';
FLUSH PRIVILEGES;
SQL
}

if answering; then
    echo "mariadb.sh: MariaDB already answers on localhost:3306"
    # Not started by this script: make sure of the database and user when root can log in, but
    # leave a server that is not ours alone otherwise.
    if command -v mariadb >/dev/null || command -v mysql >/dev/null; then
        setup_sql 2>/dev/null || echo "mariadb.sh: could not log in as root to create $DB; left as it is"
    fi
    exit 0
fi

if [ -z "$(server_binary)" ]; then
    echo "mariadb.sh: installing mariadb-server"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y mariadb-server
fi

# The package's postinst normally creates the system tables; do it when they are missing.
if [ ! -d /var/lib/mysql/mysql ]; then
    mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
fi
install -d -o mysql -g mysql /run/mysqld

if ! answering; then
    echo "mariadb.sh: starting MariaDB (log: $LOG)"
    setsid nohup mysqld_safe >>"$LOG" 2>&1 </dev/null &
    for _ in $(seq 1 60); do
        answering && break
        sleep 1
    done
    if ! answering; then
        echo "mariadb.sh: MariaDB did not answer on localhost:3306 within 60 s" >&2
        tail -n 30 "$LOG" /var/lib/mysql/*.err 2>/dev/null >&2 || true
        exit 1
    fi
fi

setup_sql
echo "mariadb.sh: MariaDB answers on localhost:3306, database $DB and user $DB_USER ready"
