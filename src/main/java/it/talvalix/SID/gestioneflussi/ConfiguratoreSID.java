/*
 * A Swing window for editing the settings of a batch job and then starting that job. The
 * constructor finds the installation root from where the code runs and picks a Windows batch
 * script or a Unix shell script by OS name. It then loads the JRE path from that script, the four
 * ARG folder paths from comunicazioni.cfg, and the title, version and date from one servizio_*
 * properties file. Only after that does it call initialize, which fills the read-only text fields
 * from those values. "Applica modifiche" writes the fields back into both files. "ESEGUI" checks
 * the password and the saved config file, then starts the script with the password as its
 * argument.
 */
package it.talvalix.SID.gestioneflussi;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * The class extends JFrame, but main shows the separate frame held in frmSidGestione, not this
 * instance.
 */
public class ConfiguratoreSID extends JFrame  {
	private static final long serialVersionUID = 8663650715926191136L;
	
	/**
	 * This is the frame that is actually displayed. It is created inside initialize, so it stays
	 * null until the constructor has finished.
	 */
	private JFrame frmSidGestione;

	/**
	 * These names are resolved against applicationPath. The config file lives under "config" and
	 * both scripts live under "prog".
	 */
	private static final String CFG_FILE_COMUNICAZIONI = "comunicazioni.cfg";
	private static final String CFG_RUNCOMUNICAZIONI_WINDOWS = "runComunicazioni.bat";
	private static final String CFG_RUNCOMUNICAZIONI_UNIX = "runComunicazioni.sh";
	
	/**
	 * This is the installation root: the directory two levels above the code source location. It
	 * is the base for every file path and folder default in the class.
	 */
	private String applicationPath;
	
	/**
	 * Both files are assigned exactly once in the constructor, and the button handlers reuse them.
	 */
	private final File fileComunicazioniCfg;
	private final File runComunicazioni;
	/**
	 * textFieldInstallazione shows the installation root, textFieldFileIn, textFieldEsiti,
	 * textFieldFileOut and textFieldKey hold ARG1 to ARG4, and textFieldJRE holds the JRE folder.
	 * All of them are non-editable, so only the folder choosers change them.
	 */
	private JTextField textFieldInstallazione;
	private JTextField textFieldFileIn;
	private JTextField textFieldEsiti;
	private JTextField textFieldFileOut;
	private JTextField textFieldKey;
	private JTextField textFieldJRE;
	private JTextArea textAreaMessaggiPRE;
	private JTextArea textAreaMessaggiRIC;
	
	/**
	 * These hold the values read from the files before the UI is built. An empty string means no
	 * value was found. For the four ARG paths, getParametri then substitutes a default folder.
	 */
	private String ric_pathFileIn = "";
	private String ric_pathEsiti = "";
	private String ric_pathFileOut = "";
	private String ric_pathKey = "";
	private String ric_pathJRE = "";
	
	/**
	 * This is overwritten on every ESEGUI click with the text typed in passwordField.
	 */
	private String passwordRic = "";
	
	/**
	 * These are filled by getDatiVersione. initialize slices applicazioneVersione and
	 * applicazioneData by fixed positions to build the window title.
	 */
	private String applicazioneTitolo = "";
	private String applicazioneVersione = "";
	private String applicazioneData = "";
	
