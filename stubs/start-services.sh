#!/usr/bin/env bash
# Starts what the program talks to on this machine: the RabbitMQ broker (Debian's rabbitmq-server, with the
# user of TerminalConfig's defaults) and the backend + OSS stand-ins (stubs/backend/start.sh).
set -euo pipefail
cd "$(dirname "$0")"
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  service rabbitmq-server start >/dev/null 2>&1 || rabbitmq-server -detached
  for i in $(seq 1 60); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
fi
rabbitmqctl -q list_users | grep -q '^MQ_USERNAME' || rabbitmqctl -q add_user MQ_USERNAME MQ_PASSWORD
rabbitmqctl -q set_permissions -p / MQ_USERNAME '.*' '.*' '.*'
[ -f backend/start.sh ] && bash backend/start.sh
echo "start-services.sh: broker and stand-ins are up"
