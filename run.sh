#!/usr/bin/env bash
# Starts the app on this machine: builds it if needed, then runs the host stand-in
# (stubs/host/standin/Host.java) under Robolectric. It starts the SDK server stand-in on
# localhost:18765 unless something already listens there, boots the app, and reads one action per
# line from standard input (Unity calls such as "init" or "login vi"; device actions: screen,
# type <id> <text>, tap <id>, back, grant, deny). Example: printf 'screen\ngrant\nscreen\n' | ./run.sh
set -e
cd "$(dirname "$0")"
stamp=target/.run-built
if [ ! -f "$stamp" ] || [ ! -f target/test-classpath.txt ] \
    || [ -n "$(find pom.xml src stubs -newer "$stamp" -print -quit)" ]; then
  mvn -B -q -DskipTests test-compile >&2
  touch "$stamp"
fi
# The JVM checks a class's references when loading it; Android's ART resolves them where they are
# used. The two -XX options make this JVM do as ART does, so a library's optional class that is
# absent (AppsFlyer's com.appsflyer.lvl) fails only if that code runs, as on a device.
exec java -Dfile.encoding=UTF-8 -Drobolectric.usePreinstrumentedJars=false \
  -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore standin.Host