	/**
	 * The constructor sets this to false on any OS whose name lacks "Windows". It selects the
	 * script variant both when reading at start-up and when writing from "Applica modifiche".
	 */
	private boolean isWindows = true;
	/**
	 * This field is typed as JTextField but initialize assigns a JPasswordField to it, so the text
	 * is read through getText.
	 */
	private JTextField passwordField;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The whole constructor runs on the event dispatch thread, including all of the file
		// reading.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ConfiguratoreSID window = new ConfiguratoreSID();
					// This shows frmSidGestione, which initialize built inside the constructor.
					window.frmSidGestione.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public ConfiguratoreSID() {
		// getLocation().getPath() gives the path of the jar or classes directory, and getParent
		// gives the directory that contains it.
		applicationPath = new File(this.getClass().getProtectionDomain()
				.getCodeSource().getLocation().getPath()).getParent();
		// The path is cut at its last separator to go up one more level. For a jar at
		// /opt/app/prog/x.jar, getParent gives /opt/app/prog and this line gives /opt/app, so the
		// script resolves to /opt/app/prog/runComunicazioni.sh. The path needs at least one
		// separator, because lastIndexOf returning -1 would make substring(0, -1) throw.
		applicationPath = applicationPath.substring(0,applicationPath.lastIndexOf(File.separator));
		// The check uses a substring match on os.name. Every other OS takes the Unix branch and
		// the .sh script.
		if(System.getProperty("os.name").indexOf("Windows") != -1) {
			// configurazione di ambiente win.
			runComunicazioni = new File(applicationPath+File.separator+"prog"+File.separator+CFG_RUNCOMUNICAZIONI_WINDOWS);
			System.out.println("ConfigSID PATH da CFG (windows)"+runComunicazioni.getAbsolutePath());
			// This reads the "set _JAVA_PATH" line into ric_pathJRE. It must happen before
			// initialize so the JRE field can show the value.
			getJavaFromFile(runComunicazioni.getAbsolutePath());
		} else {
			isWindows = false;
			// configurazione di ambiente UNIX
			runComunicazioni = new File(applicationPath+File.separator+"prog"+File.separator+CFG_RUNCOMUNICAZIONI_UNIX);
			System.out.println("ConfigSID PATH da CFG (unix)"+runComunicazioni.getAbsolutePath());
			// The Unix counterpart reads the first "export JAVA_HOME=" line instead.
			getJavaFromFileUnix(runComunicazioni.getAbsolutePath());
		}
		fileComunicazioniCfg = new File(applicationPath+File.separator+"config"+File.separator+CFG_FILE_COMUNICAZIONI);
		// This loads ARG1 to ARG4, falling back to folders under SID_cartelle for any key that is
		// missing or empty.
		getParametri(fileComunicazioniCfg.getAbsolutePath());
		// gestione versione dal properties del servizio
		File dirTemp = new File(applicationPath +File.separator+"prog"+File.separator+"cfg");
		// prog/cfg must exist and be readable, because listFiles returns null otherwise and the
		// length check below dereferences the result.
		File[] listOfFiles = dirTemp.listFiles(new FilenameFilter() {
		    public boolean accept(File directory, String fileName) {
		        return fileName.startsWith("servizio_");
		    }
		});
		// Exactly one servizio_* file is accepted. With zero or several matches, the three version
		// fields keep their empty initial values.
		if (listOfFiles.length != 1) {
			System.err.println("Errore nel file di properties del servizio");
		} else {
			getDatiVersione(listOfFiles[0].getAbsolutePath());
		}
		System.out.println("Apertura interfaccia di configurazione...");
		// This runs last because it reads applicationPath, the ric_* paths and the version data
		// loaded above.
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// This builds a single-tab form where each ARG label, path field and "Sfoglia..." button
		// sits on one row. The form has an apply button, a password row with ESEGUI, and a message
		// area with a log viewer. No value is written to disk until "Applica modifiche" is
		// clicked.
		frmSidGestione = new JFrame();
		frmSidGestione.setIconImage(Toolkit.getDefaultToolkit().getImage(ConfiguratoreSID.class.getResource("/it/Minilgsg.jpg")));
		// The version is split as chars 0-2, 2-4 and the rest, each parsed as an integer, so
		// "010203" becomes "1.2.3" with leading zeros dropped. The date is split the same way and
		// joined with "/". Every slice must be numeric, otherwise valueOf throws out of the
		// constructor. Without version data (zero or several service properties files) the title
		// is the description alone.
		if (applicazioneVersione.length() < 5 || applicazioneData.length() < 4) {
			frmSidGestione.setTitle(applicazioneTitolo);
		} else {
			frmSidGestione.setTitle(applicazioneTitolo + " (versione "+Integer.valueOf(applicazioneVersione.substring(0, 2))+"."+Integer.valueOf(applicazioneVersione.substring(2, 4))+"."+Integer.valueOf(applicazioneVersione.substring(4))+" del "+applicazioneData.substring(0, 2)+"/"+applicazioneData.substring(2, 4)+"/"+applicazioneData.substring(4)+")");
		}
		frmSidGestione.setBounds(100, 100, 759, 710);
		frmSidGestione.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// X_AXIS BoxLayout with a single child lets the tabbed pane take the whole content area.
		frmSidGestione.getContentPane().setLayout(new BoxLayout(frmSidGestione.getContentPane(), BoxLayout.X_AXIS));
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frmSidGestione.getContentPane().add(tabbedPane);
		
		JScrollPane scrollPaneMessaggiPRE = new JScrollPane();
		
		JLabel lblMessaggiPRE = new JLabel("Messaggi");
		lblMessaggiPRE.setFont(new Font("Tahoma", Font.BOLD, 11));		
		textAreaMessaggiPRE = new JTextArea();
		textAreaMessaggiPRE.setEditable(false);
		scrollPaneMessaggiPRE.setViewportView(textAreaMessaggiPRE);
		
		JPanel fileTab = new JPanel();
		tabbedPane.addTab("Elaborazione file", null, fileTab, null);
		
		JLabel lblPercorsoFileDi = new JLabel("Percorso di installazione");
		lblPercorsoFileDi.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldInstallazione = new JTextField();
		textFieldInstallazione.setEditable(false);
		textFieldInstallazione.setColumns(10);
		// The installation root is shown for reference only and is never written back.
		textFieldInstallazione.setText(applicationPath);
		
		JLabel lblDirFlussiDa = new JLabel("Indicare il nome della cartella contenente i file da elaborare");
		lblDirFlussiDa.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldFileIn = new JTextField();
		textFieldFileIn.setEditable(false);
		textFieldFileIn.setColumns(10);	
		textFieldFileIn.setText(ric_pathFileIn);
		
		// Each "Sfoglia..." handler opens a directory-only chooser and copies the absolute path
		// into its field. If the user cancels, the field is left unchanged.
		JButton btnDirFlussiDa = new JButton("Sfoglia...");
		btnDirFlussiDa.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldFileIn.setText(file.getAbsolutePath());
				} 
			}
		});
		
		JLabel lblDirEsiti = new JLabel("Indicare il nome della cartella contenente i file degli esiti derivanti dalle operazioni di elaborazione");
		lblDirEsiti.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldEsiti = new JTextField();
		textFieldEsiti.setEditable(false);
		textFieldEsiti.setColumns(10);	
		textFieldEsiti.setText(ric_pathEsiti);
		
		JButton btnDirEsiti = new JButton("Sfoglia...");	
		btnDirEsiti.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldEsiti.setText(file.getAbsolutePath());
				} 
			}
		});
		
		JLabel lblDirFileElaborati = new JLabel("Indicare il nome della cartella contenente i file elaborati");
		lblDirFileElaborati.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldFileOut = new JTextField();
		textFieldFileOut.setEditable(false);
		textFieldFileOut.setColumns(10);	
		textFieldFileOut.setText(ric_pathFileOut);
		
		JButton btnDirFileElaborati = new JButton("Sfoglia...");
		btnDirFileElaborati.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldFileOut.setText(file.getAbsolutePath());
				}  
			}
		});
		
		JLabel lblDirCertificati = new JLabel("Indicare il nome della cartella contenente i certificati di firma (UTEF.P12) e di cifra (UTEC.P12) ");
		lblDirCertificati.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldKey = new JTextField();
		textFieldKey.setEditable(false);
		textFieldKey.setColumns(10);	
		textFieldKey.setText(ric_pathKey);
		
		JButton btnDirCertificati = new JButton("Sfoglia...");
		btnDirCertificati.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldKey.setText(file.getAbsolutePath());
				}
			}
		});
		
		JLabel lblJavaPath = new JLabel("Percorso della JRE installata");
		lblJavaPath.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		textFieldJRE = new JTextField();
		textFieldJRE.setEditable(false);
		textFieldJRE.setColumns(10);
		// When no JRE path was read, or it was the "Inserire" placeholder, the field defaults to
		// the running JVM's java.home plus "bin". For example, /usr/lib/jvm/jre becomes
		// /usr/lib/jvm/jre/bin.
		if(ric_pathJRE.equals("")) {
			textFieldJRE.setText(System.getProperty("java.home")+File.separator+"bin");
		} else {
			textFieldJRE.setText(ric_pathJRE);
		}
		JButton btnEsegui = new JButton("ESEGUI");
		
		// ESEGUI starts enabled. Its handler, not the button state, refuses to run while the
		// config file lacks the four ARG values.
		btnEsegui.setEnabled(true);
		
		JButton btnApplicaModificheAl = new JButton("Applica modifiche");
		btnApplicaModificheAl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Only the four folder fields are checked. The JRE field always holds a value here
				// because initialize fills it from the script or from java.home.
				if(textFieldFileIn.getText().equals("") ||
					textFieldEsiti.getText().equals("") ||
					textFieldFileOut.getText().equals("") ||
					textFieldKey.getText().equals("")) {
					textAreaMessaggiRIC.setText("ERRORE: Campi mancanti nella configurazione");
				} else {
					// The config file is written before the script. Both update methods catch
					// their own exceptions and return normally, so the message below follows
					// whenever the four fields are filled.
					aggiornaCFGComunicazioni();
					if (isWindows) {
						// This rebuilds the same path stored in runComunicazioni and passes it as
						// a string.
						aggiornaJava(applicationPath+File.separator+"prog"+File.separator+CFG_RUNCOMUNICAZIONI_WINDOWS);
					} else {
						aggiornaJavaUnix(applicationPath+File.separator+"prog"+File.separator+CFG_RUNCOMUNICAZIONI_UNIX);
					}					
					textAreaMessaggiRIC.setText("I FILE DI CONFIGURAZIONE SONO STATI MODIFICATI CON SUCCESSO");
				}	
			}
		});
		
		JButton btnDirJava = new JButton("Sfoglia...");
		btnDirJava.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					textFieldJRE.setText(file.getAbsolutePath());
				} 
			}
		});
		
		
		JScrollPane scrollPaneMessaggiRIC = new JScrollPane();
		
		JLabel lblMessaggiRIC = new JLabel("Messaggi");
		lblMessaggiRIC.setFont(new Font("Tahoma", Font.BOLD, 11));
				
		JLabel lblArg1 = new JLabel("ARG1:");		
		JLabel lblArg2 = new JLabel("ARG2:");		
		JLabel lblArg3 = new JLabel("ARG3:");		
		JLabel lblArg4 = new JLabel("ARG4:");
		
		JButton btnApriLog = new JButton("Apri il log");		
		btnApriLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int returnVal = fc.showOpenDialog(frmSidGestione);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// "RIC" sends the chosen file's lines to textAreaMessaggiRIC, replacing any
					// earlier message shown there.
					leggiLog(file.toString(),"RIC");
				} 
			}
		});
		
		JLabel lblPassword = new JLabel("Inserire la password di protezione dell'ambiente di sicurezza");
		lblPassword.setFont(new Font("Tahoma", Font.BOLD, 11));
		
		passwordField = new JPasswordField();
		passwordField.setColumns(10);
		// In the horizontal group, each ARGn label precedes its path field and browse button, and
		// these labels match the ARG1 to ARG4 keys written to comunicazioni.cfg. The numeric sizes
		// are fixed pixel widths for the fields and labels.
		GroupLayout gl_fileTab = new GroupLayout(fileTab);
		gl_fileTab.setHorizontalGroup(
				gl_fileTab.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_fileTab
										.createSequentialGroup()
										.addContainerGap(-1, Short.MAX_VALUE)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addComponent(lblArg4)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				textFieldKey,
																				GroupLayout.PREFERRED_SIZE,
																				543,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				btnDirCertificati))
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addComponent(lblArg3)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				textFieldFileOut,
																				GroupLayout.PREFERRED_SIZE,
																				544,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				btnDirFileElaborati))
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addComponent(lblArg2)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				textFieldEsiti,
																				GroupLayout.PREFERRED_SIZE,
																				542,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				btnDirEsiti))
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addComponent(lblArg1)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				textFieldFileIn,
																				GroupLayout.PREFERRED_SIZE,
																				543,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				btnDirFlussiDa)))
										.addGap(93))
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblMessaggiRIC)
										.addContainerGap(706, Short.MAX_VALUE))
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblDirEsiti,
												GroupLayout.DEFAULT_SIZE, 749,
												Short.MAX_VALUE).addContainerGap())
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblDirFileElaborati,
												GroupLayout.PREFERRED_SIZE, 581,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(178, Short.MAX_VALUE))
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblDirCertificati,
												GroupLayout.PREFERRED_SIZE, 560,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(199, Short.MAX_VALUE))
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblJavaPath,
												GroupLayout.PREFERRED_SIZE, 560,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(199, Short.MAX_VALUE))
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblDirFlussiDa,
												GroupLayout.DEFAULT_SIZE, 578,
												Short.MAX_VALUE).addGap(181))
						.addGroup(
								gl_fileTab
										.createSequentialGroup()
										.addGap(269)
										.addComponent(btnApplicaModificheAl)
										.addContainerGap(385, Short.MAX_VALUE))
						.addGroup(
								gl_fileTab
										.createSequentialGroup()
										.addGap(24)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																btnApriLog)
														.addComponent(
																scrollPaneMessaggiRIC,
																GroupLayout.PREFERRED_SIZE,
																654,
																GroupLayout.PREFERRED_SIZE)
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addGap(9)
																		.addComponent(
																				textFieldJRE,
																				GroupLayout.PREFERRED_SIZE,
																				547,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				btnDirJava)))
										.addGap(81))
						.addGroup(
								gl_fileTab
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addGap(10)
																		.addComponent(
																				textFieldInstallazione,
																				GroupLayout.PREFERRED_SIZE,
																				542,
																				GroupLayout.PREFERRED_SIZE)
																		.addContainerGap())
														.addGroup(
																gl_fileTab
																		.createSequentialGroup()
																		.addComponent(lblPercorsoFileDi,
																											GroupLayout.DEFAULT_SIZE,
																											182,
																											Short.MAX_VALUE)
																		.addGap(577)))
										)
						.addGroup(
								gl_fileTab
										.createSequentialGroup()
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_fileTab.createSequentialGroup()
																.addContainerGap()
																.addComponent(lblPassword,
																		GroupLayout.PREFERRED_SIZE,
																		341,
																		GroupLayout.PREFERRED_SIZE))
														.addGroup(
																gl_fileTab
																.createSequentialGroup()
																.addGap(37)
																.addComponent(passwordField,
																		GroupLayout.PREFERRED_SIZE,
																		276,
																		GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(
												ComponentPlacement.RELATED).addComponent(btnEsegui)
										.addContainerGap(338, Short.MAX_VALUE)));
		// The vertical group stacks each caption above its baseline-aligned row, in the same ARG1
		// to ARG4 order, followed by the JRE row, apply button, password row, message area and log
		// button.
		gl_fileTab.setVerticalGroup(
				gl_fileTab.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_fileTab.createSequentialGroup()
										.addComponent(lblPercorsoFileDi)
										.addGap(4)
										.addComponent(textFieldInstallazione,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(lblDirFlussiDa)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(lblArg1)
														.addComponent(
																textFieldFileIn,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnDirFlussiDa))
										.addGap(7)
										.addComponent(lblDirEsiti)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																btnDirEsiti)
														.addComponent(
																textFieldEsiti,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																lblArg2))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(lblDirFileElaborati)
										.addGap(7)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																btnDirFileElaborati)
														.addComponent(
																textFieldFileOut,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																lblArg3))
										.addGap(7)
										.addComponent(lblDirCertificati)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																btnDirCertificati)
														.addComponent(
																textFieldKey,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																lblArg4))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(lblJavaPath)
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												gl_fileTab
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																textFieldJRE,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																btnDirJava))
										.addGap(18)
										.addComponent(btnApplicaModificheAl)
										.addGap(3)
										.addComponent(lblPassword)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_fileTab.
														createParallelGroup(
																Alignment.BASELINE)
														.addComponent(btnEsegui)
														.addComponent(passwordField,
												GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
										.addGap(11).addComponent(lblMessaggiRIC)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(scrollPaneMessaggiRIC,

										GroupLayout.PREFERRED_SIZE, 122,

										GroupLayout.PREFERRED_SIZE).addGap(18)
										.addComponent(btnApriLog).addGap(71)));
		// The message area is created here, after the layout refers to its scroll pane. It still
		// exists before any handler can run, since handlers fire only once the window is visible.
		textAreaMessaggiRIC = new JTextArea();		
		textAreaMessaggiRIC.setEditable(false);
		scrollPaneMessaggiRIC.setViewportView(textAreaMessaggiRIC);
		fileTab.setLayout(gl_fileTab);
		// The password checks run in order: the password is not empty, its length is 8 to 20
		// inclusive, and then the saved config is verified. Only when all three pass is the script
		// launched with the password as its single argument.
		btnEsegui.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				passwordRic = passwordField.getText();
				if(passwordRic.length() != 0) {
					// A 7-character entry is rejected and an 8-character entry passes. Any length
					// from 21 up is also rejected with the same message.
					if (passwordRic.length() <= 20 && passwordRic.length() >= 8) {
						// Every password is upper-cased before it is passed to the script, except
						// when it equals this one literal, which is passed unchanged.
						if(!passwordRic.equals("PASSWORD_PLACEHOLDER")) {
							passwordRic = passwordRic.toUpperCase();
						}
						// This reads the file on disk, not the text fields. Edits not yet applied
						// are ignored, and a file that lacks four filled ARG lines blocks the
						// launch until "Applica modifiche" is used.
						if (verificaParametri(fileComunicazioniCfg.getAbsolutePath())) {							
							try {
								textAreaMessaggiRIC.setText("Apertura ricevuta in corso...");
								if (isWindows) {
									// On Windows, "cmd /c start" opens the batch file in its own
									// console and returns at once. The arguments are passed as a
									// list, so a path with spaces stays whole; the empty title
									// keeps start from taking the quoted path as the title.
									Runtime.getRuntime().exec(new String[] {
											"cmd", "/c", "start", "\"\"",
													runComunicazioni
															.getAbsolutePath(),
													passwordRic});
								} else {
									// The path and the password are passed as separate arguments,
									// so the script itself must be executable. The process is not
									// waited on and writes to this program's console, so its
									// output never fills a pipe; the message below only confirms
									// that it was started.
									ProcessBuilder pb = new ProcessBuilder(runComunicazioni
											.getAbsolutePath(), passwordRic);
									pb.inheritIO();
									pb.start();
								}
								textAreaMessaggiRIC.append("\nIl log dell'elaborazione \u00e8 disponibile nella cartella "+applicationPath+File.separator+"log");
							} catch (IOException e) {
								e.printStackTrace();
								textAreaMessaggiRIC.setText("ECCEZIONE: "+e.getMessage());
							}
						} else {
							textAreaMessaggiRIC.setText("ERRORE: Applicare le modifiche al file di configurazione prima di effettuare l'esecuzione della procedura");
						}
					} else {
						textAreaMessaggiRIC.setText("ERRORE: Verificare la correttezza della password");
					}
				} else {
					textAreaMessaggiRIC.setText("ERRORE: Inserire la password");
				}
			}
		});
	}

	/**
	 * Non-comment lines starting with ARG1 to ARG4 set the matching path to the text after the
	 * first space, trimmed. For example, "ARG3   /data/out " gives "/data/out". A later line with
	 * the same key overwrites an earlier one. A key line with no space yields the whole line,
	 * because indexOf returns -1 and substring(0) keeps everything.
	 */
	private void getParametri(String pathFileConfig) {
		String RigaCheLegge = "";
		try {
			BufferedReader In = new BufferedReader(new FileReader(pathFileConfig));
			RigaCheLegge = In.readLine();
			// An empty file returns here, before the defaults below, so all four paths stay empty.
			// The same holds when the file is missing, since the exception skips to the catch.
			if (RigaCheLegge == null) {				
				In.close();
				return;
			} else {				
				// Only a file named comunicazioni.cfg is parsed. For any other name the method
				// just reads the first line and closes.
				if(pathFileConfig.endsWith(CFG_FILE_COMUNICAZIONI)) {
					while (RigaCheLegge != null) {
						if(!(RigaCheLegge.startsWith("#"))) {
							if (RigaCheLegge.startsWith("ARG1")) {
								ric_pathFileIn = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
							}
							if (RigaCheLegge.startsWith("ARG2")) {
								ric_pathEsiti = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();						
							}
							if (RigaCheLegge.startsWith("ARG3")) {
								ric_pathFileOut = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();								
							}
							if (RigaCheLegge.startsWith("ARG4")) {
								ric_pathKey = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();								
							}
						}
						RigaCheLegge = In.readLine();
					}
					// Each missing or empty key falls back to a subfolder of
					// applicationPath/SID_cartelle. For example, ARG1 becomes
					// <root>/SID_cartelle/flussi_da_elaborare.
					if(ric_pathFileIn.equals("")) {
						ric_pathFileIn=applicationPath+File.separator+"SID_cartelle"+File.separator+"flussi_da_elaborare";						
					}
					if(ric_pathEsiti.equals("")) {
						ric_pathEsiti=applicationPath+File.separator+"SID_cartelle"+File.separator+"file_esiti";						
					}
					if(ric_pathFileOut.equals("")) {
						ric_pathFileOut=applicationPath+File.separator+"SID_cartelle"+File.separator+"flussi_elaborati";						
					}
					if(ric_pathKey.equals("")) {
						ric_pathKey=applicationPath+File.separator+"SID_cartelle"+File.separator+"certificato_utente";						
					}
				} 
			}
			In.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This scans the batch script for lines starting with "set _JAVA_PATH" and takes the text
	 * after the first "=" with every double quote removed. For example, set
	 * _JAVA_PATH="C:\jre\bin" gives C:\jre\bin. The last matching line wins.
	 */
	private void getJavaFromFile(String pathFileConfig) {
		String RigaCheLegge = "";
		try {
			BufferedReader In = new BufferedReader(new FileReader(pathFileConfig));
			RigaCheLegge = In.readLine();
			if (RigaCheLegge == null) {
				In.close();
				return;
			} else {
				while (RigaCheLegge != null) {
					if (RigaCheLegge.startsWith("set _JAVA_PATH")) {
						String javaPath = RigaCheLegge.substring(RigaCheLegge.indexOf("=")+1);						
						javaPath = javaPath.replace("\"", "");
						if (pathFileConfig.endsWith(CFG_RUNCOMUNICAZIONI_WINDOWS)) {
							ric_pathJRE = javaPath;
							// A value starting with "Inserire" counts as unset. The empty string
							// then makes initialize fall back to java.home/bin.
							if(ric_pathJRE.startsWith("Inserire")) {
								ric_pathJRE="";
							}
						}						
					}					
					RigaCheLegge = In.readLine();
				}				
			}
			In.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the Windows reader, this matches "export JAVA_HOME=" anywhere in a line, keeps any
	 * quotes, and stops at the first match, so the first matching line wins.
	 */
	private void getJavaFromFileUnix(String pathFileConfig) {
		String RigaCheLegge = "";
		try {
			BufferedReader In = new BufferedReader(new FileReader(pathFileConfig));
			RigaCheLegge = In.readLine();
			if (RigaCheLegge == null) {
				In.close();
				return;
			} else {
				while (RigaCheLegge != null) {
					if (RigaCheLegge.indexOf("export JAVA_HOME=") != -1) {											
						if (pathFileConfig.endsWith(CFG_RUNCOMUNICAZIONI_UNIX)) {
							ric_pathJRE = RigaCheLegge.substring(RigaCheLegge.indexOf("=")+1);
							if(ric_pathJRE.startsWith("Inserire")) {
								ric_pathJRE="";
								In.close();
								return;
							}
							
						}
						In.close();
						return;
					}					
					RigaCheLegge = In.readLine();
				}				
			}
			In.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each recognised key takes everything after the first "=" with no trimming, so
	 * "applicazione.versione=010203" gives "010203", but a space after "=" would be kept. Matching
	 * is by prefix, and later lines overwrite earlier ones.
	 */
	private void getDatiVersione(String pathFileProperties) {
		String RigaCheLegge = "";
		try {
			BufferedReader In = new BufferedReader(new FileReader(pathFileProperties));
			RigaCheLegge = In.readLine();
			if (RigaCheLegge == null) {
				In.close();
				return;
			} else {
				while (RigaCheLegge != null) {
					if (RigaCheLegge.startsWith("applicazione.descrizione")) {						
							applicazioneTitolo = RigaCheLegge.substring(RigaCheLegge.indexOf("=")+1);
					}
					if (RigaCheLegge.startsWith("applicazione.versione")) {						
						applicazioneVersione = RigaCheLegge.substring(RigaCheLegge.indexOf("=")+1);
					}
					if (RigaCheLegge.startsWith("applicazione.data")) {						
						applicazioneData = RigaCheLegge.substring(RigaCheLegge.indexOf("=")+1);
					}		
					RigaCheLegge = In.readLine();
				}				
			}			
			In.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole file is buffered in memory before writing because the FileWriter truncates the
	 * file as soon as it is opened. Each line starting with "set _JAVA_PATH" is cut after its
	 * first "=" and given the JRE field value in double quotes. For example, set _JAVA_PATH="old"
	 * becomes set _JAVA_PATH="C:\jre\bin". All other lines are copied unchanged.
	 */
	private void aggiornaJava(String pathFileBat){
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedWriter out = null;
		try {
			//Open the file
			fstream = new FileInputStream(pathFileBat);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder fileContent = new StringBuilder();

			while ((strLine = br.readLine()) != null)   {
				if (strLine.startsWith("set _JAVA_PATH")) {
					// A matching line without "=" has indexOf return -1, so substring(0, 0) leaves
					// an empty string and only the quoted path is written on that line.
					strLine = strLine.substring(0, strLine.indexOf("=")+1);
					if (pathFileBat.endsWith(CFG_RUNCOMUNICAZIONI_WINDOWS)) {
						strLine += "\""+textFieldJRE.getText()+"\"";
					}					
				} 
				fileContent.append(strLine);
				// Every line, including the last, is ended with the platform line separator, so
				// the original line endings are replaced.
				fileContent.append(System.getProperty("line.separator"));
			}
			FileWriter fstreamWrite = new FileWriter(pathFileBat);
			out = new BufferedWriter(fstreamWrite);
			out.write(fileContent.toString());					
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// The finally block closes the input stream and flushes and closes the writer. This
			// runs on both paths, so the writer is only flushed when the rewrite was reached.
			try {
				if (fstream != null) fstream.close();
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike aggiornaJava, every line containing "JAVA_HOME=" anywhere is rewritten, not only the
	 * first. The text after its first "=" is replaced by the JRE field value without quotes. For
	 * example, "export JAVA_HOME=/old" becomes "export JAVA_HOME=/usr/lib/jvm/jre/bin".
	 */
	private void aggiornaJavaUnix(String pathFileBat){
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedWriter out = null;
		try {
			//Open the file
			fstream = new FileInputStream(pathFileBat);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder fileContent = new StringBuilder();

			while ((strLine = br.readLine()) != null)   {
				if (strLine.indexOf("JAVA_HOME=")!=-1 ) {
					strLine = strLine.substring(0, strLine.indexOf("=")+1);
					if (pathFileBat.endsWith(CFG_RUNCOMUNICAZIONI_UNIX)) {						
						strLine += textFieldJRE.getText();						
					}					
				} 
				fileContent.append(strLine);
				fileContent.append(System.getProperty("line.separator"));
			}
			FileWriter fstreamWrite = new FileWriter(pathFileBat);
			out = new BufferedWriter(fstreamWrite);
			out.write(fileContent.toString());					
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (fstream != null) fstream.close();
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The area argument selects the target: "PRE" fills textAreaMessaggiPRE, "RIC" fills
	 * textAreaMessaggiRIC, and any other value reads nothing. The target is cleared and each line
	 * is appended after a newline, so the shown text begins with an empty line.
	 */
	private void leggiLog(String file, String area) {
		DataInputStream in = null;
		FileInputStream fileLog = null;
		try {
			//Open the file
			fileLog = new FileInputStream(file);
			in = new DataInputStream(fileLog);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			if(area.equals("PRE")){
				textAreaMessaggiPRE.setText("");
				while ((strLine = br.readLine()) != null)   {
					textAreaMessaggiPRE.append("\n"+strLine);
				}
			}
			if(area.equals("RIC")){
				textAreaMessaggiRIC.setText("");
				while ((strLine = br.readLine()) != null)   {
					textAreaMessaggiRIC.append("\n"+strLine);
				}
			}				
		} catch (Exception e){
			// errori di lettura del log ignorati
		} finally {
			try {
				if (fileLog != null) fileLog.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}						 
		} 
	}
	
	/**
	 * Only lines that start with ARG1 to ARG4 are changed. The four-character key is kept and one
	 * space plus the field value is appended, so "ARG2   /old" becomes "ARG2 /new". Comment lines
	 * such as "#ARG1" do not start with the key and stay as they are. A key absent from the file
	 * is not added, so verificaParametri will still fail until the line exists.
	 */
	private void aggiornaCFGComunicazioni(){
		
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedWriter out = null;
		try {
			//Open the file
			fstream = new FileInputStream(fileComunicazioniCfg.getAbsolutePath());
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder fileContent = new StringBuilder();
			while ((strLine = br.readLine()) != null)   {
				if (strLine.startsWith("ARG1")) {
					// Because the line starts with the key, indexOf returns 0 and the prefix is
					// exactly the first four characters. A line like "ARG10 x" is therefore also
					// rewritten to "ARG1 " plus the field value.
					strLine = strLine.substring(0, strLine.indexOf("ARG1")+4);
					strLine += " "+textFieldFileIn.getText();
				}
				if (strLine.startsWith("ARG2")) {
					strLine = strLine.substring(0, strLine.indexOf("ARG2")+4);
					strLine += " "+textFieldEsiti.getText();
				}
				if (strLine.startsWith("ARG3")) {
					strLine = strLine.substring(0, strLine.indexOf("ARG3")+4);
					strLine += " "+textFieldFileOut.getText();
				}
				if (strLine.startsWith("ARG4")) {
					strLine = strLine.substring(0, strLine.indexOf("ARG4")+4);
					strLine += " "+textFieldKey.getText();
				}
				fileContent.append(strLine);
				fileContent.append(System.getProperty("line.separator"));
			}
			// As in aggiornaJava, the new content is built completely before the FileWriter
			// truncates the file.
			FileWriter fstreamWrite = new FileWriter(fileComunicazioniCfg.getAbsolutePath());
			out = new BufferedWriter(fstreamWrite);
			out.write(fileContent.toString());			
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (fstream != null) fstream.close();
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * This counts non-comment lines that start with ARG1 to ARG5 and whose trimmed length exceeds
	 * 5, meaning the key plus at least one separator and one character. "ARG1 x" counts, but "ARG1
	 * " trims to 4 and does not. For comunicazioni.cfg the count must be exactly 4, so a
	 * duplicated key or an ARG5 line changes the total. Files with other names only need to be
	 * non-empty.
	 */
	private boolean verificaParametri(String pathFileConfig) {
		int contatore = 0;
		String RigaCheLegge = "";
		try {
			BufferedReader In = new BufferedReader(new FileReader(pathFileConfig));
			RigaCheLegge = In.readLine();
			// An empty file gives false. A missing or unreadable file also ends in false through
			// the catch below.
			if (RigaCheLegge == null) {
				In.close();
				return false;				
			} else {				
				while (RigaCheLegge != null) {
					if(!(RigaCheLegge.startsWith("#"))) {
						if (RigaCheLegge.startsWith("ARG1") && RigaCheLegge.trim().length() > 5) {
							contatore++;
						}
						if (RigaCheLegge.startsWith("ARG2") && RigaCheLegge.trim().length() > 5) {
							contatore++;
						}
						if (RigaCheLegge.startsWith("ARG3") && RigaCheLegge.trim().length() > 5) {
							contatore++;
						}
						if (RigaCheLegge.startsWith("ARG4") && RigaCheLegge.trim().length() > 5) {
							contatore++;
						}
						if (RigaCheLegge.startsWith("ARG5") && RigaCheLegge.trim().length() > 5) {
							contatore++;
						}
					}
					RigaCheLegge = In.readLine();
				}
			}
			In.close();
			if (pathFileConfig.endsWith(CFG_FILE_COMUNICAZIONI)) {
				if(contatore!=4)
					return false;
			}				
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Process.exitValue throws while the process is still running, so the exception maps to true.
	 * A normal return means the process has exited, which maps to false.
	 */
	boolean isRunning(Process process) {
		try {
			process.exitValue();
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
