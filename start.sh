#!/bin/sh
# The start: runs the backend stand-in (stubs/server) on this machine, then the app from its
# launcher under Robolectric (AppStart plays the host), then stops the stand-in.
java stubs/server/backend/BackendServer.java & SERVER=$!
trap 'kill $SERVER' EXIT
until (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null; do sleep 0.2; done
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
