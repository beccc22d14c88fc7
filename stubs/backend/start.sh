#!/usr/bin/env bash
# Starts the two HTTP stand-ins in the background, on the fixed ports the program and the tests use,
# and waits until they answer:
#   backend.py (the maker's backend)  http://127.0.0.1:8090 (data_server_url), :80 (http://pc.vendor.example),
#                                     https :443 (https://api.vendor.example), data: example-data.json
#   ../oss/oss.py (Aliyun OSS)        http://127.0.0.1:9000 (the "endpoint" of the backend's STS answer)
# It makes the TLS certificate and the Java truststore first (certs.sh, into stubs/backend/certs/).
# It also makes /mnt/sdcard, where FuelHelper.downAppApk writes the downloaded APK.
# Already running stand-ins are left as they are. Needs root for ports 80 and 443.
#   usage: start.sh [DATA_FILE]      env: RUN_DIR (pid and log files, default /tmp/terminal-stand-ins)
#   stop:  kill $(cat $RUN_DIR/backend.pid) $(cat $RUN_DIR/oss.pid)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${1:-$here/example-data.json}
run=${RUN_DIR:-/tmp/terminal-stand-ins}
certs=$here/certs
mkdir -p "$run"

"$here/certs.sh" "$certs" >/dev/null

mkdir -p /mnt/sdcard 2>/dev/null || echo "start.sh: could not make /mnt/sdcard (APK download will fail)" >&2

# a pid file whose process runs (a zombie, whose parent has not reaped it yet, does not count)
alive() { local st; [ -s "$1" ] && st=$(ps -p "$(cat "$1")" -o stat= 2>/dev/null) && [ -n "$st" ] && [ "${st#Z}" = "$st" ]; }

if ! alive "$run/backend.pid"; then
  nohup python3 "$here/backend.py" --data "$data" \
    --http 127.0.0.1:8090 --http 127.0.0.1:80 --https 127.0.0.1:443 \
    --cert "$certs/server.crt" --key "$certs/server.key" \
    --oss-endpoint http://127.0.0.1:9000 >"$run/backend.log" 2>&1 &
  echo $! >"$run/backend.pid"
fi
if ! alive "$run/oss.pid"; then
  nohup python3 "$here/../oss/oss.py" --listen 127.0.0.1:9000 --store "$run/oss-objects" >"$run/oss.log" 2>&1 &
  echo $! >"$run/oss.pid"
fi

for url in http://127.0.0.1:8090/__requests http://127.0.0.1:80/__requests \
           https://127.0.0.1:443/__requests http://127.0.0.1:9000/__objects; do
  for i in $(seq 1 50); do
    if curl -s -o /dev/null --cacert "$certs/server.crt" "$url"; then break; fi
    if [ "$i" = 50 ]; then echo "start.sh: $url does not answer; see $run/*.log" >&2; exit 1; fi
    sleep 0.2
  done
done
echo "start.sh: backend (pid $(cat "$run/backend.pid")) on 8090, 80, 443; OSS (pid $(cat "$run/oss.pid")) on 9000"
