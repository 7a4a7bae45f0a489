/*
 * Runs StartRicevute end to end in a child JVM inside a temporary installation. installa builds
 * the folder tree, copies the service properties and writes comunicazioni.cfg with ARG1 to ARG4.
 * It also generates fresh RSA keys and self-signed certificates, saved as UTEF.P12 and UTEC.P12.
 * ricevuta signs, encrypts and zips an input; esegui launches the batch from ROOT/prog and returns
 * its log; esito reads the outcome code back from the .esi record. The tests cover accepted files,
 * a rejection at each step, a move across file stores, a non-conforming name and failures that
 * stop the whole run.
 */
package it.talvalix.SID.gestioneflussi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.talvalix.SID.gestioneflussi.decifra.GestoreDecifra;
import it.talvalix.SID.gestioneflussi.decompressione.GestoreDecompressione;
import it.talvalix.SID.gestioneflussi.firma.GestoreFirma;

/**
 * Prove del batch StartRicevute eseguito come processo separato (chiama System.exit) in una radice
 * di installazione temporanea, con chiavi e file generati qui.
 */
public class StartRicevuteTest {

	/**
	 * Protects both PKCS12 files and is passed on the command line, so the keys open only when the
	 * batch receives this value.
	 */
	private static final String PASSWORD = "SEGRETO12";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File root, in, esiti, out, chiavi;
	private KeyPair chiaveFirma, chiaveCifra;
	private X509Certificate certFirma, certCifra;

	@Before
	public void installa() throws Exception {
		// esegui starts the batch in root/prog, whose parent is this temporary folder.
		root = temp.getRoot();
		in = new File(root, "in");
		esiti = new File(root, "esiti");
		out = new File(root, "out");
		chiavi = new File(root, "chiavi");
		for (File d : new File[] { in, esiti, out, chiavi, new File(root, "log"), new File(root, "prog/temp"), new File(root, "prog/cfg"), new File(root, "config") }) {
			d.mkdirs();
		}
		// The relative path resolves against the working directory, so this copy needs the test to
		// run from the project folder.
		Files.copy(new File("prog/cfg/servizio_RICEV.properties").toPath(), new File(root, "prog/cfg/servizio_RICEV.properties").toPath());
		// ARG1 is the input, ARG2 the results, ARG3 the processed output and ARG4 the keys,
		// matching the folders the tests inspect.
		Files.write(new File(root, "config/comunicazioni.cfg").toPath(), ("# prova\nARG1 " + in + "\nARG2 " + esiti + "\nARG3 " + out + "\nARG4 " + chiavi + "\n").getBytes());
		chiaveFirma = coppia();
		certFirma = certificato(chiaveFirma, "UTEF");
		chiaveCifra = coppia();
		certCifra = certificato(chiaveCifra, "UTEC");
		// Each store holds a single key under the alias chiave, protected by the same password as
		// the store.
		salvaP12(new File(chiavi, "UTEF.P12"), chiaveFirma, certFirma);
		salvaP12(new File(chiavi, "UTEC.P12"), chiaveCifra, certCifra);
	}

