@echo off
rem Starts #{App_Name} in its own window.
cd /d "%~dp0"
title #{App_Name}
java -Xms#{ini_memory}m -Xmx#{max_memory}m -Dosgi.noShutdown=true -DCNEBULA_ES_CFG_PATH=#{conf_path} -jar garvanix\#{run_jar} -configuration garvanix -console
