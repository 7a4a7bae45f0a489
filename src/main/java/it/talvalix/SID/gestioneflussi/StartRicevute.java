/*
 * Runs a batch that takes receipt files from an input folder, checks the service setup, and passes
 * each file through an ordered chain of decompression, decryption and signature verification. It
 * then moves the result to an output folder and writes a fixed-layout outcome record. main reads
 * the document code and optional password, then avvia drives the run: leggiFileConfig fills the
 * four folder paths, a timestamped log is opened, initAutentica verifies the service properties
 * file against an embedded SHA-256 digest and prepares the Autenticatore, doListaApriFromDir
 * collects conforming names into HTItem, and doGestione processes them. The steps share state
 * through instance fields, so they must run in this order. The setup errors it checks for end the
 * process with System.exit(0).
 */
package it.talvalix.SID.gestioneflussi;

import cryptotools.util;

import it.talvalix.SID.gestioneflussi.autentica.Autenticatore;
import it.talvalix.SID.gestioneflussi.decifra.GestoreDecifra;
import it.talvalix.SID.gestioneflussi.decifra.GestoreDecifraException;
import it.talvalix.SID.gestioneflussi.decompressione.GestoreDecompressione;
import it.talvalix.SID.gestioneflussi.decompressione.GestoreDecompressioneException;
import it.talvalix.SID.gestioneflussi.firma.GestoreFirma;
import it.talvalix.SID.gestioneflussi.firma.GestoreFirmaException;
import it.talvalix.SID.gestioneflussi.utility.CurrentDirectory;
import it.talvalix.SID.gestioneflussi.utility.FileEsitoBean;
import it.talvalix.SID.gestioneflussi.utility.ReadFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Holds the run's paths, counters and loaded service properties as instance state shared by all
 * steps of a single run.
 */
public class StartRicevute {
	
    /**
     * Optional second command-line argument; it stays empty when only one argument is given and is
     * handed unchanged to both Autenticatore and GestoreDecifra.
     */
    private String password = "";


    private static String FS = File.separator;
    private String pathFileLog = "";
	private String pathFileConfig = "";
	/**
	 * These paths are filled from the ARG1..ARG4 lines of the configuration file: ARG1 is the
	 * input folder, ARG2 the folder for .esi outcome records, ARG3 where processed files are
	 * moved, and ARG4 the key path used by decryption and authentication.
	 */
	private String pathFileIn = "";
	private String pathFileOut = "";
	private String pathEsiti = "";
	private String pathKey = "";
	/**
	 * Opened with autoflush in avvia; writeLog and showRiepilogoAutentica write to it, so nothing
	 * may log through them before the log file is opened.
	 */
	private PrintWriter fileLog = null;
	/**
	 * TotFilePresenti counts every entry in the input folder and TotFileElaborati only the names
	 * accepted into HTItem, while TotFileOK and TotFileNOK count outcomes; all four are printed by
	 * showRiepilogoAutentica.
	 */
	private int TotFileElaborati = 0;
    private int TotFileOK = 0;
    private int TotFileNOK = 0;
    private int TotFilePresenti = 0;
    
    /**
     * Upper-cased first argument; it selects the file servizio_<code>.properties and must equal
     * that file's servizio.cod.documento value.
     */
    private String codiceDocumento = "";
    /**
     * Holds the eight characters after the first dot of the current input name, which are copied
     * into the outcome record.
     */
    private String IDregistrazioneFile = "";
    
    private Autenticatore Aut = null;
    private GestoreDecifra gDecifra = null;
    private GestoreDecompressione gDecompressione = null;
    
    /**
     * Loaded in initAutentica and read later by doGestione for the enabled steps and for the
     * application date and version.
     */
    private Properties servicePRP = new Properties();
    /**
     * Recreated for each file in doGestione and passed to doCreaFileEsito.
     */
    FileEsitoBean fileEsitoBean;
    
	/**
	 * Keys are the full paths of input files whose names pass the pattern check, and every value
	 * is an empty string, so only the keys matter. Hashtable keys come back in no fixed order, so
	 * files are not processed alphabetically.
	 */
	private Hashtable<String, String> HTItem = new Hashtable<String, String>();
    private Hashtable<String, String> HTResult = new Hashtable<String, String>();
	
    /**
     * Requires at least one argument. The usage messages print the current field values, which are
     * both empty at that point.
     */
    public static void main( String[] args ){

      try
        {
    	  StartRicevute gestoreFile = new StartRicevute();
        if (args.length < 1)
          {
          System.out.println("Assenza di uno o più parametri nella bat di lancio della procedura:"); 
          System.out.println("dato obbligatorio    : <<"+gestoreFile.codiceDocumento+">>");
          System.out.println("dato non obbligatorio: <<"+gestoreFile.password+">>");
          System.exit(0);
          }
        
        // Upper-cased before it is used to build the properties file name and compared with
        // servizio.cod.documento.
        gestoreFile.codiceDocumento=args[0].toUpperCase(); 
        
        // Catches an empty first argument, which passes the length check above.
        if(gestoreFile.codiceDocumento.equals("")){
        	System.out.println("Assenza di uno o più parametri nella bat di lancio della procedura:"); 
            System.out.println("dato obbligatorio    : <<"+gestoreFile.codiceDocumento+">>");
            System.out.println("dato non obbligatorio: <<"+gestoreFile.password+">>");
            System.exit(0);
        }
        	
    	

        // The password is taken only when exactly two arguments are given; with three or more it
        // stays empty.
        if (args.length == 2 )
        	gestoreFile.password = args[1];
        
          
         
      gestoreFile.avvia(); 

      }
        catch (Throwable exception)
        {
        // Anything that escapes avvia, including errors, is printed here to standard output.
        System.out.println("Exception occurred in main()");
        exception.printStackTrace(System.out);
        }



    }
    	
