package bramelor.server.ejb;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Opens the connection to the database dyna<business>_dbo and keeps it open: every caller gets the
 * same one until removeConnections, so plain "START TRANSACTION;" and "COMMIT;" statements span
 * the calls made between them.
 */
public class FactoryConnectionDB {

	private static final String GESTOR_MYSQL = "mySQL";
	private static final String USER = "DB_USER";
	private static final String PASSWORD = "DB_PASSWORD";

	private int business;
	private String databaseIP;
	private String gestor;
	private int port;
	/**
	 * Every caller shares this connection. It is null until the first createConnection and again
	 * after removeConnections.
	 */
	private ConnectionDB connectionDB;

	/**
	 * The boolean argument is not read.
	 */
	public FactoryConnectionDB(int business, boolean flag, String databaseIP, String gestor) {
		this.business = business;
		this.databaseIP = databaseIP;
		this.gestor = gestor;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Opens the connection the first time and hands out the same one afterwards. The boolean
	 * argument is not read.
	 */
	public ConnectionDB createConnection(boolean flag) throws SQLException, NamingException {
		// A connection found closed is replaced by a new one, and any transaction open on the old
		// one does not carry over.
		if (connectionDB == null || connectionDB.getBusinessConn().isClosed()) {
			// Only "mySQL" is accepted. Any other gestor, null included, fails before any
			// connection is attempted.
			if (!GESTOR_MYSQL.equals(gestor)) {
				throw new SQLException("Gestor de base de datos no soportado: " + gestor);
			}
			String url = "jdbc:mysql://" + databaseIP + ":" + port + "/dyna" + business + "_dbo";
			connectionDB = new ConnectionDB(DriverManager.getConnection(url, USER, PASSWORD));
		}
		return connectionDB;
	}

	/**
	 * Hands the connection back; it stays open for the next caller.
	 */
	public void close(ConnectionDB connectionDB) throws SQLException {
	}

	/**
	 * Closes the open connection, if any.
	 */
	public void removeConnections() throws SQLException {
		if (connectionDB != null) {
			ConnectionDB open = connectionDB;
			// The field is cleared before closing, so even if close throws, the next
			// createConnection opens a fresh connection.
			connectionDB = null;
			open.getBusinessConn().close();
		}
	}
}
