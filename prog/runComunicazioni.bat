@echo off
rem Avvia la procedura di elaborazione delle ricevute: runComunicazioni.bat <password>
rem La riga seguente e' aggiornata dal configuratore con la cartella bin della JRE
set _JAVA_PATH="Inserire il percorso della cartella bin della JRE"
cd /d "%~dp0"
%_JAVA_PATH%\java -cp "gestioneflussi.jar;lib\*" it.talvalix.SID.gestioneflussi.StartRicevute RICEV %1
