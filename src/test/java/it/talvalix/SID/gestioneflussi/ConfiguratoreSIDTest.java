/*
 * Drives the real configuration window through its Swing components. apri saves the config file
 * and the launch script, starts ConfiguratoreSID.main and polls until a JFrame is showing; chiudi
 * disposes that frame and writes the saved bytes back. Helpers find components by type, button
 * label or field text, click on the event thread and read the message area. scegli answers a
 * file-chooser dialog. The tests check the title and field values, the files written by Applica
 * modifiche, the password checks of ESEGUI and the log viewer.
 */
package it.talvalix.SID.gestioneflussi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Prove della finestra reale del configuratore (sotto Xvfb dove manca uno schermo). La radice e'
 * la cartella del progetto, quindi i file modificati vengono ripristinati dopo ogni prova.
 */
public class ConfiguratoreSIDTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Expected paths are built from the working directory; the two files below are the ones the
	 * window may overwrite.
	 */
	private final String root = new File(System.getProperty("user.dir")).getAbsolutePath();
	private final File cfg = new File(root, "config/comunicazioni.cfg");
	private final File script = new File(root, "prog/runComunicazioni.sh");
	private byte[] cfgOriginale;
	private byte[] scriptOriginale;
	private JFrame finestra;

	@Before
	public void apri() throws Exception {
		// Read before the window opens, so chiudi can restore them byte for byte after any test
		// that applied changes.
		cfgOriginale = Files.readAllBytes(cfg.toPath());
		scriptOriginale = Files.readAllBytes(script.toPath());
		ConfiguratoreSID.main(new String[0]);
		// Polls up to 100 times at 100 ms, about ten seconds, since the frame may appear after
		// main returns; if none appears, finestra stays null and the test fails on first use.
		for (int i = 0; i < 100 && finestra == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				// Keeps the last showing JFrame; frames disposed earlier are no longer showing and
				// are skipped.
				if (f.isShowing() && f instanceof JFrame) finestra = (JFrame) f;
			}
		}
	}

	@After
	public void chiudi() throws Exception {
		// Disposal runs on the event thread, and it happens before the saved files are restored.
		SwingUtilities.invokeAndWait(() -> finestra.dispose());
		Files.write(cfg.toPath(), cfgOriginale);
		Files.write(script.toPath(), scriptOriginale);
	}

	/**
	 * Recursive depth-first walk that keeps only showing components of the requested type, in
	 * container order, so components of hidden panels or closed dialogs are never returned.
	 */
	private <T extends Component> List<T> trova(Container c, Class<T> tipo, List<T> trovati) {
		for (Component figlio : c.getComponents()) {
			if (tipo.isInstance(figlio) && figlio.isShowing()) trovati.add(tipo.cast(figlio));
			if (figlio instanceof Container) trova((Container) figlio, tipo, trovati);
		}
		return trovati;
	}

	private AbstractButton pulsante(String testo) {
		for (AbstractButton b : trova(finestra, AbstractButton.class, new ArrayList<AbstractButton>())) {
			// The whole label must match exactly; the first match in walk order wins.
			if (b.getText().equals(testo)) return b;
		}
		throw new AssertionError("pulsante assente: " + testo);
	}

	private JTextField campo(String fine) {
		for (JTextField t : trova(finestra, JTextField.class, new ArrayList<JTextField>())) {
			// Fields are found by the end of their current text, so a field whose text a test has
			// changed is found only by its new ending.
			if (t.getText().endsWith(fine)) return t;
		}
		throw new AssertionError("campo assente: " + fine);
	}

	/** Il pulsante "Sfoglia..." sulla stessa riga del campo. */
	private AbstractButton sfoglia(JTextField campo) {
		AbstractButton scelto = null;
		// The browse buttons share one label, so the row is told apart by vertical centre. For a
		// field centred at y=120 with buttons at 118 and 160, the differences are 2 and 40, and
		// the first button is chosen.
		int y = campo.getLocationOnScreen().y + campo.getHeight() / 2;
		for (AbstractButton b : trova(finestra, AbstractButton.class, new ArrayList<AbstractButton>())) {
			int yb = b.getLocationOnScreen().y + b.getHeight() / 2;
			if (b.getText().equals("Sfoglia...") && (scelto == null
					|| Math.abs(yb - y) < Math.abs(scelto.getLocationOnScreen().y + scelto.getHeight() / 2 - y))) scelto = b;
		}
		// null if no browse button is showing.
		return scelto;
	}

	private String clicca(AbstractButton b) throws Exception {
		// invokeAndWait lets the click's listeners run to completion before the message area is
		// read.
		SwingUtilities.invokeAndWait(() -> b.doClick());
		return messaggi();
	}

	private String messaggi() {
		// The first showing text area in walk order is taken as the message area.
		return trova(finestra, JTextArea.class, new ArrayList<JTextArea>()).get(0).getText();
	}

	/** Clicca un pulsante che apre un JFileChooser e vi sceglie il file indicato. */
	private void scegli(AbstractButton b, File scelta) throws Exception {
		// invokeLater, not invokeAndWait: the chooser is modal, so the click does not return until
		// the dialog closes, and waiting for it here would block the test thread.
		SwingUtilities.invokeLater(() -> b.doClick());
		// Polls for about ten seconds for a showing JDialog and takes the first file chooser
		// inside it.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JFileChooser fc = trova((JDialog) w, JFileChooser.class, new ArrayList<JFileChooser>()).get(0);
					SwingUtilities.invokeAndWait(() -> {
						// Selecting and approving acts as the user choosing the file, and it
						// closes the dialog.
						fc.setSelectedFile(scelta);
						fc.approveSelection();
					});
					// This empty task runs only after the event that opened the chooser has
					// finished, so the choice has been applied before the test checks it.
					SwingUtilities.invokeAndWait(() -> {});
					return;
				}
			}
		}
		throw new AssertionError("selettore non aperto");
	}

	private void password(String testo) throws Exception {
		// Takes the first password field found and sets its text on the event thread.
		JTextField campo = trova(finestra, javax.swing.JPasswordField.class, new ArrayList<javax.swing.JPasswordField>()).get(0);
		SwingUtilities.invokeAndWait(() -> campo.setText(testo));
	}

	@Test
	public void laFinestraMostraTitoloECartelleDellaConfigurazione() {
		assertEquals("SID - Gestione flussi (versione 1.0.0 del 23/12/2026)", finestra.getTitle());
		assertEquals(root, campo(root).getText());
		assertEquals(root + "/SID_cartelle/flussi_da_elaborare", campo("/flussi_da_elaborare").getText());
		assertEquals(root + "/SID_cartelle/certificato_utente", campo("/certificato_utente").getText());
		assertEquals(System.getProperty("java.home") + "/bin", campo(System.getProperty("java.home") + "/bin").getText());
	}

	@Test
	public void laFinestraSiApreConPiuFileDiPropertiesDelServizio() throws Exception {
		// With a second properties file beside servizio_RICEV.properties, the window opens with an
		// empty title but still fills the folder fields. The copy is deleted in finally, so later
		// tests see one file again.
		File secondo = new File(root, "prog/cfg/servizio_COPIA.properties");
		Files.copy(new File(root, "prog/cfg/servizio_RICEV.properties").toPath(), secondo.toPath());
		try {
			// Closes the window from apri and opens a new one, so it reads the folder with the
			// copy present.
			SwingUtilities.invokeAndWait(() -> finestra.dispose());
			finestra = null;
			apri();
			assertEquals("", finestra.getTitle());
			assertEquals(root + "/SID_cartelle/flussi_da_elaborare", campo("/flussi_da_elaborare").getText());
		} finally {
			secondo.delete();
		}
	}

	@Test
	public void sfogliaRiempieIlCampoConLaCartellaScelta() throws Exception {
		File cartella = temp.newFolder("esiti");
		JTextField esiti = campo("/file_esiti");
		// Clicks the browse button on the esiti row and picks a temporary folder, whose absolute
		// path must then appear in the field.
		scegli(sfoglia(esiti), cartella);
		assertEquals(cartella.getAbsolutePath(), esiti.getText());
	}

	@Test
	public void applicaModificheScriveConfigurazioneEJre() throws Exception {
		// Applying the unchanged fields still rewrites both files. The ARG1 and ARG4 lines and the
		// JAVA_HOME export are matched with their surrounding newlines, so only whole lines count.
		assertEquals("I FILE DI CONFIGURAZIONE SONO STATI MODIFICATI CON SUCCESSO", clicca(pulsante("Applica modifiche")));
		String testoCfg = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		assertTrue(testoCfg, testoCfg.contains("\nARG1 " + root + "/SID_cartelle/flussi_da_elaborare\n"));
		assertTrue(testoCfg, testoCfg.contains("\nARG4 " + root + "/SID_cartelle/certificato_utente\n"));
		String testoScript = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		assertTrue(testoScript, testoScript.contains("\nexport JAVA_HOME=" + System.getProperty("java.home") + "/bin\n"));
	}

	@Test
	public void applicaModificheRifiutaUnCampoVuoto() throws Exception {
		JTextField arg3 = campo("/flussi_elaborati");
		// An empty field must be refused before anything is written, which the byte comparison
		// with the saved copy confirms.
		SwingUtilities.invokeAndWait(() -> arg3.setText(""));
		assertEquals("ERRORE: Campi mancanti nella configurazione", clicca(pulsante("Applica modifiche")));
		assertArrayEquals(cfgOriginale, Files.readAllBytes(cfg.toPath()));
	}

	@Test
	public void eseguiRifiutaPasswordEConfigurazioneNonApplicata() throws Exception {
		AbstractButton esegui = pulsante("ESEGUI");
		// An empty, a 7-character and a 21-character password are refused. An 8-character one
		// passes the password checks and stops at the next refusal, because the configuration was
		// not applied in this test.
		assertEquals("ERRORE: Inserire la password", clicca(esegui));
		password("1234567");
		assertEquals("ERRORE: Verificare la correttezza della password", clicca(esegui));
		password("123456789012345678901");
		assertEquals("ERRORE: Verificare la correttezza della password", clicca(esegui));
		password("12345678");
		assertTrue(clicca(esegui).startsWith("ERRORE: Applicare le modifiche al file di configurazione"));
	}

	@Test
	public void eseguiAvviaLoScriptConLaPassword() throws Exception {
		// una JRE finta: il suo "java" scrive molto in uscita, poi registra cartella di lavoro e argomenti
		File jre = temp.newFolder("jre");
		File registro = new File(jre, "avvio.txt");
		File java = new File(jre, "java");
		// The fake java writes its record to a .tmp file and renames it, so the polling below
		// never reads a half-written line.
		Files.write(java.toPath(), ("#!/bin/sh\nyes FILE DA ELABORARE | head -n 6000\necho \"$(pwd) $*\" > " + registro + ".tmp\nmv " + registro + ".tmp " + registro + "\n").getBytes());
		java.setExecutable(true);
		// Points the JRE field at the fake folder and applies it, so ESEGUI launches this java.
		scegli(sfoglia(campo(System.getProperty("java.home") + "/bin")), jre);
		clicca(pulsante("Applica modifiche"));
		password("segreto12");
		String messaggio = clicca(pulsante("ESEGUI"));
		assertTrue(messaggio, messaggio.endsWith("Il log dell'elaborazione \u00e8 disponibile nella cartella " + root + "/log"));
		// The record may appear after the click has returned, so it is polled for about ten
		// seconds.
		for (int i = 0; i < 100 && !registro.exists(); i++) Thread.sleep(100);
		// Expected: working directory ROOT/prog, then the classpath, the main class, RICEV and the
		// password typed as segreto12, which arrives upper-cased.
		assertEquals(root + "/prog -cp gestioneflussi.jar:lib/* it.talvalix.SID.gestioneflussi.StartRicevute RICEV SEGRETO12\n",
				new String(Files.readAllBytes(registro.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void apriIlLogMostraIlFileScelto() throws Exception {
		File log = temp.newFile("log_01012026_100000.log");
		Files.write(log.toPath(), "INIZIO OPERAZIONE\nFINE OPERAZIONE\n".getBytes());
		// The chosen log's lines appear in the message area after a leading newline and without
		// the final one.
		scegli(pulsante("Apri il log"), log);
		assertEquals("\nINIZIO OPERAZIONE\nFINE OPERAZIONE", messaggi());
	}
}
