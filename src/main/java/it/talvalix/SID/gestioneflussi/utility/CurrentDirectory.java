package it.talvalix.SID.gestioneflussi.utility;

import java.io.File;

/**
 * La radice dell'installazione e' la cartella sopra quella di lavoro (prog).
 */
public class CurrentDirectory {

	/**
	 * Restituisce la cartella padre di user.dir terminata dal separatore, per esempio
	 * /opt/sid/prog da' /opt/sid/.
	 */
	public static String getRoot() {
		return new File(System.getProperty("user.dir")).getAbsoluteFile().getParent() + File.separator;
	}
}
