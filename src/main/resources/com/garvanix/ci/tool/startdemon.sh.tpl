#!/bin/sh
# Starts #{App_Name} in the background; its output goes to #{App_Name}.log, its pid to #{App_Name}.pid.
cd "$(dirname "$0")"
nohup java -Xms#{ini_memory}m -Xmx#{max_memory}m -Dosgi.noShutdown=true -DCNEBULA_ES_CFG_PATH=#{conf_path} -jar garvanix/#{run_jar} -configuration garvanix > #{App_Name}.log 2>&1 &
echo $! > #{App_Name}.pid
