#!/bin/sh
# Lists the open files of the container process (the parent of this script) into the logs directory.
# The ResourceManager runs it from the bin directory when the open-file count passes its threshold.
out="../logs/openfiles.$PPID.$(date +%Y%m%d%H%M%S).txt"
lsof -p "$PPID" > "$out" 2>/dev/null || ls -l "/proc/$PPID/fd" > "$out"
