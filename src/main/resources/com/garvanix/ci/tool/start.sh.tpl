#!/bin/sh
# Starts #{App_Name} in the foreground.
cd "$(dirname "$0")"
java -Xms#{ini_memory}m -Xmx#{max_memory}m -Dosgi.noShutdown=true -DCNEBULA_ES_CFG_PATH=#{conf_path} -jar garvanix/#{run_jar} -configuration garvanix -console
