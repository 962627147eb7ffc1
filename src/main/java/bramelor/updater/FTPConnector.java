package bramelor.updater;

import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * gestiona la conexion ftp para obtener las actualizaciones
 */
public class FTPConnector {
	
	
	/**
	 * The constructor always replaces this value.
	 */
	private String url = "updates.example";
	
	/** Usuario para conectarse al ftp */
	private static final String user = "FTP_USER";
	/** Password para conectarse al ftp */
	private static final String pass = "FTP_PASSWORD";
	/** Cliente ftp */
	private FTPClient ftpClient;
	/** JbossFolder*/
	private File jbossFolder;
	/** Ficheros antiguos a restaurar en caso de error */
	private List<OldFile> oldFiles;
	
	/**
	 * Instancia todas las variables comunes.
	 */
	public FTPConnector(String url) {
		this.url = url;
		this.ftpClient = new FTPClient();
		// downloadFile adds an entry each time it overwrites an existing file. restoreOldFiles
		// empties the list; saveOldFiles reads it without clearing it.
		this.oldFiles = new LinkedList<OldFile>();
	}
	
	/** Devuelve la fecha del archivo mas reciente del servidor de ftp
	 * 
	 * @return Calendar con la fecha del archivo mas reciente del servidor de ftp, la fecha actual si no hay ficheros, o null si hubo un error de conexion
	 */
	public Calendar getLastModified() {
		Calendar lastModified = null;
		try {
			ftpClient.connect(this.url);
			int reply = ftpClient.getReplyCode(); 
			if(!FTPReply.isPositiveCompletion(reply)) {
				System.err.println("[CONNECTION Error] El servidor ha rechazado la conexión");
				ftpClient.disconnect();
				System.exit(1);
			}
			ftpClient.login(user, pass);
			FTPFile[] files = ftpClient.listFiles();
			// An empty path stands for the login directory. Null comes back only when no timestamp
			// was found, and the current time replaces it below.
			lastModified = findNewestFile(files, "");
		} catch (SocketException e) {
			e.printStackTrace();
			// Null means a connection error, distinct from the current-time value returned for an
			// empty server.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				System.err.println("[CONNECTION Error] Error al intentar desconectar.");
				e.printStackTrace();
			}
		}
		if(lastModified == null)
			lastModified = Calendar.getInstance();
		return lastModified;
	}
	
	/**
	 * Se conecta al servidor de actualizaciones y revisa los ficheros, si encuentra ficheros obsoletos los sobreescribe. 
	 * Devuelve true si todo fue como la seda
	 * 
	 * @param jbossFolder carpeta donde se encuentra el jboss
	 * 
	 * @return true si todo fue OK
	 */
	public boolean checkFiles(File jbossFolder) {
		boolean success = true;
		
		// writeLog, saveOldFiles and notifyUpdate build paths from jbossFolder. Before this call
		// it is null, and those paths resolve against the working directory.
		this.jbossFolder = jbossFolder;
		
		try {
			System.out.println("[FTPCONNECTOR Info] Se procede a conectar con el Servidor");
			// Connect timeout of 5000 ms. It must be set before connect() to take effect.
			ftpClient.setConnectTimeout(5000);
			ftpClient.connect(this.url);
			int reply = ftpClient.getReplyCode(); 
			if(!FTPReply.isPositiveCompletion(reply)) {
				System.err.println("[CONNECTION Error] El servidor ha rechazado la conexión");
				ftpClient.disconnect();
				return false;
			}
			System.out.println("[FTPCONNECTOR Info] Se procede a identificarse");
			boolean logged = ftpClient.login(user, pass);
			if(!logged) {
				System.out.println("No hemos podido identificarnos correctamente y salimos.");
				return false;
			}
			System.out.println("[FTPCONNECTOR Info] Nos hemos identificado de manera correcta y se procede a comprobar los ficheros del servidor.");
			// Binary type keeps jar, ear and exe bytes unchanged. ASCII mode would translate line
			// endings.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// connect() resets the data-connection mode in commons-net, so passive mode is chosen
			// only after connecting.
			ftpClient.enterLocalPassiveMode();
			// Read timeout of 180000 ms (3 minutes). commons-net applies it to the control socket
			// that is already open, so it must follow connect().
			ftpClient.setSoTimeout(180000);
			FTPFile[] files = ftpClient.listFiles();
			// Only the top-level entries dyna, replicator and server are acted on, in the order
			// the server lists them.
			for(FTPFile ftpFile : files) {
				if(ftpFile.getName() != null){
					if (ftpFile.getName().equals("dyna")) {
						System.out.println("[FTPCONNECTOR Info] Comprobamos los ficheros que se encuentran bajo la carpeta dyna");
						// Short-circuit: once success is false, the remaining folder checks are
						// never called, so an earlier failure leaves later folders unchecked. The
						// per-file loops below put the call first to avoid exactly this.
						success = success && checkDynaFiles();
					} else if (ftpFile.getName().equals("replicator")) {
						System.out.println("[FTPCONNECTOR Info] Comprobamos los ficheros que se encuentran bajo la carpeta replicator");
						success = success && checkReplicatorFiles();
					} else if (ftpFile.getName().equals("server")) {
						System.out.println("[FTPCONNECTOR Info] Comprobamos los ficheros que se encuentran bajo la carpeta server");
						success = success && checkServerFiles();
					}
				}
			}
			
			// Logout runs only on the normal path; the finally block disconnects in every case,
			// early returns included.
			ftpClient.logout();
		} catch (SocketException e) {
			writeLog("Error al intentar conectar con el servidor de actualizaciones");
			Main.setException(e);
			return false;
		} catch (IOException e) {
			Main.setException(e);
			writeLog("Error al intentar listar los ficheros del directorio " + user + " del servidor");
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				System.err.println("[CONNECTION Error] Error al intentar desconectar.");
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/** Restaura los ficheros: quita el prefijo "old-" del fichero de copia y lo devuelve a su nombre original en la misma carpeta
	 * 
	 */
	public void restoreOldFiles() {
		for(OldFile oldFile : this.oldFiles) {
			File file = oldFile.getFile();
			String fileName = file.getName();
			// Strips the 4-character "old-" prefix added by saveOldFile, e.g. "old-app.jar"
			// becomes "app.jar". It is only valid for names built that way.
			fileName = fileName.substring(4);
			File destinationFile = new File(file.getParentFile(), fileName);
			restoreOldFile(file, destinationFile);
			// The timestamp is reset after the rename because the restored file must look as old
			// as before the update.
			destinationFile.setLastModified(oldFile.getLastModified());
		}
		// The list is reset so a second call does not rename the same files again.
		this.oldFiles = new LinkedList<OldFile>();
	}
	
	/**
	 * Mueve la lista de ficheros antiguos a guardar en la carpeta de seguridad updater/temp (si estan en la lista).
	 * Si ya existe la carpeta temporal, la borra antes.
	 * Borra el fichero antiguo.
	 */
	public void saveOldFiles() {
		// If no existing file was overwritten there is nothing to keep, and any earlier temp
		// folder stays as it is.
		if(this.oldFiles.isEmpty()) return;
		
		File updaterFolder = new File(this.jbossFolder, Constants.RELATIVE_UPDATER_FOLDER);
		File tempFolder = new File(updaterFolder, "temp");
		// Copies from a previous run are discarded. File.delete removes a folder only once it is
		// empty.
		if(tempFolder.exists()) 
			deleteTempFolder(tempFolder);
		
		// mkdir creates only the last level, so the updater folder must already exist.
		boolean folderCreated = tempFolder.mkdir();
		if(!folderCreated) {
			System.err.println("[IO ERROR] No se pudo crear la carpeta " + tempFolder.getAbsolutePath());
			return;
		}
		
		for(OldFile oldFile : this.oldFiles) {
			File file = oldFile.getFile();
			String fileName = file.getName();
			// After this loop the "old-" copies exist only in temp, no longer beside the files
			// they back up.
			copyFile(file, new File(tempFolder, fileName));
			file.delete();
		}
	}
	
	/**
	 * Notifica la actualizacion en la carpeta remota tiendas, con un fichero
	 * cuyo nombre sera el de la tienda y dentro escribira la fecha de actualizacion.
	 */
	public void notifyUpdate() {
		System.out.println("[FTPCONNECTOR Info] Se procede a intentar notificar la actualización de la tienda");
		String shopName = null; 
		try {
			shopName = getShopName();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if(shopName == null) {
			System.err.println("[CONF ERROR] No se ha podido obtener el nombre de la tienda, con lo cual no se notifica la actualización");
			return;
		}
		
		String shopFileName = shopName + ".txt";
		File updaterFolder = new File(this.jbossFolder, Constants.RELATIVE_UPDATER_FOLDER);
		File shopFile = new File(updaterFolder, shopFileName);
		
		this.ftpClient.setConnectTimeout(5000);
		try {
			this.ftpClient.connect(this.url);
			int reply = this.ftpClient.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				System.err.println("El servidor ha rechazado la conexión");
				this.ftpClient.disconnect();
				return;
			}
			boolean logged = this.ftpClient.login(user, pass);
			if(!logged) {
				System.err.println("[LOGIN Error] No hemos podido identificarnos correctamente y salimos.");
				return;
			}
			this.ftpClient.enterLocalPassiveMode();
			this.ftpClient.setSoTimeout(180000);
			boolean existsRemoteFile = false;
			
			//Comprobamos si existe el fichero
			String remoteShopFolderPath = "tiendas";
			String remoteFilePath = remoteShopFolderPath + "/" + shopFileName;
			FTPFile[] files = this.ftpClient.listFiles(remoteShopFolderPath);
			FTPFile remoteShopFile = null;
			for(FTPFile ftpFile : files) {
				if(ftpFile.getName() != null && ftpFile.getName().equals(shopFileName)) {
					existsRemoteFile = true;
					remoteShopFile = ftpFile;
					break;
				}
			}
			//Si existe el fichero remoto, hay que descargarlo
			if(existsRemoteFile)
				downloadFile("tiendas/" + shopFileName, remoteShopFile, shopFile);
			
			//Ya tenemos el fichero descargado (o el local en caso de no existir el remoto). Le anadimos la fecha y lo subimos
			addCurrentUpdate(shopFile);
			boolean fileUploaded = uploadFile(remoteFilePath, shopFile);
			if(!fileUploaded)
				System.err.println("[UPDATER Error] No se ha conseguido actualizar correctamente el fichero remoto con las fechas de actualización de la tienda " + shopName);
			else 
				System.out.println("[FTPCONNECTOR Info] Se ha actualizado el fichero remoto con las fechas de actualización de la tienda " + shopName);
			//Cerramos conexion
			this.ftpClient.logout();
		} catch (SocketException e) {
			System.err.println("[CONNECTION Error] Ha ocurrido un error mientras se intentaba conectar al servidor para notificar una actualización local");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("[IO Error]Error mientras se leían los ficheros remotos de la carpeta 'tiendas'");
			e.printStackTrace();
		} finally{
			try {
				this.ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** Mete la fecha como una linea en el fichero 
	 * 
	 * @param shopFile
	 */
	private void addCurrentUpdate(File shopFile) {
		//Metemos la fecha en el fichero
		Calendar currentTime = Calendar.getInstance();
		
		// Date.toString always uses the fixed pattern "EEE MMM dd HH:mm:ss zzz yyyy".
		String date = currentTime.getTime().toString();
		
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
					shopFile, shopFile.exists()));
			bufferedWriter.write(date);
			bufferedWriter.newLine();
			bufferedWriter.close();
		} catch (IOException e) {
			System.err.println("[IO ERROR] Error al intentar escribir la fecha actual en el fichero de actualizaciones de la tienda " + shopFile.getAbsolutePath());
			e.printStackTrace();
		}
		
		
	}
	
	/** Sube el fichero al servidor en el siguiente path: remoteFilePath y luego borra el fichero de actualizaciones
	 * 
	 * @param remoteFilePath path relativo remoto del fichero
	 * @param shopFile fichero local a subir
	 * 
	 * @return true si se pudo subir correctamente el fichero
	 */
	private boolean uploadFile(String remoteFilePath, File shopFile) {
		boolean success = true;
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(shopFile))) {
			success = ftpClient.storeFile(remoteFilePath, bufferedInputStream);
		} catch (FileNotFoundException e) {
			System.err.println("[IO Error]No se ha encontrado el fichero de actualización de la tienda para subirlo al servidor.");
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			System.err.println("[IO Error]Se ha producido un error mientras se subía el fichero de actualización de la tienda.");
			e.printStackTrace();
			success = false;
		}
		// The local copy is deleted whether or not the upload worked, so each run starts from the
		// remote file.
		shopFile.delete();
		return success;
	}
	
	/** Devuelve el nombre de la tienda, leido de la configuracion 'mi_almacen' de la base de datos local
	 * 
	 * @return el nombre de la tienda, o null si no esta configurado
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	private String getShopName() throws SQLException, NamingException {
		String value = null;
		FactoryConnectionDB fcdb = new FactoryConnectionDB(
				1, true, "127.0.0.1", "mySQL");
		fcdb.setPort(3306);
		ConnectionDB connectionDB = fcdb.createConnection(true);
		Statement statement = null;
		ResultSet resultSet = null;
		String sql = "SELECT `value` FROM configuration WHERE `label`='mi_almacen';";
		try {
			statement = connectionDB.getBusinessConn().createStatement();
			resultSet = statement.executeQuery(sql);

			// Only the first row is read. No row, or a SQL NULL, leaves the result null.
			if (resultSet.next()) {
				value = resultSet.getString(1);
				if(resultSet.wasNull())
					value = null;
			}
		} finally {
			if (statement != null)
				statement.close();
			if (resultSet != null)
				resultSet.close();
			if (connectionDB != null)
				fcdb.close(connectionDB);
		}
		
		return value;
	}
	
	/** Baja los ficheros de dyna que no esten actualizados, descomprime las imagenes
	 * y, tras hacer un backup de la BD, pasa el script de actualizacion.
	 * 
	 * @return true si se pudo realizar todo con exito
	 */
	private boolean checkDynaFiles() {
		boolean success = true;
		String remoteFolderPath = "dyna";
		File deployFolder = new File(this.jbossFolder, Constants.RELATIVE_DEPLOY_FOLDER);
		File dynaFolder = new File(this.jbossFolder, Constants.RELATIVE_DYNA_FOLDER);
		File dynaBinFolder = new File(this.jbossFolder, Constants.RELATIVE_DYNA_BIN_FOLDER);
		
		if (!deployFolder.exists() || !dynaFolder.exists()
				|| !dynaBinFolder.exists()) {
			writeLog("No se ha encontrado la estructura de carpetas de dyna: DeployFolder="
					+ deployFolder.exists()
					+ ", DynaFolder="
					+ dynaFolder.exists()
					+ ", DynaBinFolder="
					+ dynaBinFolder.exists());
			// A missing dyna folder structure is logged and treated as success, because that
			// component is not installed here.
			return true;
		}

		try {
			FTPFile[] dynaFiles = this.ftpClient.listFiles(remoteFolderPath);
			System.out.println("[FTPCONNECTOR Info] Se han encontrado " + dynaFiles.length + " en " + remoteFolderPath);
			for (FTPFile ftpFile : dynaFiles) {
				String fileName = ftpFile.getName();
				if (fileName.endsWith(".jar") || fileName.endsWith(".dpkg")) {//Guardamos los jar en bin
					File file = new File(dynaBinFolder, fileName);
					// The call sits before "&& success" so every file is still compared and
					// downloaded after an earlier file has failed.
					success = compareFiles(
							ftpFile,
							file,
							remoteFolderPath + "/"
							+ fileName) && success;
				} else if(fileName.endsWith(".ear")){//Los ear van a la carpeta deploy
					File file = new File(deployFolder, fileName);
					success = compareFiles(
							ftpFile,
							file,
							remoteFolderPath + "/"
									+ fileName) && success;
				} else if (fileName.endsWith(".html") || fileName.endsWith(".vbs")) {//Los html y vbs van a la carpeta dyna
					File file = new File(dynaFolder, fileName);
					success = compareFiles(
							ftpFile,
							file,
							remoteFolderPath + "/"
									+ fileName) && success;
				} else if (fileName.equals("images.exe")) {//Fichero de las imagenes
					writeLog("Se procede a descomprimir las imágenes");
					Main.stopServices();
					Runtime runtime = Runtime.getRuntime();
					File tempImages = new File(dynaBinFolder, "images.exe");
					if(!downloadFile(remoteFolderPath + "/" + fileName, ftpFile, tempImages))
						return false;
					//Creamos el proceso
					Process process = runtime.exec("\"" + tempImages.getAbsolutePath() + "\"");
					// Blocks until the extractor exits. Its exit code is not examined.
					process.waitFor();
					writeLog("Se han descomprimido las imágenes y se procede a borrar el fichero descargado.");
					tempImages.delete();
				} else if (fileName.equals("script.sql")) {//Script para actualizar la base de datos
					File scriptFile = new File(dynaBinFolder, "script.sql");
					// backUpDataBase returns false both when the backup failed and when the script
					// was already applied. Either way the script is skipped and success is left
					// unchanged.
					boolean applyScript = backUpDataBase(ftpFile.getTimestamp());
					if(applyScript) {
						Main.stopServices();
						writeLog("Se procede a descargar el script");
						if(!downloadFile(remoteFolderPath + "/"
								+ fileName, ftpFile, scriptFile))
							return false;
						writeLog("Se procede a pasar el script descargado");
						boolean scriptExecuted = true;
						try {
							this.executeScript(scriptFile);
						} catch (SQLException e) {
							e.printStackTrace();
							scriptExecuted = false;
						} catch (NamingException e) {
							e.printStackTrace();
							scriptExecuted = false;
						}
						if(scriptExecuted)
							writeLog("Se ha pasado el script");
						else writeLog("Ha habido errores al pasar el script");
						success = success && scriptExecuted;
					}
				} else {
					writeLog("Se ha encontrado el fichero " + fileName
							+ " en la carpeta dyna del servidor que no se sabe procesar.");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			writeLog("Error de entrada/salida mientras se trabajaba con los ficheros de dyna");
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			writeLog(e.getMessage());
			return false;
		}

		return success;
	}
	
	/** Baja los ficheros de replicator que no esten actualizados
	 * 
	 * @return false si hubo un error de entrada/salida o falló una descarga
	 */
	private boolean checkReplicatorFiles() {
		File deployFolder = new File(this.jbossFolder, Constants.RELATIVE_DEPLOY_FOLDER);
		File replicatorLibFolder = new File(this.jbossFolder, Constants.RELATIVE_REPLICATOR_LIB_FOLDER);
		if(!deployFolder.exists() || !replicatorLibFolder.exists()) {
			writeLog("No se han encontrado las carpetas de Replicator necesarias para actualizarlo: " +
					"DeployFolder=" + deployFolder.getAbsolutePath() +
					" ReplicatorLibFolder=" + replicatorLibFolder.getAbsolutePath());
			// As with dyna, a missing replicator layout is not a failure.
			return true;
		}
		
		boolean success = true;
		String remoteFolderPath = "replicator";
		try {
			FTPFile[] files = this.ftpClient.listFiles(remoteFolderPath);
			System.out.println("[FTPCONNECTOR Info] Se han encontrado " + files.length + " en " + remoteFolderPath);
			for(FTPFile ftpFile : files) {
				String fileName = ftpFile.getName();
				if(fileName.endsWith(".jar") || fileName.endsWith(".dpkg")) {
					File file = new File(replicatorLibFolder, fileName);
					success = compareFiles(ftpFile, file, remoteFolderPath + "/" + fileName) && success;
				} else if(fileName.endsWith(".ear")){//Los ear van a la carpeta deploy
					File file = new File(deployFolder, fileName);
					success = compareFiles(
							ftpFile,
							file,
							remoteFolderPath + "/"
									+ fileName) && success;
				} else {
					writeLog("Se ha encontrado el fichero " + fileName + " en la carpeta replicator del servidor que no se sabe procesar.");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			writeLog("Error de entrada/salida mientras se analizaban los ficheros de replicator");
			return false;
		}
		
		return success;
	}
	

	/** Revisa los ficheros del server
	 * 
	 * @return true si todo fue bien
	 */
	private boolean checkServerFiles() {
		File serverLibFolder = new File(this.jbossFolder, Constants.RELATIVE_SERVER_LIB_FOLDER);
		File rootFolder = new File(this.jbossFolder, Constants.RELATIVE_ROOT_FOLDER);
		boolean success = true;
		if(!serverLibFolder.exists() || !rootFolder.exists()) {
			writeLog("No se han encontrado las carpetas de Replicator necesarias para actualizarlo: " +
					"RootFolder=" + rootFolder.getAbsolutePath() +
					" ServerLibFolder=" + serverLibFolder.getAbsolutePath());
			// As with dyna, a missing server layout is not a failure.
			return true;
		}
		String remoteFolderPath = "server";
		try {
			FTPFile[] files = this.ftpClient.listFiles(remoteFolderPath);
			System.out.println("[FTPCONNECTOR Info] Se han encontrado " + files.length + " en " + remoteFolderPath);
			for(FTPFile ftpFile : files) {
				String fileName = ftpFile.getName();
				if(fileName.endsWith(".html") || fileName.endsWith(".jsp")) {
					File file = new File(rootFolder, fileName);
					success = compareFiles(ftpFile, file, remoteFolderPath + "/" + fileName) && success;
				} else if (fileName.endsWith(".jar")) {
					File file = new File(serverLibFolder, fileName);
					success = compareFiles(ftpFile, file, remoteFolderPath + "/" + fileName) && success;
				} else {
					writeLog("Se ha encontrado el fichero " + fileName + " en la carpeta server del servidor que no se sabe procesar.");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			writeLog("Error de entrada/salida mientras se analizaban los ficheros de server");
			return false;
		}
		return success;
	}
	
	/** compara y actualiza el fichero externo con el interno solo si el remoto es mas nuevo o el local no existe
	 * 
	 * @param ftpFile
	 * @param file
	 * @param remotePath
	 */
	private boolean compareFiles(FTPFile ftpFile, File file, String remotePath) {
		// Compares instants. With the remote file at 10:05 and the local one at 10:00 the file is
		// downloaded; at equal times it is not.
		Calendar remoteLastModified = ftpFile.getTimestamp();
		// When the local file is missing this value is never used, because the existence check in
		// the condition comes first.
		Calendar localLastModified = Calendar.getInstance();
		boolean success = true;
		
		writeLog("Se procede a comparar el fichero remoto " + remotePath + " con el fichero local " + file.getAbsolutePath());
		if(file.exists()) {
			localLastModified.setTimeInMillis(file.lastModified());
		}
		
		// A missing local file is always downloaded, whatever the remote date.
		if(!file.exists() || remoteLastModified.after(localLastModified)) {
			writeLog("Se procede a descargar el fichero remoto " + remotePath + " para sustituir al fichero local (si existe) " + file.getAbsolutePath());
			success = downloadFile(remotePath, ftpFile, file);
		}
		
		return success;
	}
	
	/**Descarga el fichero desde el servidor, guardando antes una copia del local si existe
	 * 
	 * @param remotePath path remoto del fichero
	 * @param remoteFile fichero remoto
	 * @param localFile fichero local donde se descargara el fichero remoto
	 * @return true si el fichero se descargo correctamente
	 */
	private boolean downloadFile(String remotePath, FTPFile remoteFile, File localFile) {
		// Every download stops services first, including the shop-file download in notifyUpdate.
		Main.stopServices();
		System.out.println("[FTPCONNECTOR Info] Se va a descargar el fichero " + remotePath);
		File oldFile = null;
		long originalFileLastModified = -1;
		boolean success = true;
		// The backup has to be taken before the output stream opens, because FileOutputStream
		// truncates localFile to zero bytes on open.
		if(localFile.exists()) {
			//Backup
			oldFile = saveOldFile(localFile);
			//Capturamos fecha para restaurarla si se produjera algun error
			originalFileLastModified = localFile.lastModified();
			OldFile oldFileData = new OldFile(oldFile, originalFileLastModified);
			oldFiles.add(oldFileData);
		}
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
			success = ftpClient.retrieveFile(remotePath, bufferedOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		if(!success) {
			writeLog("Error en la descarga del fichero " + localFile.getAbsolutePath());
			// Sin copia antigua que restaurar, se borra lo descargado para que se vuelva a bajar
			if(oldFile == null)
				localFile.delete();
		}
		return success;
	}
	
	/**Copia el fichero old en el localFile (es decir, restauramos)
	 * 
	 * @param oldFile
	 * @param destinationFile
	 */
	private void restoreOldFile(File oldFile, File destinationFile) {
		// The destination is deleted first because File.renameTo does not replace an existing
		// target on every platform.
		destinationFile.delete();
		oldFile.renameTo(destinationFile);
	}
	
	/**Hace una copia antigua de localFile en la misma carpeta pero con el nombre old-localFile.nombre y devuelve dicho fichero
	 * 
	 * @param localFile
	 * @return devuelve dicho fichero
	 */
	private File saveOldFile(File localFile) {
		File fileFolder = localFile.getParentFile();
		// The "old-" prefix here is what restoreOldFiles strips with substring(4).
		File oldFile = new File(fileFolder, "old-" + localFile.getName());
		writeLog("Se procede a hacer una copia de seguridad del fichero antiguo " + localFile.getAbsolutePath() + " en " + oldFile.getAbsolutePath());
		copyFile(localFile, oldFile);
		return oldFile;
	}
	
	/**
	 * Borra la carpeta y todo su contenido
	 * 
	 * @param tempFolder
	 */
	private void deleteTempFolder(File tempFolder) {
		// Only direct children are removed.
		for(File file : tempFolder.listFiles()) {
			file.delete();
		}
		tempFolder.delete();
	}
	
	/** Copia el fichero original en el destino. Si el destino ya existe lo borra.
	 * 
	 * @param originalFile
	 * @param destinationFile
	 */
	private void copyFile(File originalFile, File destinationFile) {
		if(destinationFile.exists())
			destinationFile.delete();
		// Reads in 2048-byte chunks. The last read may be shorter, hence writing only bytesRead
		// bytes.
		int numberOfBytes = 2048;
		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(originalFile));
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
			int bytesRead = 0;
			byte[] buffer = new byte[numberOfBytes];
			while((bytesRead=inputStream.read(buffer, 0, numberOfBytes)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			writeLog("Error al intentar copiar un fichero porque no se encontró alguno de los archivos: OriginalFile="
				+ originalFile.getAbsolutePath() + ", DestinationFile=" + destinationFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			writeLog("Error al intentar copiar los ficheros por un fallo en la lectura/escritura: OriginalFile="
					+ originalFile.getAbsolutePath() + ", DestinationFile=" + destinationFile.getAbsolutePath());
		}
		
	}
	
	/** Creamos un backup de la base de datos y devolvemos true o false dependiendo si se pudo completar con exito
	 * 
	 * @param scriptTime 
	 * @return true si se pudo completar el backup con exito
	 */
	private boolean backUpDataBase(Calendar scriptTime) {
		boolean success = true;
		File programFilesFolder = this.jbossFolder.getParentFile();
		//Obtenemos archivo mysqldump.exe
		File mySQLDump = new File(programFilesFolder, "MySQL/MySQL Server 5.0/bin/mysqldump.exe");
		if(!mySQLDump.exists())
			mySQLDump = new File(programFilesFolder, "MySQL/MySQL Server 5.1/bin/mysqldump.exe");
		if(!mySQLDump.exists()) {
			writeLog("No se ha podido hacer una copia de seguridad de la base de datos porque no se ha encontrado la herramienta en: " +
					mySQLDump.getAbsolutePath());
			return false;
		}
		File backUpFile = new File(this.jbossFolder, "backup.sql");
		Calendar backUpFileLastModified = Calendar.getInstance();
		if(backUpFile.exists()) {
			backUpFileLastModified.setTimeInMillis(backUpFile.lastModified());
			// The backup's modification time marks the last script application. With a backup
			// written at 12:00 and a script stamped 09:00, the script counts as already applied
			// and is skipped.
			if(backUpFileLastModified.after(scriptTime)) {
				writeLog("No se aplica el script porque ya se hizo en su día.");
				return false;
			}
			writeLog("Se procede a borrar el backup antiguo");
			backUpFile.delete();
		}
		writeLog("Se procede a hacer una copia de seguridad de la base de datos. Se va a guardar en " + backUpFile.getAbsolutePath());
		//Run and get errors
		Runtime runtime = Runtime.getRuntime();
		//Creamos el proceso
		try {
			writeLog("Se lanza: \"" + mySQLDump.getAbsolutePath() + "\" --single-transaction -u DB_USER -p******** dyna1_dbo -r \"" + backUpFile.getAbsolutePath() + "\"");
			Process process = runtime.exec("\"" + mySQLDump.getAbsolutePath() + "\" --single-transaction -u DB_USER -pDB_PASSWORD dyna1_dbo -r \"" + backUpFile.getAbsolutePath() + "\"");
			BufferedInputStream errorStream = new BufferedInputStream(process.getErrorStream());
			int bufferSize = 2048;
			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			String string;
			writeLog("Errores devueltos por el mysqldump:");
			// Any output at all on mysqldump's stderr counts as a failed backup. Reading stderr to
			// its end also keeps this method waiting until the process closes that stream.
			while((bytesRead = errorStream.read(buffer, 0, bufferSize)) != -1) {
				string = new String(buffer, 0, bytesRead);
				writeLog(string);
				success = false;
			}
		} catch (IOException e) {
			writeLog("Error de lectura/escritura mientras se hacía una copia de seguridad de la base de datos");
			e.printStackTrace();
			success = false;
		}
		writeLog("Se ha terminado de realizar la copia de seguirdad con éxito.");
		return success;
	}
	
	/** Pasa el script desde una conexion mysql
	 * @throws NamingException 
	 * @throws SQLException 
	 * 
	 */
	private void executeScript(File scriptFile) throws SQLException, NamingException {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(
				1, true, "127.0.0.1", "mySQL");
		fcdb.setPort(3306);
		ConnectionDB connectionDB = fcdb.createConnection(true);
		Statement statement = null;
		
		List<String> scriptLines = parseFile(scriptFile);

		try {
			statement = connectionDB.getBusinessConn().createStatement();
			// Statements run one at a time. The first one that fails throws, and those before it
			// have already been executed.
			for(String statementLine : scriptLines) {
				statement.execute(statementLine);
			}
		} finally {
			if (statement != null)
				statement.close();
			if (connectionDB != null)
				fcdb.close(connectionDB);
		}
	}
	
	/** Parsea el script ignorando las lineas vacias y las que empiezan por "-" o "/", y guarda cada sentencia terminada en ";" en una lista
	 * 
	 * @param scriptFile
	 * @return devuelve las sentencias del script
	 */
	private List<String> parseFile(File scriptFile) {
		List<String> sqlStatements = new LinkedList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(scriptFile));
			String line = null;
			String sql = "";
			
			while((line = reader.readLine()) != null) {
				if( (line.length() != 0) && (line.charAt(0) != '-') && (line.charAt(0) != '/')) {
					sql += " " + line;
					if(sql.charAt(sql.length()-1) == ';') {
						sqlStatements.add(sql);
						sql = "";
					}
				}
			}
			
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("[IO ERROR] Error parseando el fichero de script.");
		} catch (IOException e) {
			System.err.println("[IO ERROR] Error parseando el fichero de script");
			e.printStackTrace();
		}
		
		return sqlStatements;
	}
	
	/**Busca recursivamente la fecha del archivo mas reciente
	 * 
	 * @param files
	 * @param pathToFile
	 * @return Calendar con la fecha del archivo mas reciente, o null si no hay ficheros
	 */
	private Calendar findNewestFile(FTPFile[] files, String pathToFile) {
		Calendar groupLastModified = null;
		for( FTPFile ftpFile : files ) {
			Calendar fileLastModified;
			// A directory is dated by its newest content, not its own timestamp. A directory whose
			// listing fails is skipped.
			if(ftpFile.isDirectory()) {
				String path;
				if(pathToFile.isEmpty()) 
					path = ftpFile.getName();
				else
					path = pathToFile + "/" + ftpFile.getName();
				FTPFile[] directoryFiles;
				try {
					directoryFiles = ftpClient.listFiles(path);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				fileLastModified = findNewestFile(directoryFiles, path);
			}else
				fileLastModified = ftpFile.getTimestamp();
		
			// Calendar.before(null) is false, so an empty subdirectory never replaces a date
			// already found.
			if(groupLastModified == null || groupLastModified.before(fileLastModified))
				groupLastModified = fileLastModified;
		}
		return groupLastModified;
	}
	
	/**
	 * Escribe el mensaje en un fichero version.log local
	 * 
	 * @param message
	 */
	private void writeLog(String message) {
		// Appends one line per message. A write failure is only printed to stderr.
		File updaterFolder = new File(this.jbossFolder, Constants.RELATIVE_UPDATER_FOLDER);
		File versionFile = new File(updaterFolder, "version.log");

		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(
					versionFile, versionFile.exists()));
			bufferedWriter.write(message);
			bufferedWriter.newLine();
			bufferedWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Trata de conectarse al ftp, devuelve true si fue posible
	 * 
	 * @return true si se pudo conectar
	 */
	public boolean tryConnection() {
		// Only opens the control connection, without login or a reply-code check. True means the
		// host accepted a socket.
		try {
			ftpClient.connect(this.url);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * Pairs a backup copy with the original file's modification time, for restoreOldFiles.
	 */
	private class OldFile {
		private File file;
		private long lastModified;
		
		public OldFile(File file, long lastModified) {
			this.file = file;
			this.lastModified = lastModified;
		}
		
		public File getFile() {
			return file;
		}
		
		public long getLastModified() {
			return lastModified;
		}
	}
}
