package bramelor.server.ejb;

import java.sql.Connection;

/**
 * Holds the JDBC connection that a FactoryConnectionDB hands out.
 */
public class ConnectionDB {

	/**
	 * Set only in the constructor, and no setter replaces it.
	 */
	private Connection businessConn;

	public ConnectionDB(Connection businessConn) {
		this.businessConn = businessConn;
	}

	public Connection getBusinessConn() {
		return businessConn;
	}
}
