#!/bin/sh
# Avvia la procedura di elaborazione delle ricevute: runComunicazioni.sh <password>
# La riga seguente e' aggiornata dal configuratore con la cartella bin della JRE
export JAVA_HOME=Inserire il percorso della cartella bin della JRE
cd "$(dirname "$0")"
"$JAVA_HOME/java" -cp "gestioneflussi.jar:lib/*" it.talvalix.SID.gestioneflussi.StartRicevute RICEV "$1"
