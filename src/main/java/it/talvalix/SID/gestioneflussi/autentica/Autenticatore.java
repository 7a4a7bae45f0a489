package it.talvalix.SID.gestioneflussi.autentica;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;

/**
 * Verifica l'ambiente di sicurezza prima dell'elaborazione: le cartelle di ingresso e di uscita
 * devono esistere e, per una trasmissione reale, la cartella delle chiavi deve contenere il
 * certificato di firma (UTEF.P12) e quello di cifra (UTEC.P12), entrambi apribili con la password.
 * Ogni errore e' scritto nel log.
 */
public class Autenticatore {

	private static final String[] CERTIFICATI = { "UTEF.P12", "UTEC.P12" };

	private PrintWriter fileLog;
	private String pathFileOut;
	private String pathFileIn;
	private String pathKey = "";
	private String password = "";
	private boolean trasmissioneReale = false;

	public Autenticatore(PrintWriter fileLog, String pathFileOut, String pathFileIn) {
		this.fileLog = fileLog;
		this.pathFileOut = pathFileOut;
		this.pathFileIn = pathFileIn;
	}

	public void setPathKey(String pathKey) {
		this.pathKey = pathKey;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTrasmissioneReale(boolean trasmissioneReale) {
		this.trasmissioneReale = trasmissioneReale;
	}

	public boolean checkEnvironment() {
		if (!new File(pathFileIn).isDirectory()) {
			fileLog.println("ERRORE AMBIENTE: LA CARTELLA DEI FILE DA ELABORARE <<" + pathFileIn + ">> NON ESISTE");
			return false;
		}
		if (!new File(pathFileOut).isDirectory()) {
			fileLog.println("ERRORE AMBIENTE: LA CARTELLA DEI FILE ELABORATI <<" + pathFileOut + ">> NON ESISTE");
			return false;
		}
		if (trasmissioneReale) {
			for (int i = 0; i < CERTIFICATI.length; i++) {
				File certificato = new File(pathKey + File.separator + CERTIFICATI[i]);
				if (!certificato.isFile()) {
					fileLog.println("ERRORE AMBIENTE: CERTIFICATO " + CERTIFICATI[i] + " NON TROVATO NELLA CARTELLA <<" + pathKey + ">>");
					return false;
				}
				try {
					KeyStore ks = KeyStore.getInstance("PKCS12");
					InputStream in = new FileInputStream(certificato);
					try {
						ks.load(in, password.toCharArray());
					} finally {
						in.close();
					}
				} catch (Exception e) {
					fileLog.println("ERRORE AMBIENTE: IMPOSSIBILE APRIRE IL CERTIFICATO " + CERTIFICATI[i] + " (PASSWORD ERRATA O FILE NON VALIDO): " + e.getMessage());
					return false;
				}
			}
		}
		fileLog.println("VERIFICA DELL'AMBIENTE DI SICUREZZA ESEGUITA CORRETTAMENTE");
		return true;
	}
}
