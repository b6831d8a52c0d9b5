#!/usr/bin/env bash
# Builds the client, starts the stand-in game server on 127.0.0.1 and opens the game in
# MicroEmulator's window. Every request of the client goes through the stand-in (HTTP proxy).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" GameServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
# With the system class loader the MIDlet reads the JVM's own properties, so the ones MIDP
# defines are given here.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.platform=MicroEmulator \
  -Dmicroedition.configuration=CLDC-1.0 -Dmicroedition.profiles=MIDP-2.0 -cp "$CP" org.microemu.app.Main \
  --appclassloader system Kindom --propertiesjad "$PWD/kindom.jad" "$@"
