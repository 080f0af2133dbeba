#!/usr/bin/env bash
# Test build step: a TLS key and certificate for the origin's host, for the portal stand-in
# (stubs/), a trust store that holds the certificate, and a hosts file that points the host at
# this machine. $1: the folder to write them in.
set -euo pipefail
out=$1 root=$(cd "$(dirname "$0")/.." && pwd)
host=$(sed -n 's|.*ORIGIN = "https://\([^"/:]*\).*|\1|p' "$root/src/main/java/com/lorvavan/school/BuildConfig.java")
mkdir -p "$out"
echo "127.0.0.1 $host" > "$out/hosts"
[ -s "$out/server.p12" ] && [ -s "$out/trust.p12" ] && exit 0
rm -f "$out/server.p12" "$out/trust.p12"
keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" -ext "SAN=dns:$host" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias portal -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -alias portal -file "$out/server.cer" -keystore "$out/trust.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
