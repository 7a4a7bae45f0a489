package it.talvalix.SID.gestioneflussi;

/**
 * Errore nella scrittura del file di esito; il codice (es. 900) compare nel messaggio
 * dell'eccezione.
 */
public class EsitoException extends Exception {
	private static final long serialVersionUID = 1L;

	private String messaggio;

	public EsitoException(int errornum, String messaggio) {
		super(errornum + " " + messaggio);
		this.messaggio = messaggio;
	}

	public String getMessaggio() {
		return messaggio;
	}
}
