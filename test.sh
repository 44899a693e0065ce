#!/usr/bin/env bash
# Builds every module and runs the tests. Installs MariaDB from Debian's packages when it is
# missing, starts it when it is not running, and creates the databases and user that the
# config.yml files and the tests name.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
    service mariadb start >/dev/null
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS deathbans;
CREATE DATABASE IF NOT EXISTS deathbans_test;
CREATE USER IF NOT EXISTS 'deathbans'@'localhost' IDENTIFIED BY 'deathbans';
GRANT ALL ON deathbans.* TO 'deathbans'@'localhost';
GRANT ALL ON deathbans_test.* TO 'deathbans'@'localhost';
SQL

mvn -B package "$@"