    /**
     * Runs the whole batch in order: configuration, log file, service checks, input listing,
     * processing, and finally the closing log line with the end time. Each stage reads fields
     * filled by the earlier ones, so it can only run after they succeed.
     */
    public void avvia(){
    	
    	
    	int ex = leggiFileConfig();
		
		// -1 means a missing or empty file and -2 a read failure. Both stop the run before any log
		// file exists, so these messages go to the console only.
		if (ex==-1 || ex==-2) 
			{
			System.out.println("\n");
			System.out.println("Il file di configurazione non esiste o e' vuoto o non risulta leggibile");
			System.out.println("PROCEDURA DI ELABORAZIONE DEI FILE INTERROTTA");
			System.exit(0);
			}
		
		if (ex==-9) 
			{ 
			System.out.println("\n");
			System.out.println("Il file di configurazione non contiene tutti i parametri richiesti");
			System.out.println("PROCEDURA DI ELABORAZIONE DEI FILE INTERROTTA");
			System.exit(0);
			}
		
		// The same instant feeds the readable start stamp and the log file name, which use
		// different patterns.
		Date d1 = new Date();
	    SimpleDateFormat formatter = 
	                new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
	    String datadaPassare = formatter.format (d1);
	    
	    SimpleDateFormat formatter_log = 
               new SimpleDateFormat ("ddMMyyyy_HHmmss");
	    

	    // apro il File di Log
	    try
	    {
	      // Each run gets its own log under the log folder of CurrentDirectory.getRoot(), named
	      // with the ddMMyyyy_HHmmss stamp. The folder must already exist, because
	      // FileOutputStream does not create directories.
	      pathFileLog = CurrentDirectory.getRoot()+"log"+FS+"log_"+formatter_log.format (d1)+".log";
	      fileLog = new PrintWriter(new FileOutputStream(pathFileLog), true);
	    }
	    catch (Throwable e)
	      {
	      System.out.println("Impossibile aprire il file di Log: "+pathFileLog);
	      System.exit(0);
	      }
	    // Both tables are emptied so that doListaApriFromDir starts with no entries.
	    HTItem.clear();
	    HTResult.clear();
    
			  
		  try{
			  
			  //inizializziamo l'autenticazione
			  if(!initAutentica())
				  	System.exit(0);
			  
			 
			  //acquisiamo i file in input dalla cartella
			  try
              {
              
    	      // log
              
              writeLog("INIZIO OPERAZIONE ELABORAZIONE DEI FILE - "+datadaPassare+"\n\n");
              
              
              
            
          	// apro la lista dei file da elaborare
              

              this.doListaApriFromDir();

              }
          
              catch (Throwable e)
              {
              // A failure while listing the input folder stops the run; doListaApriFromDir itself
              // already exits on a wrong path, an empty folder or more than 400 entries.
              writeLog("Errore nel comporre la lista dei file da elaborare");
              e.printStackTrace();
              System.exit(0);

              }
			  
			  //innescare la procedura di verifica dei file
			  doGestione();
			  
			  // log
			    
			    
			    Date d2 = new Date();
			    datadaPassare = formatter.format (d2);
			    writeLog("FINE OPERAZIONE - "+datadaPassare+"\n\n");

		  }
		  catch (Throwable e)
          {
          // Reached by unchecked exceptions from initAutentica or from the property reads at the
          // start of doGestione. In that case the run ends without the FINE line.
          writeLog("Errore nella fase elaborativa");
          e.printStackTrace();
      
          }
		
    }
    
