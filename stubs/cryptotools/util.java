/*
 * Sostituto (stand-in) della libreria esterna cryptotools, non disponibile in alcun registro:
 * contiene solo i metodi usati da StartRicevute per calcolare l'impronta del file di properties.
 */
package cryptotools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class util {

	/**
	 * Calcola l'impronta dell'intero file con l'algoritmo indicato (es. "SHA-256").
	 */
	public static byte[] streamDigest(String file, String algoritmo) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algoritmo);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int letti;
			while ((letti = in.read(buffer)) != -1) {
				md.update(buffer, 0, letti);
			}
		} finally {
			in.close();
		}
		return md.digest();
	}

	/**
	 * Restituisce i byte in esadecimale maiuscolo, due caratteri per byte.
	 */
	public static String getHexString(byte[] dati) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dati.length; i++) {
			sb.append(String.format("%02X", dati[i] & 0xff));
		}
		return sb.toString();
	}
}
