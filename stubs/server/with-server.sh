#!/usr/bin/env bash
# Runs a command with the stub server (stubs/server/server.js) up: start.sh, the command, then
# stop.sh (also when the command fails or is interrupted). Exits with the command's exit code.
# Usage: bash stubs/server/with-server.sh mvn -B test
set -uo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
[ "$#" -gt 0 ] || { echo "usage: $0 COMMAND [ARGS...]" >&2; exit 2; }
bash "$HERE/start.sh" || exit $?
trap 'bash "$HERE/stop.sh"' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
"$@"
CODE=$?
exit "$CODE"