    /**
     * Reads config/comunicazioni.cfg under the root. It returns 0 when at least four non-empty ARG
     * values were counted and -9 when fewer were. It returns -1 when the file is missing, empty or
     * has no first line, and -2 when reading throws.
     */
    private int leggiFileConfig()
    {
      int esito = -9;
      String RigaCheLegge = "";	
    
    
      pathFileConfig = CurrentDirectory.getRoot()+"config"+FS+"comunicazioni.cfg";

      File f = new File(pathFileConfig);
      if (f.exists() && f.length() != 0)
      {
      BufferedReader In = null;
      try
        {
        In= new BufferedReader (new FileReader(pathFileConfig));
        RigaCheLegge = In.readLine();
        
        int ctrParam = 0;
        if (RigaCheLegge == null) return -1;
        	while (RigaCheLegge!= null)
          	{
            // Lines starting with # are comments. A key line's value is everything after its first
            // space, trimmed, so 'ARG1 /data/in' gives '/data/in'. A line without a space yields
            // the whole line, because indexOf returns -1 and substring(0) is used.
            if (!RigaCheLegge.startsWith("#"))
              {
              //*****************************************************
              //  recupera il Path in cui trovare i file da elaborare  
              //*****************************************************          
              if (RigaCheLegge.startsWith("ARG1"))
                {
                pathFileIn = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
                // Only non-empty values count toward the four required parameters. A repeated key
                // overwrites the path and adds to the counter again.
                if (!pathFileIn.equals("")) ctrParam++;
                System.out.println("ARG1: <"+pathFileIn+">");
                }
            //**************************************************
            //  recupera il Path per mettere il file di ritorno dopo
            //  l'elaborazione                                 
            //**************************************************          
            if (RigaCheLegge.startsWith("ARG2"))
              {
              pathEsiti = RigaCheLegge.substring(RigaCheLegge.indexOf(" ")+1).trim();
              if (!pathEsiti.equals("")) ctrParam++;
              System.out.println("ARG2: <"+pathEsiti+">");
              }
            
            //**************************************************
            //  recupera il Path per mettere il file di ritorno al portale
            //**************************************************          
            
            if(RigaCheLegge.startsWith("ARG3")){
            	pathFileOut = RigaCheLegge.substring(RigaCheLegge.indexOf(" ") + 1).trim();
            	if (!pathFileOut.equals("")) ctrParam++;
            	System.out.println("ARG3: <" + pathFileOut + ">");
            }
            
            if(RigaCheLegge.startsWith("ARG4")){
            	pathKey = RigaCheLegge.substring(RigaCheLegge.indexOf(" ") + 1).trim();
            	if (!pathKey.equals("")) ctrParam++;
            	System.out.println("ARG4: <" + pathKey + ">");
            }
            
              
          }
            RigaCheLegge=In.readLine();
          }
        In.close();

        System.err.println("N. parametri impostati: "+ctrParam);
        // Four or more counted values return 0; fewer fall through to the -9 return below.
        if (ctrParam>=4) 
        	return 0;


        }
        catch (Throwable e)
        {
        e.printStackTrace();
        // Any read failure returns -2, which avvia treats like a missing file.
        return -2;
        }
        System.err.println("Il file di configurazione non contiene tutti i parametri. Errore = "+esito);
        return esito;
  
      }
      else
        {
          return -1;
        }
      }
    
    /**
     * Every message goes both to the console and to the log file, so this may only be called after
     * avvia has opened fileLog.
     */
    private void writeLog ( String msg )
    {
    	System.out.println(msg);
		fileLog.println(msg);
	}
    
    /**
     * Verifies the service properties file, checks its document code, logs the application banner
     * and prepares the Autenticatore. It returns false only when checkEnvironment fails; the other
     * checks end the process themselves.
     */
    private boolean initAutentica() {
    	
    	// The file lives under prog/cfg of the root and is named after the document code, so code
    	// ABC gives servizio_ABC.properties.
    	String fileProp = CurrentDirectory.getRoot()+FS+"prog"+FS+"cfg"+FS+"servizio_"+codiceDocumento+".properties";
    	
    	
    	try{
    		// readHash takes the 64 characters at positions 1..64 of the first line, and
    		// estraiHash recomputes SHA-256 over a copy with those same positions blanked. The
    		// stored digest is therefore left out of the data it covers, and any edit elsewhere in
    		// the file changes the recomputed value and stops the run.
    		String hashOrigine = readHash(fileProp);
        	String hashRicalcolato = estraiHash(fileProp);
			
			if(!hashOrigine.equals(hashRicalcolato)){
				
				writeLog("ERRORE NELLA VERIFICA DEL FILE DI PROPERTIES DEL SERVIZIO. INSTALLARE NUOVAMENTE IL PACCHETTO");
				System.exit(0);
			}  		
 
    	} 	
    	catch(Exception Exc){
    		writeLog("ERRORE NEL CARICAMENTO FILE PROPERTIES DEL SERVIZIO <<"+fileProp+">>.");
    		writeLog("GENERATA ECCEZIONE NELLA PROCEDURA DI PREDISPOSIZIONE FLUSSI" + Exc.getMessage());
    		System.exit(0);
    	}
    	

       
		try {
			
			servicePRP.load (new FileInputStream (fileProp));
			String servizioCodiceDocumento = servicePRP.getProperty("servizio.cod.documento");
			
			// A missing servizio.cod.documento key makes getProperty return null. The
			// NullPointerException from equals is not an IOException, so it leaves this method and
			// reaches the outer catch in avvia.
			if (!servizioCodiceDocumento.equals(codiceDocumento)){
			writeLog("ERRORE NELLA VERIFICA DEL CODICE SERVIZIO DEL FILE PROPERTIES: ");
			writeLog("-- CODICE SERVIZIO DEL FILE PROPERTIES: <<"+servizioCodiceDocumento+">>.");
			writeLog("-- CODICE DOCUMENTO: <<"+codiceDocumento+">>.");
			writeLog("GENERATA ECCEZIONE NELLA PROCEDURA DI ELABORAZIONE DEI FILE");
			System.exit(0);
			

			}
			
		} catch (IOException IOExc) {
			
			writeLog("ERRORE NEL CARICAMENTO FILE PROPERTIES DEL SERVIZIO <<"+fileProp+">>.");
    		writeLog("GENERATA ECCEZIONE NELLA PROCEDURA DI ELABORAZIONE DEI FILE" + IOExc.getMessage());
    		System.exit(0);
		}
		
		
		writeLog("\n\n");
		// ReadFile.convertiVersione and convertiData format the raw values for this banner; the
		// raw values themselves go into each outcome record.
		writeLog(servicePRP.getProperty("applicazione.descrizione")+" (versione "+ReadFile.convertiVersione(servicePRP.getProperty("applicazione.versione"))+" del "+ReadFile.convertiData(servicePRP.getProperty("applicazione.data"))+") \n");
		writeLog(servicePRP.getProperty("servizio.descrizione")+" ("+servicePRP.getProperty("servizio.cod.documento")+") \n");

    	// Autenticatore receives the open log writer and the output and input folders. The key
    	// path, password and real-transmission flag are set before checkEnvironment, and a false
    	// result from it makes avvia exit.
    	Aut = new Autenticatore(fileLog, pathFileOut, pathFileIn);
    	Aut.setPathKey(pathKey);
        Aut.setPassword(password);
    	Aut.setTrasmissioneReale(true);
    	if(!Aut.checkEnvironment())  			
    		return false;
    	
    	return true;
    	
    	
    }
    
