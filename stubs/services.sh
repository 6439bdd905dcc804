#!/usr/bin/env bash
# Installs what is missing and starts, idempotently, the services the program and its tests need, all on loopback:
# MariaDB (databases evaluation and evaluation_test, user evaluation/evaluation), Redis, the S3 stand-in (s3rver,
# bucket "evaluation") and the WeChat code2session stand-in. Logs go to stubs/logs/.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/logs" "$here/s3data"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 1 120); do listening "$1" && return 0; sleep 0.5; done
  echo "service on port $1 did not start" >&2; return 1
}

need=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || need+=(mariadb-server)
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
command -v node >/dev/null 2>&1 || need+=(nodejs npm)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q "${need[@]}"
fi

if ! listening 3306; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >"$here/logs/mariadb-install.log" 2>&1
  nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >"$here/logs/mariadb.log" 2>&1 &
  wait_for 3306
fi
for _ in $(seq 1 60); do mariadb -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.5; done
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS evaluation CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE DATABASE IF NOT EXISTS evaluation_test CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'evaluation'@'localhost' IDENTIFIED BY 'evaluation';
CREATE USER IF NOT EXISTS 'evaluation'@'127.0.0.1' IDENTIFIED BY 'evaluation';
GRANT ALL PRIVILEGES ON evaluation.* TO 'evaluation'@'localhost', 'evaluation'@'127.0.0.1';
GRANT ALL PRIVILEGES ON evaluation_test.* TO 'evaluation'@'localhost', 'evaluation'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

if ! listening 6379; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no \
    --logfile "$here/logs/redis.log"
  wait_for 6379
fi

if ! listening 9000; then
  [ -x "$here/node_modules/.bin/s3rver" ] || (cd "$here" && npm ci --no-audit --no-fund >"$here/logs/npm.log" 2>&1)
  NODE_OPTIONS="--require $here/s3rver-keepalive.js" nohup "$here/node_modules/.bin/s3rver" --directory "$here/s3data" --address 127.0.0.1 --port 9000 \
    --configure-bucket evaluation >"$here/logs/s3rver.log" 2>&1 &
  wait_for 9000
fi

if ! listening 9100; then
  nohup java "$here/WxCode2SessionStub.java" 9100 >"$here/logs/wx.log" 2>&1 &
  wait_for 9100
fi
echo "services up: MariaDB 3306, Redis 6379, S3 stand-in 9000, WeChat stand-in 9100"
