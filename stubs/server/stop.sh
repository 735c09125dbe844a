#!/usr/bin/env bash
# Stops the stub server (stubs/server/server.js) that start.sh started, by the PID in
# <repo>/target/stub/server.pid. Does nothing when there is none.
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$HERE/../../target/stub/server.pid"
[ -f "$PIDFILE" ] || exit 0
PID="$(cat "$PIDFILE")"
rm -f "$PIDFILE"
# Only a live process that is this server (the PID may have been reused since).
if [[ "$PID" =~ ^[0-9]+$ ]] && kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q "server.js"; then
  kill "$PID"
  for _ in $(seq 1 50); do
    kill -0 "$PID" 2>/dev/null || { echo "stub server stopped (pid $PID)"; exit 0; }
    sleep 0.1
  done
  kill -9 "$PID" 2>/dev/null || true
  echo "stub server killed (pid $PID)"
fi
exit 0
