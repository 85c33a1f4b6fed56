#!/bin/sh
# Starts the OSGi container with the enrollment plug-in (Ctrl-C stops it).
cd "$(dirname "$0")" || exit 1
[ -f keystore.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -validity 3650 \
    -keystore keystore.p12 -storepass changeit -keypass changeit || exit 1
exec java -jar bin/felix.jar
