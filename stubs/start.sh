#!/usr/bin/env bash
# The README's start command. Builds the app, starts the broker and the gateway stand-in
# (stubs/services.sh) and runs the app in Robolectric through the phone driver (stubs/java/stubs/
# PhoneDriver.java), which reads the user's actions from standard input.
# Arguments: the paired headsets, each "ADDRESS,NAME[,BATTERY]".
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/services.sh start </dev/null
trap 'bash stubs/services.sh stop' EXIT
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=stubs/run/classpath.txt </dev/null >stubs/run/build.log 2>&1 \
    || { cat stubs/run/build.log; exit 1; }
java -cp "target/test-classes:target/classes:$(cat stubs/run/classpath.txt)" \
    -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore=stubs/run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    stubs.PhoneDriver "$@"
