#!/usr/bin/env bash
# Starts the program: builds it, then runs the game API stand-in and the host app's start under
# Robolectric for a game id or code:GAME_CODE. Page messages and device answers come on standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile < /dev/null
mvn -q -B dependency:build-classpath -DexcludeTypes=aar -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.fenvalor.start.GameStart "$@"
