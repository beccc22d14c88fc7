#!/usr/bin/env bash
# Starts the program in its Android host (Robolectric, test classpath): builds if needed, starts the broker and
# the backend/OSS stand-ins (start-services.sh), maps the serial devices to files in app/target/host/dev, and
# runs TerminalHost (src/test/java/.../TerminalHost.kt) with the JVM settings the tests use (app/pom.xml argLine,
# and the ping stand-in first on PATH).
# Standard input: a 10-character card number (swiped on the left reader, or on a handheld model's 125K reader),
# `tap NAME` (clicks a shown view by id name or text) or `back` (ends the program, exit 0).
# Screens (5 s after start, 3 s after each swipe or tap): app/target/host/screens/swipe-N.png; device queue:
# app/target/host/queue. The device's storage is kept in app/target/host/device (delete it for a new device).
# HOST_MODEL=P8 (or PD805S_A, pd805, PD805S, any model) makes the device that model.
set -euo pipefail
cd "$(dirname "$0")/.."
host=$PWD/app/target/host
cp=app/target/host.classpath
if [ ! -f "$cp" ] || [ -n "$(find pom.xml app android-libs src stubs -newer "$cp" -type f -not -path '*/target/*' -not -path '*/__pycache__/*' -not -path 'stubs/backend/certs/*' | head -1)" ]; then
  mvn -q -B install -DskipTests
  mvn -q -B -f app/pom.xml dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$PWD/$cp.tmp"
  mv "$cp.tmp" "$cp"
fi
bash stubs/start-services.sh
rm -rf "$host/screens" && mkdir -p "$host/dev" && : >"$host/dev/left" && : >"$host/dev/right" && : >"$host/dev/lock" \
  && : >"$host/dev/125k" && : >"$host/dev/125k-out"
PATH=$PWD/stubs/bin:$PATH exec java -cp "app/target/test-classes:app/target/classes:$(cat "$cp")" \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout -Dhost.dir="$host" -Dhost.model="${HOST_MODEL:-}" \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/backend/certs/truststore.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -Dserial.map=/dev/ttyS2="$host/dev/left",/dev/ttyS3="$host/dev/right",/dev/ttyS1="$host/dev/lock",/dev/ttyS4="$host/dev/125k:$host/dev/125k-out" \
  com.oblenix.terminal_no_face.TerminalHost
