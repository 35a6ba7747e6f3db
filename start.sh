#!/usr/bin/env bash
# Builds the robot, lays out a Robocode home in target/robocode (the engine's jars in libs/, this
# robot's classes with the stubs and the sample robots in robots/) and runs a battle in Robocode.
#   ./start.sh [battle file] [window]
# Without "window" the battle runs headless and the results table is printed.
set -e
cd "$(dirname "$0")"
battle=$(realpath "${1:-battles/one-on-one.battle}")
mvn -q -B -DskipTests process-test-classes
cd target/robocode
display=-nodisplay
[ "$2" = window ] && display=
java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
    -Djava.security.manager=allow \
    -cp "libs/*" robocode.Robocode -battle "$battle" $display -results results.txt
cat results.txt
