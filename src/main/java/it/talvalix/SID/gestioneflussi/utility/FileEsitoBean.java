/*
 * Holds the fields of one result record and returns each one at a fixed width. Text fields go
 * through campo, which pads with spaces or cuts to the width; the file number is padded with zeros
 * on the left instead. pathEsito is returned as stored. In declaration order, the widths before
 * esitoElaborazione sum to 54 (5+8+2+5+14+14+6), which is the offset where StartRicevuteTest reads
 * the outcome code, followed by 3 for the code and 50 for the file name.
 */
package it.talvalix.SID.gestioneflussi.utility;

/**
 * Dati di un record di esito. doCreaFileEsito unisce i campi senza separatori, quindi ogni getter
 * restituisce il suo campo a lunghezza fissa: il progressivo e' riempito a sinistra con zeri, gli
 * altri a destra con spazi, e un campo mai impostato da' solo spazi.
 */
public class FileEsitoBean {

	private String progressivoFile;
	private String idRegistrazioneSID;
	private String codiceTrasmissione;
	private String codiceDocumento;
	private String inizioElaborazione;
	private String fineElaborazione;
	private String tipoElaborazione;
	private String esitoElaborazione;
	private String nomeFileInput;
	private String versioneApplicazione;
	private String dataApplicazione;
	private String pathEsito;

	/**
	 * Porta il valore alla lunghezza indicata, troncandolo o riempiendolo a destra di spazi.
	 */
	private static String campo(String valore, int lunghezza) {
		// Example: campo("AB", 5) gives "AB   " and campo("ABCDEFG", 5) gives "ABCDE". A value
		// that is too long is cut, never rejected.
		StringBuilder sb = new StringBuilder(valore == null ? "" : valore);
		while (sb.length() < lunghezza) {
			sb.append(' ');
		}
		return sb.substring(0, lunghezza);
	}

	public String getProgressivoFile() {
		if (progressivoFile == null) {
			return campo(null, 5);
		}
		// Zeros go in front, then only the last five characters are kept: "42" gives "00042" and
		// "1234567" gives "34567". A number that is too long keeps its low digits.
		StringBuilder sb = new StringBuilder(progressivoFile);
		while (sb.length() < 5) {
			sb.insert(0, '0');
		}
		return sb.substring(sb.length() - 5);
	}

	public void setProgressivoFile(String progressivoFile) {
		this.progressivoFile = progressivoFile;
	}

	public String getIdRegistrazioneSID() {
		return campo(idRegistrazioneSID, 8);
	}

	public void setIdRegistrazioneSID(String idRegistrazioneSID) {
		this.idRegistrazioneSID = idRegistrazioneSID;
	}

	public String getCodiceTrasmissione() {
		return campo(codiceTrasmissione, 2);
	}

	public void setCodiceTrasmissione(String codiceTrasmissione) {
		this.codiceTrasmissione = codiceTrasmissione;
	}

	public String getCodiceDocumento() {
		return campo(codiceDocumento, 5);
	}

	public void setCodiceDocumento(String codiceDocumento) {
		this.codiceDocumento = codiceDocumento;
	}

	public String getInizioElaborazione() {
		return campo(inizioElaborazione, 14);
	}

	public void setInizioElaborazione(String inizioElaborazione) {
		this.inizioElaborazione = inizioElaborazione;
	}

	public String getFineElaborazione() {
		return campo(fineElaborazione, 14);
	}

	public void setFineElaborazione(String fineElaborazione) {
		this.fineElaborazione = fineElaborazione;
	}

	public String getTipoElaborazione() {
		return campo(tipoElaborazione, 6);
	}

	public void setTipoElaborazione(String tipoElaborazione) {
		this.tipoElaborazione = tipoElaborazione;
	}

	public String getEsitoElaborazione() {
		return campo(esitoElaborazione, 3);
	}

	public void setEsitoElaborazione(String esitoElaborazione) {
		this.esitoElaborazione = esitoElaborazione;
	}

	public String getNomeFileInput() {
		return campo(nomeFileInput, 50);
	}

	public void setNomeFileInput(String nomeFileInput) {
		this.nomeFileInput = nomeFileInput;
	}

	public String getVersioneApplicazione() {
		return campo(versioneApplicazione, 6);
	}

	public void setVersioneApplicazione(String versioneApplicazione) {
		this.versioneApplicazione = versioneApplicazione;
	}

	public String getDataApplicazione() {
		return campo(dataApplicazione, 8);
	}

	public void setDataApplicazione(String dataApplicazione) {
		this.dataApplicazione = dataApplicazione;
	}

	/**
	 * The only getter that returns its field without padding or cutting.
	 */
	public String getPathEsito() {
		return pathEsito;
	}

	public void setPathEsito(String pathEsito) {
		this.pathEsito = pathEsito;
	}
}
