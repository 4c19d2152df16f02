#!/bin/sh
# The start: builds once, then runs the app in Robolectric as a phone would (PhoneHost), reading commands from stdin.
# Set LOGCAT=1 to see the app's log on stderr.
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile </dev/null
mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null
# the app's data between its processes: the restart command ends one (exit 75), the next goes on with the commands
state=$(mktemp -d)
trap 'rm -rf "$state"' EXIT
rc=75
while [ $rc = 75 ]; do
    rc=0
    java -Drobolectric.usePreinstrumentedJars=false -Dphone.state="$state" \
        -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.solsatra.android.GAND.GloftMOTR.PhoneHost || rc=$?
done
exit $rc
