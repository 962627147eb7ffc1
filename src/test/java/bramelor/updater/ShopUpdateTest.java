/*
 * Drives the updater's FTPConnector and Main against an FTP server started once for the class,
 * whose user home holds the remote dyna, replicator, server and tiendas folders. Before each test
 * the database is reset, the remote folders are emptied and rebuilt, and a fresh local JBoss tree
 * is made. Each test writes files with chosen modification times, so which side is newer decides
 * what gets downloaded. The cases are the newest-date lookup, a full shop run, restoring replaced
 * files, a refused download, the upload with no shop name, and when a SQL script is applied.
 */
package bramelor.updater;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shop update against an FTP server embedded on 127.0.0.1:21 and a JBoss tree in a temporary
 * folder; the net command is the stand-in of stubs/.
 */
public class ShopUpdateTest {

	/**
	 * One hour in milliseconds; every file time in the tests is NOW minus a whole number of these.
	 */
	private static final long HOUR = 3600 * 1000L;
	/**
	 * Rounded down to a whole minute, so 125,000 ms becomes 120,000. The times written from it
	 * have no seconds part and compare exactly with the date read back from the server.
	 */
	private static final long NOW = System.currentTimeMillis() / 60000 * 60000;

	/**
	 * Lives for the whole class because the server's home must outlast each test; the per-test
	 * folder below holds only the JBoss tree.
	 */
	@ClassRule
	public static TemporaryFolder serverFolder = new TemporaryFolder();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static FtpServer server;
	/**
	 * Kept and emptied before each test rather than recreated, since the running server's user is
	 * bound to this path.
	 */
	private static File home;
	private File jboss;

	/**
	 * One listener and one user whose home is the shared folder. The write permission lets the
	 * updater upload the shop notice as well as download.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		home = serverFolder.newFolder("home");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		// the server lists refused.jar and refuses to send it
		serverFactory.getFtplets().put("refused", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// Every other download goes through unchanged; for refused.jar the ftplet answers
				// 550 itself, and SKIP keeps the server from sending the data.
				if (!request.getArgument().endsWith("refused.jar")) {
					return FtpletResult.DEFAULT;
				}
				session.write(new DefaultFtpReply(550, "No se puede leer"));
				return FtpletResult.SKIP;
			}
		});
		server = serverFactory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * reset must come first so each test starts from the seeded database. mkdirs also makes any
	 * parent folders in the Constants paths.
	 */
	@Before
	public void createTrees() throws Exception {
		reset();
		for (File file : home.listFiles()) {
			delete(file);
		}
		for (String remote : new String[] { "dyna", "replicator", "server", "tiendas" }) {
			new File(home, remote).mkdir();
		}
		jboss = folder.newFolder("jboss");
		for (String local : new String[] { Constants.RELATIVE_SERVER_LIB_FOLDER, Constants.RELATIVE_DYNA_BIN_FOLDER,
				Constants.RELATIVE_REPLICATOR_LIB_FOLDER, Constants.RELATIVE_UPDATER_FOLDER }) {
			new File(jboss, local).mkdirs();
		}
	}