    /**
     * Builds the list of enabled steps from the properties. For each accepted file it runs the
     * steps in that list's order, moves the last output to the ARG3 folder and writes an outcome
     * record. A failure inside the per-file try is counted and recorded, and the loop moves on to
     * the next file.
     */
    private void doGestione(){
    	
    	List<String> processList = new ArrayList<String>();
    	
    	// Steps run in slot order 01, 02, 03, and only slots whose stato is exactly "1" are added.
    	// The code in each slot's codice key decides which step that slot performs.
    	if(servicePRP.getProperty("ricevute.01.stato").equals("1"))
    		processList.add(servicePRP.getProperty("ricevute.01.codice"));
    	if(servicePRP.getProperty("ricevute.02.stato").equals("1"))
    		processList.add(servicePRP.getProperty("ricevute.02.codice"));
    	if(servicePRP.getProperty("ricevute.03.stato").equals("1"))
    		processList.add(servicePRP.getProperty("ricevute.03.codice"));
    	
    	
    	String fileNameOrig = "";
    	// The keys are the full input paths stored by doListaApriFromDir.
    	Enumeration<String> key = HTItem.keys();
    	TotFileOK = 0;
    	TotFileNOK = 0;
    	
    	try{
    		
    		while (key.hasMoreElements()) {
    			
    			fileNameOrig = key.nextElement();
    			
    			String nomeFile = ReadFile.getNomeFile(fileNameOrig);
    			
    			//inizializzo il bean con i dati;
                fileEsitoBean = new FileEsitoBean();
                fileEsitoBean.setDataApplicazione(servicePRP.getProperty("applicazione.data"));
                fileEsitoBean.setVersioneApplicazione(servicePRP.getProperty("applicazione.versione"));
                fileEsitoBean.setCodiceDocumento(codiceDocumento);
                // For a name matching the 33-character pattern, positions 5 and 6 are the two
                // alphanumeric characters after the five leading letters.
                fileEsitoBean.setCodiceTrasmissione(nomeFile.substring(5, 7));
                fileEsitoBean.setTipoElaborazione("RICEV1");
                
                // Takes the eight characters after the first dot. For a conforming name these are
                // the letter and seven digits of the second segment.
                IDregistrazioneFile = nomeFile.substring(nomeFile.indexOf(".")+1, nomeFile.indexOf(".")+9);
                fileEsitoBean.setIdRegistrazioneSID(IDregistrazioneFile);
                fileEsitoBean.setNomeFileInput(nomeFile);
                
                
                
                Thread.sleep(2000);
               
                
                // Temporary outputs go to a temp folder under the working directory, not under
                // CurrentDirectory.getRoot(). The folder is emptied before and after each file.
                String dirTemp = System.getProperty("user.dir")+FS+"temp";
                
                deleteTemp(dirTemp);
                
                // The output names drop everything from '.enc' or '.p7m' onward, so for
                // NAME.p7m.enc they become NAME.p7m and NAME. If a marker is missing, that output
                // keeps the whole name; each step reads its whole input before writing its output.
                String fDecifrato = dirTemp+FS+(nomeFile.indexOf(".enc") != -1 ? nomeFile.subSequence(0, nomeFile.indexOf(".enc")) : nomeFile);
                String fDefirmato = dirTemp+FS+(nomeFile.indexOf(".p7m") != -1 ? nomeFile.subSequence(0, nomeFile.indexOf(".p7m")) : nomeFile);
                String fDecompresso = dirTemp+FS+nomeFile;
                // The outcome record is written to the ARG2 folder under the full input name with
                // .esi appended.
                String fEsitoElaborazione = pathEsiti+FS+nomeFile+".esi";
                
                writeLog("\n\nElaborazione file: "+fileNameOrig+"\n");
                
                //innesco la procedura su questo file
                
                Date d1 = new Date();
                SimpleDateFormat formatter = 
                    new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
                
                SimpleDateFormat formatter_esito = 
                    new SimpleDateFormat ("ddMMyyyyHHmmss");
                
                String datadaPassare = "";
                String datadaPassare2 = "";
                
                
                d1 = new Date();
        	    datadaPassare = formatter.format (d1);
        	    datadaPassare2 = formatter_esito.format(d1);
        	    fileEsitoBean.setInizioElaborazione(datadaPassare2);                
            	  
            	
            	try{
            		
            		
            		
            		// processIN always names the current input of the chain. It starts as the
            		// original path, and each completed step replaces it with that step's output
            		// file.
            		String  processIN = fileNameOrig;
            		
            		boolean avanti = true;
            		String progr = "";
            		
            		
                	// Each listed code is checked against DCM, DCF and VFR. An unknown code
                	// matches none of them and is passed over, while a repeated code runs its step
                	// again on the previous step's output.
                	for(int i=0; i < processList.size();i++){
                		
              
                		
                		if(processList.get(i).equals("DCM") && avanti){
        	            	
        	            	//chiama la decompressione
        	            	
        	            	d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
                    	    writeLog("-->> INIZIO DECOMPRESSIONE <<-- "+datadaPassare);
        	            	
        	            	gDecompressione = new GestoreDecompressione();
        	            	// The decompressed output is written to the temp folder under the full
        	            	// input name.
        	            	gDecompressione.decomprimi(processIN, fDecompresso);
        	            	processIN = fDecompresso;
        	            	
        	            	d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
        	            	
                    	    writeLog("     DECOMPRESSIONE ESEGUITA CORRETTAMENTE");
                    	    writeLog("-->> FINE DECOMPRESSIONE <<-- "+datadaPassare);

        	            }
        	        	
        	        	 if(processList.get(i).equals("DCF") && avanti){
                        	
                        	//chiama la decifra del file
                        	
                        	d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
                    	    writeLog("-->> INIZIO DECIFRATURA <<-- "+datadaPassare);
                        	
                        	// A new GestoreDecifra is built for each file, using the ARG4 key path
                        	// and the command-line password.
                        	gDecifra = new GestoreDecifra(pathKey, password);
            				gDecifra.decifra(processIN, fDecifrato);
            				processIN = fDecifrato;
            				
            				
            				d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
            				
            				writeLog("     DECIFRATURA ESEGUITA CORRETTAMENTE");
            				writeLog("-->> FINE DECIFRATURA <<-- "+datadaPassare);

                        }

        	        	if(processList.get(i).equals("VFR") && avanti){
                        	
                        	//chiama la verifica della firma
        	        		

                    	    d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
                    	    writeLog("-->> INIZIO VERIFICA FIRMA <<-- "+datadaPassare);
                        	
                        	GestoreFirma gFirma = new GestoreFirma();
                			gFirma.verifica(processIN, fDefirmato);
                			// The next input is fDefirmato, which is the name without the .p7m
                			// suffix.
                			processIN = fDefirmato;
                			
                			d1 = new Date();
                    	    datadaPassare = formatter.format (d1);
                			
                			writeLog("     VERIFICA FIRMA ESEGUITA CORRETTAMENTE");
                			writeLog("-->> FINE VERIFICA FIRMA <<-- "+datadaPassare);

                        }
                	}
                	
                	// Reaching this point with avanti true records outcome 000 and counts the file
                	// as successful.
                	if(avanti){
                	
                		fileEsitoBean.setEsitoElaborazione("000");
             			TotFileOK++;
                	}
                	
                	// The last step's output is moved into the ARG3 folder with .run appended.
                	// With no enabled steps, processIN is still the original input, so the input
                	// file itself is moved.
                	File daSpostare = new File(processIN);
        	        File finale = new File( pathFileOut + FS + daSpostare.getName() + ".run");
        	        // Files.move also copies across volumes. A failed move is no success: it takes back
        	        // the count and the outcome set above and ends in the generic catch below.
        	        try {
        	        	Files.move(daSpostare.toPath(), finale.toPath(), StandardCopyOption.REPLACE_EXISTING);
        	        } catch (IOException moveExc) {
        	        	TotFileOK--;
        	        	fileEsitoBean.setEsitoElaborazione(null);
        	        	throw moveExc;
        	        }
        	        System.out.println("Ricevuta disponibile nella cartella "+ finale.getPath());
                	
        	        deleteTemp(dirTemp);
        	        
        	        
                	//creo il file di esito;
                	
                	d1 = new Date();
        	        datadaPassare = formatter.format (d1);
        	        datadaPassare2 = formatter_esito.format(d1);
        	        
        	        fileEsitoBean.setFineElaborazione(datadaPassare2);
                	fileEsitoBean.setPathEsito(fEsitoElaborazione);
                	// The progressive number is the success count so far, so the third successful
                	// file gets 3; failed files never set it.
                	progr = TotFileOK+"";
                	fileEsitoBean.setProgressivoFile(progr);
                	this.doCreaFileEsito(fileEsitoBean);
            		
				} catch (GestoreFirmaException GFirmaExc) {

					// Each step exception counts as a failure and still produces an outcome
					// record, with the exception's error number as the outcome code, before the
					// temp folder is emptied.
					TotFileNOK++;
					d1 = new Date();
					datadaPassare = formatter.format(d1);
					writeLog("     GENERATA ECCEZIONE NEL PROCESSO DI VERIFICA FIRMA\n "+ GFirmaExc.getMessaggio());
					writeLog("-->> FINE VERIFICA FIRMA <<-- "+datadaPassare);

					datadaPassare2 = formatter_esito.format(d1);
		            fileEsitoBean.setFineElaborazione(datadaPassare2);
		            fileEsitoBean.setEsitoElaborazione(GFirmaExc.getErrornum()+"");
		            fileEsitoBean.setPathEsito(fEsitoElaborazione);
		            
		            this.doCreaFileEsitoNegativo(fileEsitoBean);
		            
		            deleteTemp(dirTemp);

				} catch (GestoreDecifraException GDecifraExc) {

					TotFileNOK++;
					d1 = new Date();
					datadaPassare = formatter.format(d1);
					writeLog("     GENERATA ECCEZIONE NEL PROCESSO DI DECIFRATURA\n " + GDecifraExc.getMessaggio());
					writeLog("-->> FINE DECIFRATURA <<-- "+datadaPassare);

					datadaPassare2 = formatter_esito.format(d1);
		            fileEsitoBean.setFineElaborazione(datadaPassare2);
		            fileEsitoBean.setEsitoElaborazione(GDecifraExc.getErrornum()+"");
		            fileEsitoBean.setPathEsito(fEsitoElaborazione);
		            
		            this.doCreaFileEsitoNegativo(fileEsitoBean);
		            
		            deleteTemp(dirTemp);

				} catch (GestoreDecompressioneException GDecomprExc) {

					TotFileNOK++;
					d1 = new Date();
					datadaPassare = formatter.format(d1);
					writeLog("     GENERATA ECCEZIONE NEL PROCESSO DI DECOMPRESSIONE\n "+ GDecomprExc.getMessaggio());
					writeLog("-->> FINE DECOMPRESSIONE <<-- "+datadaPassare);

					datadaPassare2 = formatter_esito.format(d1);
		            fileEsitoBean.setFineElaborazione(datadaPassare2);
		            fileEsitoBean.setEsitoElaborazione(GDecomprExc.getErrornum()+"");
		            fileEsitoBean.setPathEsito(fEsitoElaborazione);
		            
		            this.doCreaFileEsitoNegativo(fileEsitoBean);
		            
		            deleteTemp(dirTemp);

				} catch (EsitoException esitoExc) {

					// An EsitoException here comes from doCreaFileEsito on the success path. No
					// record can be written, so only the log and the counters change: the file
					// counted as successful moves to the failures. The catch clauses around it
					// write a failed record through doCreaFileEsitoNegativo, so the loop goes on.
					TotFileOK--;
					TotFileNOK++;
					d1 = new Date();
					datadaPassare = formatter.format(d1);
					writeLog("     GENERATA ECCEZIONE NELLA CREAZIONE DEL FILE DI ESITO DELLA PROCEDURA DI ELABORAZIONE DEI FILE \n "+ esitoExc.getMessaggio());
					writeLog("-->> FINE <<-- "+datadaPassare);

					deleteTemp(dirTemp);

				} catch (Exception Exc) {

					// Other exceptions are logged and written out without setting an outcome code,
					// so the record carries whatever the bean holds for that field.
					TotFileNOK++;
					d1 = new Date();
					datadaPassare = formatter.format(d1);
					writeLog("     GENERATA ECCEZIONE NEL PROCESSO DI ELABORAZIONE DEI FILE\n "+ Exc.getMessage());

					datadaPassare2 = formatter_esito.format(d1);
					fileEsitoBean.setFineElaborazione(datadaPassare2);
					fileEsitoBean.setPathEsito(fEsitoElaborazione);

					this.doCreaFileEsitoNegativo(fileEsitoBean);

					deleteTemp(dirTemp);

				}
    		
    		}
    		
    		// TotFileElaborati is the number of accepted names, whatever their outcome. The
    		// summary is written only when the loop completes.
    		TotFileElaborati = HTItem.size();
        	showRiepilogoAutentica();
    		
    	}
    	
    	catch(Exception Exc){
    			
    		// The summary is skipped, and the error goes to standard error rather than to the log
    		// file.
    		System.err.println("     GENERATA ECCEZIONE NEL PROCESSO DI ELABORAZIONE DEI FILE "+ Exc.getMessage());
    	}
    	
    	
 	
    }
    