	private static KeyPair coppia() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// Fresh 2048-bit RSA pairs are generated for every test.
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate certificato(KeyPair kp, String nome) throws Exception {
		X500Name x500 = new X500Name("CN=" + nome);
		Date oggi = new Date();
		// Self-signed: subject and issuer are the same name, the serial is 1, and validity runs
		// from now for 86400000 ms, one day.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(x500, BigInteger.ONE, oggi,
				new Date(oggi.getTime() + 86400000L), x500, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	private static void salvaP12(File f, KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store before the entry is added.
		ks.load(null, null);
		ks.setKeyEntry("chiave", kp.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
		FileOutputStream fos = new FileOutputStream(f);
		ks.store(fos, PASSWORD.toCharArray());
		fos.close();
	}

	private byte[] firma(byte[] contenuto) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiaveFirma.getPrivate()), certFirma));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(certFirma)));
		// true encapsulates the content, which GestoreFirma requires; a detached signature would
		// be rejected with ERR_CONTENUTO.
		return gen.generate(new CMSProcessableByteArray(contenuto), true).getEncoded();
	}

	private static byte[] cifra(byte[] dati, X509Certificate destinatario) throws Exception {
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(destinatario));
		// The AES-128-CBC content key is wrapped only for the given certificate, so passing any
		// other certificate yields a file that UTEC.P12 cannot open.
		return gen.generate(new CMSProcessableByteArray(dati), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
	}

	/** Scrive in ARG1 il file NOME.p7m.enc.zip: firmato, cifrato e compresso. */
	private void ricevuta(String nome, byte[] firmato, X509Certificate destinatario) throws Exception {
		// The zip is built in memory with one entry named NOME.p7m.enc, then written as
		// NOME.p7m.enc.zip.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry(nome + ".p7m.enc"));
		zos.write(cifra(firmato, destinatario));
		zos.close();
		Files.write(new File(in, nome + ".p7m.enc.zip").toPath(), zip.toByteArray());
	}

	/** Avvia il batch da ROOT/prog come lo script e restituisce il log. */
	private String esegui(String password) throws Exception {
		// Old logs are removed, so the returned text holds only this run even when a test calls
		// esegui several times.
		for (File f : new File(root, "log").listFiles()) f.delete();
		// Output and errors are merged into console.txt, so the child never blocks on a full pipe
		// that nobody reads.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				StartRicevute.class.getName(), "RICEV", password).directory(new File(root, "prog")).redirectErrorStream(true)
				.redirectOutput(new File(root, "console.txt")).start();
		// A batch still running after 120 seconds fails the test instead of leaving it waiting.
		assertTrue("il batch non termina", p.waitFor(120, TimeUnit.SECONDS));
		StringBuilder log = new StringBuilder();
		// Every log file is concatenated, since the batch chooses the file name.
		for (File f : new File(root, "log").listFiles()) log.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return log.toString();
	}

	private String esito(String nome) throws Exception {
		String riga = new String(Files.readAllBytes(new File(esiti, nome + ".p7m.enc.zip.esi").toPath()), StandardCharsets.UTF_8);
		// Each record is 151 characters long: the outcome code sits at 54 to 57 and the input file
		// name, padded to 50, at 57 to 107.
		assertEquals(riga, 151, riga.length());
		assertEquals(nome + ".p7m.enc.zip", riga.substring(57, 107).trim());
		return riga.substring(54, 57);
	}

	/**
	 * Rebuilds the four summary lines with their exact padding, so contains matches the whole
	 * block.
	 */
	private static String riepilogo(int trovati, int elaborati, int positivi, int negativi) {
		return "   Totale file trovati nella cartella : " + trovati + "\n   Totale file elaborati              : " + elaborati
				+ "\n   Totale file con esito positivo     : " + positivi + "\n   Totale file con esito negativo     : " + negativi + "\n";
	}

	@Test
	public void elaboraIFileConformi() throws Exception {
		ricevuta("ABCDE12.A1234567.D2512202.T101010", firma("ricevuta uno".getBytes()), certCifra);
		ricevuta("ABCDE13.A7654321.D2512202.T101011", firma("ricevuta due".getBytes()), certCifra);
		String log = esegui(PASSWORD);
		// Both files are accepted, their plain contents reach ARG3 with .run in place of
		// .p7m.enc.zip, and each outcome is 000.
		assertTrue(log, log.contains(riepilogo(2, 2, 2, 0)));
		assertArrayEquals("ricevuta uno".getBytes(), Files.readAllBytes(new File(out, "ABCDE12.A1234567.D2512202.T101010.run").toPath()));
		assertArrayEquals("ricevuta due".getBytes(), Files.readAllBytes(new File(out, "ABCDE13.A7654321.D2512202.T101011.run").toPath()));
		assertEquals("000", esito("ABCDE12.A1234567.D2512202.T101010"));
		assertEquals("000", esito("ABCDE13.A7654321.D2512202.T101011"));
	}

	@Test
	public void iFileRifiutatiPrendonoIlCodiceDelPasso() throws Exception {
		ricevuta("ABCDE12.A1234567.D2512202.T101010", firma("ricevuta buona".getBytes()), certCifra);
		byte[] alterato = firma("FIRMA ALTERATA".getBytes());
		// Replaces the first byte of every FIRMA in the encoded signed data, changing the signed
		// content but not the signature, so only verification can catch it.
		for (int i = 0; i < alterato.length - 5; i++) {
			if (new String(alterato, i, 5, StandardCharsets.ISO_8859_1).equals("FIRMA")) alterato[i] = 'X';
		}
		ricevuta("ABCDE14.A1111111.D2512202.T101012", alterato, certCifra);
		// Encrypted for a freshly generated certificate, so the batch's UTEC.P12 is not among the
		// recipients.
		ricevuta("ABCDE15.A2222222.D2512202.T101013", firma("altro destinatario".getBytes()), certificato(coppia(), "ALTRO"));
		// Plain text under a conforming name fails at unzipping.
		Files.write(new File(in, "ABCDE16.A3333333.D2512202.T101014.p7m.enc.zip").toPath(), "non sono un archivio".getBytes());
		// nome conforme senza .p7m ne' .enc: un archivio con un contenuto in chiaro
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry("ABCDE17.A4444444.D2512202.T101015"));
		zos.write("in chiaro".getBytes());
		zos.close();
		Files.write(new File(in, "ABCDE17.A4444444.D2512202.T101015.zip").toPath(), zip.toByteArray());
		String log = esegui(PASSWORD);
		// Five files found and processed: one positive and four negative, each rejection carrying
		// the code of the step that stopped it.
		assertTrue(log, log.contains(riepilogo(5, 5, 1, 4)));
		// Read directly because the name lacks .p7m.enc; the unzipped plain text still goes to
		// decryption and fails there as ERR_FORMATO.
		String riga = new String(Files.readAllBytes(new File(esiti, "ABCDE17.A4444444.D2512202.T101015.zip.esi").toPath()), StandardCharsets.UTF_8);
		assertEquals(GestoreDecifra.ERR_FORMATO + "", riga.substring(54, 57));
		assertEquals("000", esito("ABCDE12.A1234567.D2512202.T101010"));
		assertEquals(GestoreFirma.ERR_FIRMA + "", esito("ABCDE14.A1111111.D2512202.T101012"));
		assertEquals(GestoreDecifra.ERR_DESTINATARIO + "", esito("ABCDE15.A2222222.D2512202.T101013"));
		assertEquals(GestoreDecompressione.ERR_ARCHIVIO + "", esito("ABCDE16.A3333333.D2512202.T101014"));
		// Only the accepted file reaches ARG3; rejected files leave nothing there.
		assertArrayEquals(new String[] { "ABCDE12.A1234567.D2512202.T101010.run" }, out.list());
	}

	@Test
	public void laRicevutaPassaSuUnAltroVolume() throws Exception {
		File altro = new File("/dev/shm");
		// Runs only where /dev/shm is a different file store from the temporary root, so the .run
		// file has to cross file stores; otherwise the test is skipped.
		Assume.assumeTrue(altro.isDirectory() && !Files.getFileStore(altro.toPath()).equals(Files.getFileStore(root.toPath())));
		out = Files.createTempDirectory(altro.toPath(), "out").toFile();
		try {
			// The config is rewritten so that ARG3 points to the folder on the other volume.
			Files.write(new File(root, "config/comunicazioni.cfg").toPath(), ("ARG1 " + in + "\nARG2 " + esiti + "\nARG3 " + out + "\nARG4 " + chiavi + "\n").getBytes());
			ricevuta("ABCDE12.A1234567.D2512202.T101010", firma("ricevuta uno".getBytes()), certCifra);
			String log = esegui(PASSWORD);
			assertTrue(log, log.contains(riepilogo(1, 1, 1, 0)));
			assertArrayEquals("ricevuta uno".getBytes(), Files.readAllBytes(new File(out, "ABCDE12.A1234567.D2512202.T101010.run").toPath()));
		} finally {
			// This folder lies outside TemporaryFolder, so it is removed here.
			for (File f : out.listFiles()) f.delete();
			out.delete();
		}
	}

	@Test
	public void nomeNonConformeNonElaborato() throws Exception {
		// A name without the expected dotted parts is counted as found but not processed, and it
		// gets no .esi record.
		Files.write(new File(in, "ricevuta.p7m.enc.zip").toPath(), "x".getBytes());
		String log = esegui(PASSWORD);
		assertTrue(log, log.contains("NOMENCLATURA NON STANDARD PER IL FILE: ricevuta.p7m.enc.zip"));
		assertTrue(log, log.contains(riepilogo(1, 0, 0, 0)));
		assertEquals(0, esiti.list().length);
	}

	@Test
	public void propertiesModificatoFermaLaProcedura() throws Exception {
		File prop = new File(root, "prog/cfg/servizio_RICEV.properties");
		// Changing stato=1 to stato=0 must stop the batch before any file gets a result. Decoding
		// and encoding with ISO-8859-1 keeps every other byte unchanged.
		Files.write(prop.toPath(), new String(Files.readAllBytes(prop.toPath()), StandardCharsets.ISO_8859_1).replace("stato=1", "stato=0").getBytes(StandardCharsets.ISO_8859_1));
		ricevuta("ABCDE12.A1234567.D2512202.T101010", firma("ricevuta".getBytes()), certCifra);
		String log = esegui(PASSWORD);
		assertTrue(log, log.contains("ERRORE NELLA VERIFICA DEL FILE DI PROPERTIES DEL SERVIZIO"));
		assertEquals(0, esiti.list().length);
	}

	@Test
	public void ambienteNonValidoFermaLaProcedura() throws Exception {
		ricevuta("ABCDE12.A1234567.D2512202.T101010", firma("ricevuta".getBytes()), certCifra);
		// With a wrong password, UTEF.P12, checked first, cannot be opened, and the run stops
		// before INIZIO OPERAZIONE.
		String log = esegui("ALTRAPASSWORD");
		assertTrue(log, log.contains("IMPOSSIBILE APRIRE IL CERTIFICATO UTEF.P12"));
		assertFalse(log, log.contains("INIZIO OPERAZIONE"));

		// With UTEC.P12 removed, the second certificate check fails.
		new File(chiavi, "UTEC.P12").delete();
		log = esegui(PASSWORD);
		assertTrue(log, log.contains("CERTIFICATO UTEC.P12 NON TROVATO"));
		assertFalse(log, log.contains("INIZIO OPERAZIONE"));

		// Removing the input folder makes the first environment check fail; the empty results
		// folder shows that none of the three runs wrote a record.
		for (File f : in.listFiles()) f.delete();
		in.delete();
		log = esegui(PASSWORD);
		assertTrue(log, log.contains("LA CARTELLA DEI FILE DA ELABORARE <<" + in + ">> NON ESISTE"));
		assertEquals(0, esiti.list().length);
	}
}
