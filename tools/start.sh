#!/bin/bash
# The start command: builds the app and runs it in Robolectric (src/test/java/com/zennoro/csgo/AppStart.java).
# Usage: tools/start.sh [Activity] < bridge-verbs   (default CsnoLauncher; e.g. MainActivity)
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
B=${BUILD_DIR:-$PWD/target}
mvn -B -q -Dbuild.dir="$B" test-compile dependency:build-classpath -Dmdep.outputFile="$B/classpath.txt" </dev/null >&2
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false -Dcsno.server="${CSNO_SERVER:-http://127.0.0.1:9280}" -Dcsno.steam="${CSNO_STEAM:-}" -Dcsno.activity="${1:-CsnoLauncher}" \
  -cp "$B/test-classes:$B/classes:$(cat "$B/classpath.txt")" com.zennoro.csgo.AppStart
