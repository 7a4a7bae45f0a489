/*
 * Checks a CMS SignedData file that carries its content. It parses the file, requires attached
 * content and at least one signer, and verifies every signer against the first certificate in the
 * file matching that signer's id. Only then does it write the signed bytes to the output. Each
 * rejection raises GestoreFirmaException with a 3xx code naming the step.
 */
package it.talvalix.SID.gestioneflussi.firma;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Verifica un file firmato CMS SignedData (.p7m, DER) con il contenuto incluso: ogni firmatario e'
 * verificato con il certificato contenuto nel file, poi il contenuto firmato viene estratto.
 */
public class GestoreFirma {

	public static final int ERR_FORMATO = 301;
	public static final int ERR_CONTENUTO = 302;
	public static final int ERR_FIRMA = 303;
	public static final int ERR_CERTIFICATO = 304;
	public static final int ERR_SCRITTURA = 305;

	public void verifica(String fileIn, String fileOut) throws GestoreFirmaException {
		CMSSignedData firmato;
		try {
			InputStream in = new FileInputStream(fileIn);
			try {
				firmato = new CMSSignedData(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new GestoreFirmaException(ERR_FORMATO, "Il file " + fileIn + " non e' leggibile o non e' un file firmato CMS: " + e.getMessage());
		}
		// A detached signature parses correctly but has nothing to extract, so it is rejected with
		// its own code before any verification.
		if (firmato.getSignedContent() == null) {
			throw new GestoreFirmaException(ERR_CONTENUTO, "Il file " + fileIn + " non contiene il documento firmato");
		}

		Collection<SignerInformation> firmatari = firmato.getSignerInfos().getSigners();
		if (firmatari.isEmpty()) {
			throw new GestoreFirmaException(ERR_FIRMA, "Il file " + fileIn + " non contiene firme");
		}
		for (SignerInformation firmatario : firmatari) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certificati = firmato.getCertificates().getMatches(firmatario.getSID());
			if (certificati.isEmpty()) {
				throw new GestoreFirmaException(ERR_CERTIFICATO, "Il file " + fileIn + " non contiene il certificato del firmatario");
			}
			boolean valida;
			try {
				// Any exception while building the verifier or checking the signature counts as
				// invalid, so a damaged signature and a mismatching one both give ERR_FIRMA.
				valida = firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificati.iterator().next()));
			} catch (Exception e) {
				valida = false;
			}
			if (!valida) {
				throw new GestoreFirmaException(ERR_FIRMA, "La firma del file " + fileIn + " non e' valida");
			}
		}

		try {
			OutputStream out = new FileOutputStream(fileOut);
			try {
				// The content of a file parsed from a stream is held as a byte array, so it is
				// written out unchanged.
				out.write((byte[]) firmato.getSignedContent().getContent());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new GestoreFirmaException(ERR_SCRITTURA, "Impossibile scrivere il file " + fileOut + ": " + e.getMessage());
		}
	}
}