    /**
     * Deletes each entry of the folder and returns true when the folder is then empty or absent. A
     * subfolder is removed only if it is empty, because File.delete fails on a non-empty
     * directory, and in that case the result is false.
     */
    private boolean deleteTemp( String pathTemp)
    {
	    
    	//rimuovo i file dalla cartella
	    
    	File dirTemp = new File(pathTemp);
		if(dirTemp.exists()){
			
			String[] elencoFile = dirTemp.list();
			
			for (int i = 0; i< elencoFile.length; i++) {  
				
				File fileDaCancellare = new File( pathTemp + FS + elencoFile[i]);
			 	fileDaCancellare.delete();	
			 	
			}
			
		}
    	
    	
    	File[] listOfFiles = dirTemp.listFiles(); 
    	
    	// una cartella inesistente non contiene file
    	if(listOfFiles == null || listOfFiles.length == 0)
    		return true;
    	
    	return false;
	}
    
    /**
     * The summary goes only to the log file, not to the console.
     */
    private void showRiepilogoAutentica()
    {
        String testo = "";

        testo=testo+"\n         Elenco dei file elaborati\n\n";
        testo=testo+"   Totale file trovati nella cartella : "+TotFilePresenti+"\n";
        testo = testo+"   Totale file elaborati              : "+TotFileElaborati+"\n";
        testo=testo+"   Totale file con esito positivo     : "+TotFileOK+"\n";
        testo=testo+"   Totale file con esito negativo     : "+TotFileNOK+"\n\n";
        fileLog.println(testo);
        
    }
    
