@echo off
rem Stops #{App_Name} started by start.bat.
taskkill /FI "WINDOWTITLE eq #{App_Name}"
