#!/bin/sh
# Starts the file manager as its users run it: the MIDlet suite in MicroEmulator's window, with the
# JAD's properties, the phone's roots C:/ and E:/ under target/phone, record stores on file, and
# the stand-ins from stubs/ (media system, emulated Bluetooth with a receiving device that saves
# into target/phone/received). Needs a display; without one it starts Xvfb on :99.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
PHONE="${PHONE_HOME:-$PWD/target/phone}"
FS="$PHONE/.microemulator/filesystem"
mkdir -p "$FS/C:/Settings" "$FS/E:" "$PHONE/received"
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1024x768x24 -nolisten tcp &
  DISPLAY=:99; export DISPLAY; sleep 1
fi
exec java -Duser.home="$PHONE" -Dreceiver.dir="$PHONE/received" \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=0 \
  -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
  -cp "target/filemanager-1.0.0.jar:target/classes:$(cat target/classpath.txt)" \
  stub.Phone "$@" --rms file --impl org.microemu.cldc.file.FileSystem --appclassloader system --quit \
  Main --propertiesjad target/filemanager-1.0.0.jad