    /**
     * Builds one outcome line by joining the bean's fields in a fixed order, followed by 27 spaces
     * and the terminator 'A' with CR LF. The fields are joined without separators, so the layout
     * depends on each getter returning its own fixed width. Any failure, including a missing
     * target folder, becomes an EsitoException with code 900.
     */
    public void doCreaFileEsito(FileEsitoBean esitoBean) throws EsitoException{
     
     try{   
 		// RandomAccessFile in rw mode creates the file if it is absent and writes from offset 0.
 		RandomAccessFile raf = new RandomAccessFile(esitoBean.getPathEsito(),"rw");
        String filler = "                                                                                                    ";
       
        String DTerminatore = "A\r\n";
        
        String rigaS = esitoBean.getProgressivoFile()+esitoBean.getIdRegistrazioneSID()+esitoBean.getCodiceTrasmissione()+
		                esitoBean.getCodiceDocumento()+esitoBean.getInizioElaborazione()+esitoBean.getFineElaborazione()+
		                esitoBean.getTipoElaborazione()+esitoBean.getEsitoElaborazione()+esitoBean.getNomeFileInput()+
		                esitoBean.getVersioneApplicazione()+esitoBean.getDataApplicazione()+
		                filler.substring(0,27)+DTerminatore;
            
            
	    // getBytes encodes with the platform default charset.
	    raf.write(rigaS.getBytes());
	    raf.close();
      
    }catch(Exception ex){
      throw new EsitoException(900,"");	
    }
      
  }
    
