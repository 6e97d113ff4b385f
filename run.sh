#!/usr/bin/env bash
# Starts the portal replacement (stubs/server), then the app under Robolectric, its host here:
#   ./run.sh       the launcher MainActivity2
#   ./run.sh web   the web version MainActivity
# It waits for the menu and the home feed, prints what the screen shows and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
  "") test=LaunchTest#launchShowsServerMenuAndHomeFeed ;;
  web) test=WebLaunchTest#startLoadsMainPageAndServerMenu ;;
  *) echo "usage: ./run.sh [web]" >&2; exit 2 ;;
esac
mvn -B -q test-compile
java -cp target/test-classes portal.PortalServer &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break
  sleep 0.2
done
mvn -B -q surefire:test -Dtest="$test"
echo "Screenshot: target/screen.png"
