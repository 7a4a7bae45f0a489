/*
 * Unpacks a received ZIP by copying the bytes of its first entry into the output file; any later
 * entries are ignored. Failures become GestoreDecompressioneException with codes 101 to 103, and
 * the input stream is closed on every path.
 */
package it.talvalix.SID.gestioneflussi.decompressione;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Estrae il file ricevuto da un archivio ZIP.
 */
public class GestoreDecompressione {

	public static final int ERR_LETTURA = 101;
	public static final int ERR_ARCHIVIO = 102;
	public static final int ERR_SCRITTURA = 103;

	/**
	 * Scrive in fileOut il contenuto della prima voce dell'archivio fileIn.
	 */
	public void decomprimi(String fileIn, String fileOut) throws GestoreDecompressioneException {
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(fileIn));
			ZipEntry voce = zin.getNextEntry();
			// un file che non e' un archivio ZIP non ha voci
			if (voce == null) {
				throw new GestoreDecompressioneException(ERR_ARCHIVIO, "Il file " + fileIn + " non e' un archivio ZIP o e' vuoto");
			}
			OutputStream out;
			// Without this inner catch, the FileNotFoundException, being an IOException, would be
			// reported as ERR_LETTURA instead of ERR_SCRITTURA.
			try {
				out = new FileOutputStream(fileOut);
			} catch (FileNotFoundException e) {
				throw new GestoreDecompressioneException(ERR_SCRITTURA, "Impossibile scrivere il file " + fileOut + ": " + e.getMessage());
			}
			try {
				byte[] buffer = new byte[8192];
				int letti;
				while ((letti = zin.read(buffer)) != -1) {
					out.write(buffer, 0, letti);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new GestoreDecompressioneException(ERR_LETTURA, "Errore nella lettura dell'archivio " + fileIn + ": " + e.getMessage());
		} finally {
			try {
				if (zin != null) zin.close();
			} catch (IOException e) {}
		}
	}
}
