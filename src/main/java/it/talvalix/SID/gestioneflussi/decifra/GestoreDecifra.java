/*
 * Turns a received CMS EnvelopedData file back into plain bytes. decifra first loads UTEC.P12 from
 * the key folder with the password and takes the private key and certificate of the first key
 * entry. It then parses the input as an envelope, picks the recipient entry matching that
 * certificate and unwraps the content with the key. Each failing step throws
 * GestoreDecifraException with its own 2xx code, and the output file is created only after every
 * check has passed.
 */
package it.talvalix.SID.gestioneflussi.decifra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Decifra un file CMS EnvelopedData (DER) con la chiave privata del certificato di cifra UTEC.P12
 * contenuto nella cartella delle chiavi.
 */
public class GestoreDecifra {

	/**
	 * One code per failing step: format, keystore, recipient, decryption and writing.
	 */
	public static final int ERR_FORMATO = 201;
	public static final int ERR_CERTIFICATO = 202;
	public static final int ERR_DESTINATARIO = 203;
	public static final int ERR_DECIFRATURA = 204;
	public static final int ERR_SCRITTURA = 205;

	private String pathKey;
	private String password;

	public GestoreDecifra(String pathKey, String password) {
		this.pathKey = pathKey;
		this.password = password;
	}

	public void decifra(String fileIn, String fileOut) throws GestoreDecifraException {
		PrivateKey chiave = null;
		X509Certificate certificato = null;
		String fileP12 = pathKey + File.separator + "UTEC.P12";
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(fileP12);
			try {
				ks.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			// Stops at the first alias that is a key entry and skips certificate-only entries; if
			// there is no key entry, chiave stays null and the check below reports
			// ERR_CERTIFICATO.
			Enumeration<String> alias = ks.aliases();
			while (alias.hasMoreElements() && chiave == null) {
				String a = alias.nextElement();
				if (ks.isKeyEntry(a)) {
					chiave = (PrivateKey) ks.getKey(a, password.toCharArray());
					certificato = (X509Certificate) ks.getCertificate(a);
				}
			}
		} catch (Exception e) {
			throw new GestoreDecifraException(ERR_CERTIFICATO, "Impossibile aprire il certificato di cifra " + fileP12 + ": " + e.getMessage());
		}
		if (chiave == null) {
			throw new GestoreDecifraException(ERR_CERTIFICATO, "Il certificato di cifra " + fileP12 + " non contiene una chiave privata");
		}

		CMSEnvelopedData busta;
		try {
			InputStream in = new FileInputStream(fileIn);
			try {
				busta = new CMSEnvelopedData(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new GestoreDecifraException(ERR_FORMATO, "Il file " + fileIn + " non e' leggibile o non e' un file cifrato CMS: " + e.getMessage());
		}

		// The recipient is looked up with an id built from the keystore certificate, so an
		// envelope addressed to another certificate gives null here and ERR_DESTINATARIO, not a
		// decryption error.
		RecipientInformation destinatario = busta.getRecipientInfos().get(new JceKeyTransRecipientId(certificato));
		if (destinatario == null) {
			throw new GestoreDecifraException(ERR_DESTINATARIO, "Il file " + fileIn + " non e' cifrato per il certificato " + fileP12);
		}

		byte[] contenuto;
		try {
			contenuto = destinatario.getContent(new JceKeyTransEnvelopedRecipient(chiave));
		} catch (CMSException e) {
			throw new GestoreDecifraException(ERR_DECIFRATURA, "Errore nella decifratura del file " + fileIn + ": " + e.getMessage());
		}

		// Opened only after decryption succeeded, so a rejected file leaves no output file behind.
		try {
			OutputStream out = new FileOutputStream(fileOut);
			try {
				out.write(contenuto);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new GestoreDecifraException(ERR_SCRITTURA, "Impossibile scrivere il file " + fileOut + ": " + e.getMessage());
		}
	}
}
