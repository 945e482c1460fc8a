#!/bin/sh
# Stops the server; the setup runs it before an upgrade or a modification.
exec "$(dirname "$0")/Server.sh" stop
