#!/usr/bin/env bash
# Starts the stub server (stubs/server/server.js: local stand-in for the START explorer, ShapeShift
# and the StartChat API, for runs and tests only) on https://127.0.0.1:443 in the background.
# Makes what it needs in <repo>/target/stub: key.pem + cert.pem (self-signed, SANs for the served
# host names), hosts (a JVM hosts file for -Djdk.net.hosts.file), truststore.p12 (PKCS12, password
# changeit, for -Djavax.net.ssl.trustStore), server.log and server.pid. Waits until it answers.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
OUT="$REPO/target/stub"
HOSTS=(explorer.startcoin.org shapeshift.io api.startchat.org localhost)
HOST_NAME="$(hostname)"
mkdir -p "$OUT"

if [ ! -d "$HERE/node_modules" ]; then
  (cd "$HERE" && npm ci --no-audit --no-fund)
fi

# A cert made on another machine may lack this hostname: make it anew then.
if [ -s "$OUT/cert.pem" ] && ! openssl x509 -in "$OUT/cert.pem" -noout -ext subjectAltName 2>/dev/null | grep -q "DNS:$HOST_NAME\(,\|\$\)"; then
  rm -f "$OUT/cert.pem"
fi
if [ ! -s "$OUT/key.pem" ] || [ ! -s "$OUT/cert.pem" ]; then
  SAN="$(printf 'DNS:%s,' "${HOSTS[@]}" "$HOST_NAME")IP:127.0.0.1"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=startchat-stub-server" \
    -keyout "$OUT/key.pem" -out "$OUT/cert.pem" \
    -addext "subjectAltName=$SAN" -addext "extendedKeyUsage=serverAuth" 2>/dev/null
  rm -f "$OUT/truststore.p12"
fi

{
  for h in "${HOSTS[@]}" "$HOST_NAME"; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"

if [ ! -s "$OUT/truststore.p12" ] || [ "$OUT/cert.pem" -nt "$OUT/truststore.p12" ]; then
  rm -f "$OUT/truststore.p12"
  if ! KT="$(keytool -importcert -noprompt -alias stub-server -file "$OUT/cert.pem" \
      -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit 2>&1)"; then
    echo "$KT" >&2
    exit 1
  fi
fi

# A server left running by an earlier start goes first.
bash "$HERE/stop.sh"

node "$HERE/server.js" >"$OUT/server.log" 2>&1 </dev/null &
PID=$!
echo "$PID" > "$OUT/server.pid"

ready() {
  node -e '
    const https = require("https");
    const req = https.get({ host: "127.0.0.1", port: 443, path: "/api/status", servername: "explorer.startcoin.org",
      headers: { host: "explorer.startcoin.org" }, ca: require("fs").readFileSync(process.argv[1]), timeout: 2000 },
      (res) => { let d = ""; res.on("data", (c) => d += c);
        res.on("end", () => { try { process.exit(JSON.parse(d).pid === Number(process.argv[2]) ? 0 : 2); } catch (e) { process.exit(1); } }); });
    req.on("error", () => process.exit(1));
    req.on("timeout", () => { req.destroy(); process.exit(1); });' "$OUT/cert.pem" "$PID"
}

for _ in $(seq 1 60); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "stub server exited at start; its log:" >&2
    cat "$OUT/server.log" >&2
    rm -f "$OUT/server.pid"
    exit 1
  fi
  if ready; then
    echo "stub server up (pid $PID, log $OUT/server.log)"
    exit 0
  elif [ $? -eq 2 ]; then
    echo "another server answers on 127.0.0.1:443; stop it first" >&2
    bash "$HERE/stop.sh"
    exit 1
  fi
  sleep 0.5
done
echo "stub server did not answer within 30 s; its log:" >&2
cat "$OUT/server.log" >&2
bash "$HERE/stop.sh"
exit 1
