#!/usr/bin/env bash
# Starts AntiLag the way a server runs it, with the stand-ins of this folder: the stand-in server in
# ./run (or the folder given), the built plug-in jar in its plugins/, the stand-in AntiCheatAdvanced,
# and the stand-in dashboard web side and Discord webhook on this machine (ports 8765 and 8766).
# Build first (README): mvn verify
set -euo pipefail
cd "$(dirname "$0")/.."
dir=${1:-run}
http=${HTTP_PORT:-8765}
ws=${WS_PORT:-8766}
mkdir -p "$dir/plugins/AntiLag"
cp target/AntiLag.jar "$dir/plugins/"
# The first time: AntiLag's default config.yml, with the dashboard and the webhook pointed at the web side.
if [ ! -f "$dir/plugins/AntiLag/config.yml" ]; then
    sed -e "s#https://dashboard.example/#http://127.0.0.1:$http/#" \
        -e "s#ws://localhost:8080#ws://127.0.0.1:$ws#" \
        -e "s#delete-url: ''#delete-url: 'http://127.0.0.1:$http/delete.php'#" \
        -e "s#webhook-url: ''#webhook-url: 'http://127.0.0.1:$http/webhook'#" \
        src/main/resources/config.yml > "$dir/plugins/AntiLag/config.yml"
fi
exec java -jar stubs/target/antilag-server-stub-2.0.0-all.jar "$dir" --web "$http" "$ws"