	/**
	 * Depth-first, because File.delete fails on a folder that still has entries.
	 */
	private static void delete(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * The modification time is set after writing, because the write itself would update it.
	 */
	private static File write(File parent, String path, String content, long lastModified) throws Exception {
		File file = new File(parent, path);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		file.setLastModified(lastModified);
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void lastModifiedLooksInsideFolders() throws Exception {
		write(home, "dyna/a.jar", "a", NOW - 48 * HOUR);
		write(home, "server/b.jsp", "b", NOW - HOUR);
		Calendar lastModified = new FTPConnector("127.0.0.1").getLastModified();
		assertEquals(NOW - HOUR, lastModified.getTimeInMillis());
		assertFalse(new FTPConnector("127.0.0.2").tryConnection());
	}

	@Test
	public void shopRunBringsNewerFilesAndNotifiesTheUpdate() throws Exception {
		update("insert into configuration(label, value) values('mi_almacen', 'T1')");
		String[][] files = { { "dyna/app.jar", Constants.RELATIVE_DYNA_BIN_FOLDER + "/app.jar" },
				{ "dyna/app.ear", Constants.RELATIVE_DEPLOY_FOLDER + "/app.ear" },
				{ "dyna/index.html", Constants.RELATIVE_DYNA_FOLDER + "/index.html" },
				{ "replicator/rep.jar", Constants.RELATIVE_REPLICATOR_LIB_FOLDER + "/rep.jar" },
				{ "server/page.jsp", Constants.RELATIVE_ROOT_FOLDER + "/page.jsp" },
				{ "server/lib.jar", Constants.RELATIVE_SERVER_LIB_FOLDER + "/lib.jar" } };
		for (String[] file : files) {
			// The CRLF in each content would reveal any line-ending change in transit, since the
			// assertions compare the files byte for byte.
			write(home, file[0], "new\r\n" + file[0], NOW - HOUR);
		}
		File bin = new File(jboss, Constants.RELATIVE_DYNA_BIN_FOLDER);
		write(bin, "app.jar", "old app", NOW - 72 * HOUR);
		write(home, "dyna/kept.jar", "remote", NOW - 48 * HOUR);
		write(bin, "kept.jar", "local", NOW - 24 * HOUR);
		write(home, "tiendas/T1.txt", "first\n", NOW - HOUR);

		Main.main(new String[] { new File(jboss, "updater.jar").getPath(), "N", "127.0.0.1", "1", "mySQL", "3306", "127.0.0.1" });

		for (String[] file : files) {
			assertEquals("new\r\n" + file[0], read(new File(jboss, file[1])));
		}
		// Remote kept.jar, 48 hours old, loses to the local copy dated 24 hours back, so the local
		// content stays.
		assertEquals("local", read(new File(bin, "kept.jar")));
		File updater = new File(jboss, Constants.RELATIVE_UPDATER_FOLDER);
		// The replaced app.jar is expected under the updater's temp folder as old-app.jar, not
		// left beside the new one in bin.
		assertEquals("old app", read(new File(updater, "temp/old-app.jar")));
		assertFalse(new File(bin, "old-app.jar").exists());
		String log = read(new File(updater, "version.log"));
		assertTrue(log.contains("Se procede a descargar el fichero remoto dyna/app.jar"));
		assertFalse(log.contains("Se procede a descargar el fichero remoto dyna/kept.jar"));
		// The notice appends one line after "first". Splitting on an optional CR accepts either
		// line ending, and the new line should end with the current year.
		String[] lines = read(new File(home, "tiendas/T1.txt")).split("\r?\n");
		assertEquals(2, lines.length);
		assertEquals("first", lines[0]);
		assertTrue(lines[1].endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void restoreOldFilesPutsBackContentAndDate() throws Exception {
		File bin = new File(jboss, Constants.RELATIVE_DYNA_BIN_FOLDER);
		File app = write(bin, "app.jar", "old app", NOW - 72 * HOUR);
		write(home, "dyna/app.jar", "new app", NOW - HOUR);
		FTPConnector connector = new FTPConnector("127.0.0.1");
		assertTrue(connector.checkFiles(jboss));
		assertEquals("new app", read(app));
		connector.restoreOldFiles();
		assertEquals("old app", read(app));
		assertEquals(NOW - 72 * HOUR, app.lastModified());
		assertFalse(new File(bin, "old-app.jar").exists());
	}

	@Test
	public void aFailedDownloadFailsTheCheck() throws Exception {
		write(home, "server/refused.jar", "lib", NOW - HOUR);
		assertFalse(new FTPConnector("127.0.0.1").checkFiles(jboss));
		assertFalse(new File(jboss, Constants.RELATIVE_SERVER_LIB_FOLDER + "/refused.jar").exists());
	}

	@Test
	public void withoutShopNameNothingIsUploaded() throws Exception {
		FTPConnector connector = new FTPConnector("127.0.0.1");
		assertTrue(connector.checkFiles(jboss));
		connector.notifyUpdate();
		assertEquals(0, new File(home, "tiendas").list().length);
	}

	@Test
	public void scriptIsAppliedOnlyAfterABackup() throws Exception {
		// stands for the Windows mysqldump.exe, which cannot run here
		File mysqldump = new File(jboss.getParentFile(), "MySQL/MySQL Server 5.0/bin/mysqldump.exe");
		mysqldump.getParentFile().mkdirs();
		mysqldump.createNewFile();
		write(home, "dyna/script.sql", "-- alta\ninsert into configuration(label, value)\nvalues('script', 'ok');\n", NOW - HOUR);
		File backup = write(jboss, "backup.sql", "", NOW);
		assertTrue(new FTPConnector("127.0.0.1").checkFiles(jboss));
		File updater = new File(jboss, Constants.RELATIVE_UPDATER_FOLDER);
		assertTrue(read(new File(updater, "version.log")).contains("No se aplica el script porque ya se hizo"));

		backup.setLastModified(NOW - 2 * HOUR);
		assertTrue(new FTPConnector("127.0.0.1").checkFiles(jboss));
		assertEquals(0, query("select * from configuration").size());

		// what checkFiles runs once the backup is done
		Method executeScript = FTPConnector.class.getDeclaredMethod("executeScript", File.class);
		executeScript.setAccessible(true);
		executeScript.invoke(new FTPConnector("127.0.0.1"), new File(home, "dyna/script.sql"));
		assertEquals(Arrays.asList(Arrays.<Object>asList("ok")), query("select value from configuration where label='script'"));
	}
}
