/*
 * Runs either a store job or a central job, chosen by whether args[1] is S. A store first brings
 * its JBoss files up to date over FTP. It waits for a connection with a growing delay, calls
 * checkFiles until it passes while restoring the old files after each failure, and then restarts
 * the services. stopServices and setException set the static state this flow reads. Both roles
 * then build a FactoryConnectionDB from args[2] to args[5] and call startDumpAndClean: a store
 * once, central every night without end.
 */
package bramelor.updater;

import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.updater.clean.CleanData;
import bramelor.updater.dump.DumpData;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Calendar;

import javax.naming.NamingException;

public class Main {

	private static boolean servicesStopped;
	private static Exception exception;
	
	public static void main(String[] args) {
		// args[1] is read before any check, so at least two arguments are needed. The database
		// step reads args[2] to args[5], and a store also reads args[6] for the FTP connector.
		boolean soyCentral = args[1].equals("S");
		if(!soyCentral){
			try {
				servicesStopped = false;
				exception = null;
				System.out.println("[MAIN Info] Se ha lanzado la aplicación de actualización.");
				String path = args[0];
				// Se borran los ficheros de log
				deleteLogs();
				System.out.println("[MAIN Info] Se procede a comprobar la ruta dada para JBoss");
				// args[0] names an entry inside the JBoss folder: for jboss/updater.jar the folder
				// is the absolute form of jboss.
				File jbossFolder = new File(path).getAbsoluteFile().getParentFile();
				// Se coge la ruta canónica porque así se evitan puntos relativos
				try {
					jbossFolder = new File(jbossFolder.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// System.exit skips the finally block below, so the services are restarted here
				// first. If the canonical path could not be read, the absolute parent is checked
				// instead.
				if (jbossFolder == null || !jbossFolder.exists()) {
					System.err.println("La ruta de JBoss dada no existe.");
					// Se reinician los servicios
					restoreServices();
					System.exit(0);
				}
				System.out.println("[MAIN Info] Se van a comprobar los ficheros del JBoss ubicado en: " + jbossFolder.getAbsolutePath());
				File updaterFolder = new File(jbossFolder, Constants.RELATIVE_UPDATER_FOLDER);
				File versionFile = new File(updaterFolder, "version.log");
				// version.log is recreated empty on every run, and a failure to create it is only
				// printed.
				versionFile.delete();
				try {
					versionFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("[MAIN Info] Se ha creado el fichero de versiones y se procede a comprobar la conexión a Internet.");
				FTPConnector ftpConnector = new FTPConnector(args[6]);
				int tryCount = 0;
				// The delays after failed attempts run 5, 15 and 30 seconds, then 60 seconds each,
				// as set by calculateWaitTime; the loop has no limit on attempts.
				long currentWaitTime = 5 * 1000;
				boolean connectionAvailable = false;
				while (!connectionAvailable) {
					connectionAvailable = ftpConnector.tryConnection();
					if (!connectionAvailable) {
						tryCount++;
						System.out.println("[MAIN Info] Intento número " + tryCount + " de conexión a Internet fallido. Se procede a esperar 30 segundos para reintentarlo.");
						try {
							Thread.sleep(currentWaitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentWaitTime = calculateWaitTime(currentWaitTime);
					}
				}
				System.out.println("[MAIN Info] Se procede a comprobar los ficheros para ver si hay actualizaciones.");
				boolean result = ftpConnector.checkFiles(jbossFolder);
				// The whole check is retried until it passes, with no limit, and the old files are
				// restored before each new attempt.
				while(!result) {
					System.err.println("[UPDATER Error] Se han encontrado errores, se restauran los ficheros antiguos.");
					ftpConnector.restoreOldFiles();
					// Main.exception is set from elsewhere through setException; it is cleared here so
					// the same connection error is not reported on the next pass.
					if (exception != null && exception instanceof SocketException) {
						System.err.println("[CONNECTION Error] El error se ha producido por un error en la conexión");
						exception = null;
					}
					result = ftpConnector.checkFiles(jbossFolder);
				}
				System.out.println("[MAIN Info] No ha habido errores, se guarda una copia de los ficheros antiguos por seguridad.");
				ftpConnector.saveOldFiles();
				// notifyUpdate runs only if stopServices set servicesStopped during this run.
				if (servicesStopped) {
					ftpConnector.notifyUpdate();
				}				
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This runs on success and on any exception, so a store restarts JBoss1 and
				// Replicator before the database step below.
				restoreServices();
			}
		}
		try{
			
			String databaseIP = args[2];
			int business = Integer.parseInt(args[3]);
			String gestor = args[4];
			int port = Integer.parseInt(args[5]);
			
			FactoryConnectionDB fcdb = start(business, gestor, databaseIP, port);
			if(soyCentral){
				
				while(true){				
					
					try{
						
						Calendar cal = Calendar.getInstance();
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						
						
						System.out.println("hora actual: " + hour);
						
						// The wait lands in the 2 o'clock hour of the next day. At 22:40 it waits
						// 4 hours and wakes at 2:40; at 1:15 it waits 25 hours and wakes at 2:15.
						// The current minute carries over.
						int numHours = 26 - hour;
						System.out.println("espero "+ numHours + " horas");
						
						// The wait is at most 26 hours, or 93,600,000 ms, which fits the int
						// product before it widens to long.
						long millis = 1000 * 60 * 60 * numHours;
						
						Thread.sleep(millis);
						
						
						startDumpAndClean(soyCentral, fcdb);
						
					}
					catch(Exception e){
						// A failed night is reported and the next one runs all the same.
						e.printStackTrace();
					}
					finally{
						// Connections are released after each daily cycle, which rolls back a
						// failed one; the factory itself is reused by the next one.
						fcdb.removeConnections();
					}
				}
			}
			else{
				try{
					// A store runs one cycle and ends, and its connections are released even if
					// the cycle throws.
					startDumpAndClean(soyCentral, fcdb);
				}
				finally{
					fcdb.removeConnections();
				}
				
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}

	private static void startDumpAndClean(boolean soyCentral, FactoryConnectionDB fcdb) throws SQLException, NamingException
	{
		String classes = null;
		String classesChildren = null;
		
		// A store adds TRASPASO_ALMACENES and REGULARIZACIÓN to classes and two more child classes
		// to classesChildren. These lists reach DataEngine as they are and become its idtos and
		// idtosChildren.
		if(soyCentral){
			classes = "'TICKET_VENTA','TICKET_ABONO'";
			classesChildren = "'LÍNEA_ARTÍCULOS'";
		}
		else{
			classes = "'TICKET_VENTA','TICKET_ABONO','TRASPASO_ALMACENES','REGULARIZACIÓN'";
			classesChildren = "'LÍNEA_ARTÍCULOS','LÍNEA_REGULARIZACIÓN','LÍNEA'";
		}
	
		// A new DataEngine is built for each cycle, so every run reads the ids from the database
		// again.
		DataEngine dataEngine = new DataEngine(fcdb, classes, classesChildren);
		
		if(soyCentral){
			System.out.println("[MAIN Info] Se ha lanzado la aplicación de volcado.");
			DumpData dump = new DumpData(fcdb, dataEngine);
			dump.startDump();
		}
		
		boolean cleanBool = false;
		if(soyCentral){
			cleanBool = true;
		}
		else{
			// A store only cleans on Thursday.
			int diaSemana = Calendar.THURSDAY;
			Calendar calendar = Calendar.getInstance();
			int dia = calendar.get(Calendar.DAY_OF_WEEK);
			System.out.println("dia " + dia + ", diaSemana " + diaSemana);
			// DAY_OF_WEEK runs from SUNDAY as 1 to SATURDAY as 7, so THURSDAY is 5.
			if(dia == diaSemana){
				cleanBool = true;
			}
			else{
				System.out.println("En tienda la limpieza de datos se hace el " + getDay(diaSemana) + ". Hoy es " + getDay(dia));
			}
		}
		
		if(cleanBool){	
			System.out.println("[MAIN Info] Se ha lanzado la aplicación de limpieza.");
			CleanData clean = new CleanData(fcdb, dataEngine);
			clean.startClean();
		}
	}
	
	/**
	 * Takes Calendar.DAY_OF_WEEK values; any other value gives null.
	 */
	private static String getDay(int dia)
	{
		String diaStr = null;
		if(dia == Calendar.SUNDAY){
			diaStr = "domingo";
		}
		else if(dia == Calendar.MONDAY){
			diaStr = "lunes";
		}
		else if(dia == Calendar.TUESDAY){
			diaStr = "martes";
		}
		else if(dia == Calendar.WEDNESDAY){
			diaStr = "miércoles";
		}
		else if(dia == Calendar.THURSDAY){
			diaStr = "jueves";
		}
		else if (dia == Calendar.FRIDAY){
			diaStr = "viernes";
		}
		else if(dia == Calendar.SATURDAY){
			diaStr = "sabado";
		}
		
		return diaStr;
	}
	
	private static FactoryConnectionDB start(int business, String gestor, String databaseIP, Integer port){
		FactoryConnectionDB fcdb = new FactoryConnectionDB(business, true, databaseIP, gestor);
		fcdb.setPort(port);
		return fcdb;
	}

	/**
	 * The names are relative, so the logs are looked up in the working directory; a missing file
	 * is skipped.
	 */
	private static void deleteLogs() {
		File actualizacionFile = new File("actualizacion.log");
		File serverFile = new File("server.log");
		File dynaFile = new File("dyna.log");
		File replicatorFile = new File("replicator.log");
		if (actualizacionFile.exists()) {
			actualizacionFile.delete();
		}
		if (serverFile.exists()) {
			serverFile.delete();
		}
		if (dynaFile.exists()) {
			dynaFile.delete();
		}
		if (replicatorFile.exists()) {
			replicatorFile.delete();
		}
	}
	
	/**
	 * Runs the Windows net start command for JBoss1 and then for Replicator, waiting for each to
	 * end. Exit codes are not checked, and an IOException on the first command skips the second.
	 */
	private static void restoreServices() {
		Process process;
		Runtime runtime = Runtime.getRuntime();
		try {
			System.out.println("[MAIN Info] Se procede a reiniciar JBoss1");
			process = runtime.exec("net start JBoss1");
			process.waitFor();
			System.out.println("[MAIN Info] Se procede a reiniciar Replicator");
			process = runtime.exec("net start Replicator");
			process.waitFor();
			System.out.println("[MAIN Info] Servicios reiniciados");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if the services are already stopped. servicesStopped is only set when both "net
	 * stop" commands ran without an exception, whatever their exit codes were.
	 */
	public static void stopServices() {
		if(servicesStopped) {
			return;
		}
		Process process;
		try {
			Runtime runtime = Runtime.getRuntime();
			System.out.println("[MAIN Info] Se procede a parar JBoss1");
			process = runtime.exec("net stop JBoss1");
			process.waitFor();
			System.out.println("[MAIN Info] Se procede a parar Replicator");
			process = runtime.exec("net stop Replicator");
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		servicesStopped = true;
	}
	
	/**
	 * main acts only on a SocketException, which it reports and clears after a failed check.
	 */
	public static void setException(Exception e) {
		Main.exception = e;
	}
	
	private static long calculateWaitTime(long currentWaitTime) {
		long result;
		// The cast to int is exact for these millisecond values. Each known delay maps to the next
		// one: 5,000 to 15,000, 15,000 to 30,000 and 30,000 to 60,000.
		switch((int) currentWaitTime) {
			case 5 * 1000:
				result = 15 * 1000;
				break;
			case 15 * 1000:
				result = 30 * 1000;
				break;
			case 30 * 1000:
				result = 60 * 1000;
				break;
			default: // A partir de ahí se reintenta cada minuto
				result = 60 * 1000;
		}
		return result;
	}
}