    /**
     * Writes the outcome record of a failed file. A record that cannot be written is only logged,
     * so the loop goes on with the next file.
     */
    private void doCreaFileEsitoNegativo(FileEsitoBean esitoBean){
    	try { this.doCreaFileEsito(esitoBean); }
    	catch (EsitoException esitoExc) { writeLog("     GENERATA ECCEZIONE NELLA CREAZIONE DEL FILE DI ESITO DELLA PROCEDURA DI ELABORAZIONE DEI FILE \n "+ esitoExc.getMessaggio()); }
    }
    
    /**
     * Lists the ARG1 folder and stops the run when it is not a directory, is empty or has more
     * than 400 entries. Otherwise it stores the full path of each conforming regular file in
     * HTItem.
     */
    private void doListaApriFromDir()
    {
    TotFilePresenti = 0;
   	String fileSel = "";
    String fileApri = "";    
	File dir = new File(pathFileIn);
	if ( !dir.isDirectory() )
      {
      writeLog("Il percorso "+pathFileIn+" non e' corretto." );
      System.exit(0);
      }
    String[] files = dir.list();
    if (files.length==0 )
      {
      writeLog("\n");
      writeLog("Cartella contenente i file da elaborare vuota : <"+pathFileIn+">");
      writeLog("PROCEDURA DI APERTURA FILE INTERROTTA");
      System.exit(0);
      }
    // More than 400 entries stops the whole run instead of processing only some of them; the count
    // includes subfolders and nonconforming names.
    if (files.length  > 400 )
      {
      writeLog("\n");
      writeLog("Cartella contenente "+files.length+" file da elaborare : <"+pathFileIn+">");
      writeLog("Non e' possibile elaborare piu' di 400 file");
      writeLog("PROCEDURA DI APERTURA FILE INTERROTTA");
      System.exit(0);
      }
    int h = 0;
    // The pattern fixes 33 characters: five letters, two letters or digits, a dot, one letter and
    // seven digits, '.D' and seven digits, then '.T' and six digits (5+2+1+8+9+8 = 33). Only the
    // first 33 characters are tested, so suffixes such as .p7m.enc may follow.
    String regExp = "^[A-Z]{5}[A-Z0-9]{2}\\.[A-Z]{1}[0-9]{7}\\.D[0-9]{7}\\.T[0-9]{6}$"; 

    for (int i = 0; i < files.length; i++)
    	  {
          fileSel= pathFileIn +FS+files[i];  
          h= i+1;
              System.out.println("\n\n FILE DA ELABORARE: ("+h+"):  "+fileSel);
          File f = new File(fileSel);
          // Entries that are not regular files are skipped silently, while regular files with a
          // short or nonconforming name are only logged.
          if (f.isFile()) 	
            if (f.getName().length() >= 33 && f.getName().substring(0,33).matches(regExp)) 
            	{
                HTItem.put(fileSel, fileApri);
            	}
            else
            	{
              writeLog("NOMENCLATURA NON STANDARD PER IL FILE: "+f.getName());
            	}
          try
          	{
	        Thread.sleep( 10 );
          	}
          catch ( InterruptedException e ) {}
    	  }
    // h ends equal to files.length, so TotFilePresenti counts every entry, including subfolders
    // and rejected names.
    TotFilePresenti = h;
    }
    
    
    /**
     * Returns characters 1 to 64 of the first line, where the stored hex SHA-256 digest of 64
     * characters is expected. Any failure, such as a missing file or a first line shorter than 65
     * characters, gives an empty string.
     */
    public String readHash(String nomeDelFile){
        String line = "";
        String hashCode = "";
        int startHash = 0;
        int endHash = 0;
        BufferedReader In=null;
        try {
            In = new BufferedReader(new FileReader(nomeDelFile));
            line = In.readLine();
            startHash =1;
          	endHash = 65;
          	hashCode = line.substring(startHash, endHash);
            In.close();
        } 
        catch (Throwable e) {
          e.printStackTrace();
          try {
            // In is null when the file could not be opened, so this close throws and the inner
            // catch swallows it.
            In.close();
          } catch (Throwable e1) {}
          hashCode = "";
        }
        return hashCode;
      }

