#!/usr/bin/env bash
# Runs the satellite from its home, the current directory, with the home's conf first on the
# class path. An exit with 242 is a restart request: the satellite is started again.
here=$(cd "$(dirname "$0")/.." && pwd)
while true; do
  java $JAVA_OPTS -cp "conf:$here/target/satellite-1.0.0.jar:$here/target/lib/*" com.torrotro.satellite.Main "$@"
  code=$?
  [ "$code" -eq 242 ] || exit "$code"
  echo "Restarting the satellite"
done
