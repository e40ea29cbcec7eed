#!/usr/bin/env bash
# Starts what the tests need (RabbitMQ, an SMTP server, the ArangoDB and Swift sign-in stand-ins),
# compiles once and runs every test. Installs the Debian packages it lacks when run as root.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")"

ARANGODB_PASSWORD='<ARANGODB_PASSWORD>'
LOGS=target/services
mkdir -p "$LOGS"

need_packages=()
command -v rabbitmq-server >/dev/null 2>&1 || need_packages+=(rabbitmq-server)
python3 -c 'import aiosmtpd' >/dev/null 2>&1 || /usr/bin/python3 -c 'import aiosmtpd' >/dev/null 2>&1 || need_packages+=(python3-aiosmtpd)
if [ ${#need_packages[@]} -gt 0 ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need_packages[@]}" >/dev/null
  else
    echo "Missing packages: ${need_packages[*]} (install them as root)" >&2; exit 1
  fi
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for_port() { # name port
  for _ in $(seq 1 120); do
    if port_open "$2"; then echo "$1 is up on port $2"; return 0; fi
    sleep 1
  done
  echo "$1 did not start on port $2" >&2; exit 1
}

if ! port_open 5672; then
  (rabbitmq-server > "$LOGS/rabbitmq.log" 2>&1 &)
  wait_for_port RabbitMQ 5672
  rabbitmqctl await_startup >/dev/null 2>&1 || true
fi
rabbitmqctl list_users 2>/dev/null | grep -q '^admin' || rabbitmqctl add_user admin admin >/dev/null
rabbitmqctl set_permissions -p / admin '.*' '.*' '.*' >/dev/null

if ! port_open 1025; then
  (/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:1025 > "$LOGS/smtp.log" 2>&1 &)
  wait_for_port SMTP 1025
fi

mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
CLASSPATH="target/test-classes:target/classes:$(cat target/test.classpath)"

if ! port_open 8529; then
  (java -cp "$CLASSPATH" -Darangodb.password="$ARANGODB_PASSWORD" stubs.arangodb.ArangoDBStandIn > "$LOGS/arangodb.log" 2>&1 &)
  wait_for_port "ArangoDB stand-in" 8529
fi
if ! port_open 8080; then
  (java -cp "$CLASSPATH" -Dswift.user=swift-test-user -Dswift.password=swift-test-password stubs.swift.SwiftAuthStandIn > "$LOGS/swift-auth.log" 2>&1 &)
  wait_for_port "Swift sign-in stand-in" 8080
fi

mvn -B test