      /**
       * Recomputes the digest of the properties file with its stored digest blanked out, giving a
       * value that can be compared with the result of readHash.
       */
      public  String estraiHash(String nomeDelFile){
        RandomAccessFile RAF = null;  
        String hashCode = "";
        int startHash = 1;
        int endHash = 65;
        // Works on a copy under prog/temp, so the properties file itself is not modified; the copy
        // is deleted afterwards.
        String tempFile = CurrentDirectory.getRoot()+FS+"prog"+FS+"temp"+FS+"hashfile";
        String SPACES = "                                                                "; 
       
        copyInto(nomeDelFile, tempFile);
        try {
          RAF = new RandomAccessFile(tempFile, "rw");
          RAF.seek(startHash);
          // Writes 64 spaces over byte offsets 1 to 64, exactly the span readHash reads from the
          // first line, before hashing.
          RAF.writeBytes(SPACES.substring(0, endHash-startHash));
          hashCode = calcolaHash(tempFile);
          RAF.close();
        }
        catch (Throwable e) {
        	e.printStackTrace();
        	try{RAF.close();}catch(Throwable ex){ex.printStackTrace();}
        }
        File f = new File(tempFile);
        f.delete();
        return hashCode;
      }
      
      /**
       * Copies in chunks of up to 65335 bytes until the byte count taken from File.length is
       * reached; a 100000-byte file is read as 65335 and then 34665 bytes. It returns 0 on success
       * and -1 on an I/O error.
       */
      private int copyInto(String fileOrigine, String fileDestinazione){
    	    byte[] buffer = new byte[65335];
    	    File in = new File(fileOrigine);
    	    File out = new File(fileDestinazione);
    	    int size = (int)in.length();
    	    FileInputStream fin = null;
    	    FileOutputStream fout = null;
    	    int bytes_letti = 0;
    	    // Apri i file per il trasferimento
    	    try
    	      {
    	      fin = new FileInputStream(in);
    	      fout = new FileOutputStream(out);
    	      bytes_letti = 0;                    // Tieni traccia di quanto abbiamo letto
    	      }
    	     catch( IOException e) {
    	    	 try{if(fin != null) fin.close();}catch(IOException e1){}
    	    	 return -1;}

    	    // Ora leggi un buffer alla volta e poi scrivi il buffer
    	    while (bytes_letti < size)
	      	  { // Un ciclo finisce quando leggiamo l'intero file
		      try
		      	{
		        int bytes_letti_ora = fin.read(buffer, 0, buffer.length); // Leggi
		        bytes_letti += bytes_letti_ora;

		        // Scrivi il buffer per quanto e' stato letto, non dimenticare il conteggio
		        if(bytes_letti <= size)
		          {
			      fout.write(buffer, 0, bytes_letti_ora); // Scrivi
		          }
		      	}
		      catch(IOException e) {
		    	  try{fin.close(); fout.close();}catch(IOException e1){}
		    	  return -1;}
	          }
    	 
    	    try{fin.close(); fout.close();}
    	    catch(IOException e) {return -1;}

    	    return 0;
    	    
    	  }
      
     /**
      * Returns the SHA-256 digest of the whole file as a hex string, computed with
      * cryptotools.util.
      */
     public static String calcolaHash(String file) throws Exception{
        byte[] digest = util.streamDigest(file, "SHA-256");
		        
        return util.getHexString(digest);
      } 
    
    

}
