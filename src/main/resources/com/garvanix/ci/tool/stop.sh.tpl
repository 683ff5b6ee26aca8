#!/bin/sh
# Stops #{App_Name} started by startdemon.sh.
cd "$(dirname "$0")"
kill $(cat #{App_Name}.pid) && rm -f #{App_Name}.pid
