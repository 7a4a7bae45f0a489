package it.talvalix.SID.gestioneflussi.decifra;

/**
 * Errore nella decifratura: errornum e' il codice di tre cifre scritto come esito nel record .esi,
 * messaggio la descrizione scritta nel log.
 */
public class GestoreDecifraException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errornum;
	private String messaggio;

	public GestoreDecifraException(int errornum, String messaggio) {
		super(errornum + " " + messaggio);
		this.errornum = errornum;
		this.messaggio = messaggio;
	}

	public int getErrornum() {
		return errornum;
	}

	public String getMessaggio() {
		return messaggio;
	}
}
