#!/usr/bin/env bash
# Starts the stand-ins for the app's servers (stubs/server.py) in the background, anew, on
# 127.0.0.1:80 and :443, after making their https certificate, the trust store the JVM is given,
# and target/stubs/hosts (stubs/hosts and this machine's own name). Waits until both ports answer.
set -e
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$out/key.pem" -out "$out/cert.pem" \
    -subj "/CN=script.google.com" -addext "subjectAltName=DNS:script.google.com,DNS:crashreports.example" 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file "$out/cert.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
{ cat stubs/hosts; echo "127.0.0.1 $(hostname)"; } > "$out/hosts"
bash stubs/stop.sh
nohup python3 stubs/server.py > "$out/server.log" 2>&1 &
for i in $(seq 100); do
  if (: > /dev/tcp/127.0.0.1/80) 2>/dev/null && (: > /dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "the stand-ins did not start:" >&2; cat "$out/server.log" >&2; exit 1
