#!/usr/bin/env bash
# Starts the program: builds it, then runs the Dart-side console (stdin: channel calls; stdout: replies).
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -q -B initialize </dev/null >&2
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
# The phone is one in the tariff region: it runs in Europe/Berlin.
exec java -Duser.timezone=Europe/Berlin -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):.androidx/versionedparcelable/classes.jar:.androidx/monitor/classes.jar" \
  host.ConsoleKt
