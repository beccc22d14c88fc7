#!/usr/bin/env bash
# Makes the TLS material of the backend stand-in (stubs/backend/backend.py --https):
# a self-signed certificate for the vendor hosts the code calls over https (api.vendor.example,
# also pc.vendor.example, localhost, 127.0.0.1) and a Java truststore holding it, so the JVM
# trusts it with  -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   usage: certs.sh DIR        (writes DIR/server.crt, DIR/server.key, DIR/truststore.p12; keeps them if present)
set -euo pipefail
dir=${1:?usage: certs.sh DIR}
mkdir -p "$dir"
if [ -s "$dir/server.crt" ] && [ -s "$dir/server.key" ] && [ -s "$dir/truststore.p12" ]; then
  exit 0
fi
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
  -subj "/CN=api.vendor.example" \
  -addext "subjectAltName=DNS:api.vendor.example,DNS:pc.vendor.example,DNS:localhost,IP:127.0.0.1" \
  -keyout "$dir/server.key" -out "$dir/server.crt" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias vendor-backend-stand-in -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "certs.sh: wrote $dir/server.crt, $dir/server.key, $dir/truststore.p12"
