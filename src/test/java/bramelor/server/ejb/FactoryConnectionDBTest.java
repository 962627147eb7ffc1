/*
 * Checks the factory's one shared connection against the reset test database. A transaction opened
 * with START TRANSACTION and never committed must vanish once removeConnections closes the
 * connection, and a gestor other than mySQL must make createConnection throw.
 */
package bramelor.server.ejb;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bramelor.server.dbmap.DBQueries;

import java.sql.SQLException;

import org.junit.Test;

public class FactoryConnectionDBTest {

	@Test
	public void uncommittedTransactionIsGoneAfterRemoveConnections() throws Exception {
		reset();
		FactoryConnectionDB fcdb = factory();
		DBQueries.execute(fcdb, "START TRANSACTION;");
		assertEquals(1, DBQueries.executeUpdate(fcdb, "insert into configuration(label, value) values('mi_almacen', 'T1')"));
		assertEquals("T1", DBQueries.executeQuery(fcdb, "select value from configuration").get(0).get(0));
		// Closing ends the open transaction without COMMIT, so the helper's own connection and the
		// connection the factory opens next both find the table empty.
		fcdb.removeConnections();
		assertEquals(0, query("select * from configuration").size());
		assertEquals(0, DBQueries.executeQuery(fcdb, "select * from configuration").size());
		// Closes the connection the factory reopened for the last query.
		fcdb.removeConnections();
	}

	@Test
	public void unknownGestorFails() throws Exception {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(1, true, "127.0.0.1", "oracle");
		fcdb.setPort(3306);
		try {
			fcdb.createConnection(true);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("oracle"));
		}
	}
}
