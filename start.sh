#!/usr/bin/env bash
# Starts the program on this machine: the stand-ins (lab server with its FTP, transfer relay) on
# their default ports, then the launcher under Robolectric, its host here, which goes on to the
# home screen and saves a picture of it as target/home.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/cp.txt)"
java -cp "$CP" stubs.lab.LabServer & LAB=$!
java -cp "$CP" stubs.transfer.TransferRelay & RELAY=$!
trap 'kill $LAB $RELAY' EXIT
mvn -q -B surefire:test -Dtest=LauncherTest
echo "The home screen: target/home.png"
