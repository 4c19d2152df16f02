#!/bin/sh
# The start: builds once, then runs the app in Robolectric as a phone would (PhoneHost), reading commands from stdin.
# Set LOGCAT=1 to see the app's log on stderr.
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile </dev/null
mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt </dev/null
# the app's data between its processes: the restart command ends one (exit 75), the next goes on with the commands
state=$(mktemp -d)
# the stand-in for the servers (stubs/stubserver/StubServer.java), the app's HTTP and HTTPS proxy: PATH=FILE routes;
# the profile server has a document only for the default SIM (23415, Vodafone UK: mcc=234&mnc=15), 404 for any other
s=stubs/server
java -cp target/classes stubserver.StubServer --port-file "$state/port" \
    --tls target/stub-tls.p12=secure.publisher.example,eve.service.example \
    "/android/unlock/android_2d.php?mcc=234&mnc=15=$s/profile.xml" \
    "/android/unlock/android_2d_pp.php?mcc=234&mnc=15=$s/profile-promo.xml" \
    /billing=$s/billing.txt \
    /config/0000:00000:1.0.0:ANDROID:DEFAULT:default=$s/config.json \
    /locate/auth=$s/locate-auth.txt \
    /authorize=$s/authorize.json \
    $STUB_ROUTES </dev/null &
stub=$!
trap 'kill $stub 2>/dev/null || true; rm -rf "$state"' EXIT
while [ ! -s "$state/port" ]; do kill -0 $stub; sleep 0.2; done
rc=75
while [ $rc = 75 ]; do
    rc=0
    java -Drobolectric.usePreinstrumentedJars=false -Dphone.state="$state" \
        -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat "$state/port")" \
        -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$(cat "$state/port")" \
        -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
        -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.solsatra.android.GAND.GloftMOTR.PhoneHost || rc=$?
done
exit $rc
