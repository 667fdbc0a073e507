#!/bin/bash
# Starts the PC-side stand-in (stubs/PcServer.java) for the maker's PC media server.
# Usage, from the project's root:  bash stubs/pc-side.sh <music-folder>
#   bash stubs/pc-side.sh --world   only makes sure the Bluetooth world runs.
# Ensures the emulated Bluetooth world runs on 127.0.0.1:$BT_PORT (8090 by default; left running
# in the background, log in target/bt-world.log), then runs the server in the foreground.
set -e
cd "$(dirname "$0")/.."
if [ $# -ne 1 ] || { [ "$1" != --world ] && [ ! -d "$1" ]; }; then
  echo "usage: bash stubs/pc-side.sh <music-folder> | --world" >&2
  exit 2
fi
if [ ! -s target/cp.txt ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
CP=$(cat target/cp.txt)
export BT_PORT=${BT_PORT:-8090}

listening() { (exec 3<>/dev/tcp/127.0.0.1/$BT_PORT) 2>/dev/null; }

if ! listening; then
  echo "starting the Bluetooth world (log: target/bt-world.log)"
  nohup setsid java -cp "$CP" stubs/PcServer.java --world >target/bt-world.log 2>&1 </dev/null &
  for _ in $(seq 1 60); do
    listening && break
    sleep 0.5
  done
  listening || { echo "the Bluetooth world did not start, see target/bt-world.log" >&2; exit 1; }
fi
[ "$1" = --world ] && exit 0
exec java -cp "$CP" stubs/PcServer.java "$1"
