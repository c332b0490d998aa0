#!/usr/bin/env bash
# Starts the stand-in servers by hand (root binds 127.0.0.1:443). Point the app's hosts at it
# with stubs/hosts and trust stubs/stubs-trust.p12 (password changeit), as pom.xml's argLine does.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
javac -d target/stubs stubs/*.java
exec java -cp target/stubs StubServer
