#!/usr/bin/env bash
# Stand-in for the master server: master.sh <satellite host:port> <command> [args]
here=$(cd "$(dirname "$0")/.." && pwd)
exec java $JAVA_OPTS -cp "$here/target/master-1.0.0.jar:$here/target/lib/*" com.torrotro.master.MasterStandIn "$@"
