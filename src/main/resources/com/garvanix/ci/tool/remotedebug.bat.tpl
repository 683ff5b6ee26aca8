@echo off
rem Starts #{App_Name} with a debugger port open on 8000.
cd /d "%~dp0"
title #{App_Name}
java -Xms#{ini_memory}m -Xmx#{max_memory}m -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=8000 -Dosgi.noShutdown=true -DCNEBULA_ES_CFG_PATH=#{conf_path} -jar garvanix\#{run_jar} -configuration garvanix -console
