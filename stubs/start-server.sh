#!/usr/bin/env bash
# Starts the stand-in for the game's portal and update server (GameServer.java) on 127.0.0.1:443 (run as root),
# serving the given folder (default stubs/site), after building StandInGame.java into its bin/client.jar and bin/launcher.jar.
set -e
cd "$(dirname "$0")/.."
folder=${1:-stubs/site}
classes=$(mktemp -d)
javac -d "$classes" stubs/StandInGame.java
mkdir -p "$folder/bin"
jar --create --date=2026-01-01T00:00:00Z --file "$folder/bin/client.jar" --main-class StandInGame -C "$classes" .
cp "$folder/bin/client.jar" "$folder/bin/launcher.jar"
exec java stubs/GameServer.java "$folder"
