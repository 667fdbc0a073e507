#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator's Swing window (DISPLAY must be set), on BlueCove's
# emulated Bluetooth (the world that stubs/pc-side.sh hosts on 127.0.0.1:8090).
# Phone files (JSR-75): target/phone-home/files/phone is file:///phone/; RMS is kept in target/phone-home.
# Any arguments go to MicroEmulator before the MIDlet's class name.
set -e
cd "$(dirname "$0")"
[ -f target/cp.txt ] || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
[ -d target/classes/unnamed ] || mvn -q -B compile
home=$PWD/target/phone-home
mkdir -p "$home/.microemulator" "$home/files/phone/music"
cat > "$home/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$home/files"/></properties></extension></extensions></config>
XML
bash stubs/pc-side.sh --world
exec java -Duser.home="$home" -Dfileconn.dir.music=file:///phone/music/ \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=8090 \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --appclassloader system "$@" com.belnelor.jamse.JBMidlet
