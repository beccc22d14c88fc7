#!/usr/bin/env bash
# Publishes a server task to the device's queue, as the backend's console does (run stubs/start.sh first):
#   bash stubs/publish-task.sh TYPE 'DATA' [QUEUE]      e.g. bash stubs/publish-task.sh 23 ''
# QUEUE defaults to the one the running start printed (app/target/host/queue).
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -cp "app/target/test-classes:app/target/classes:$(cat app/target/host.classpath)" \
  -Dhost.dir=app/target/host com.oblenix.terminal_no_face.PublishTask "$@"
