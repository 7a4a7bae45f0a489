package it.talvalix.SID.gestioneflussi.utility;

import java.io.File;

/**
 * Funzioni di servizio sui nomi dei file e sui valori del file di properties.
 */
public class ReadFile {

	/**
	 * Restituisce il nome del file senza il percorso.
	 */
	public static String getNomeFile(String path) {
		return new File(path).getName();
	}

	/**
	 * "010203" diventa "1.2.3", come nel titolo del configuratore.
	 */
	public static String convertiVersione(String versione) {
		return Integer.valueOf(versione.substring(0, 2)) + "." + Integer.valueOf(versione.substring(2, 4)) + "."
				+ Integer.valueOf(versione.substring(4));
	}

	/**
	 * "23122026" (ddMMyyyy) diventa "23/12/2026".
	 */
	public static String convertiData(String data) {
		return data.substring(0, 2) + "/" + data.substring(2, 4) + "/" + data.substring(4);
	}
}
