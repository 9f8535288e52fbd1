#!/usr/bin/env bash
# The app's start: the stub server (stubs/), then MainActivity under Robolectric as a launcher opens
# it (src/test/java/whatsapp/id/groups/groups/Start.java); prints what the screen shows.
set -euo pipefail
cd "$(dirname "$0")"
. stubs/server.sh
mvn -B -q -Dstyle.color=never test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
