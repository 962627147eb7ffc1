/*
 * Builds a DataEngine on the freshly reset database and checks the id strings it returns. Each
 * expected id is the name's 1-based place in TestDatabase.CLASSES or PROPERTIES.
 */
package bramelor.updater;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;

import bramelor.server.ejb.FactoryConnectionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataEngineTest {

	private FactoryConnectionDB fcdb;

	@Before
	public void seed() throws Exception {
		reset();
		fcdb = factory();
	}

	@After
	public void close() throws Exception {
		fcdb.removeConnections();
	}

	@Test
	public void ticketVentaInClassesStillSetsItsId() throws Exception {
		// TICKET_VENTA is 5 and TICKET_ABONO 6 in CLASSES, giving "5,6". The ticket id is still
		// expected when that class arrives through the list.
		DataEngine dataEngine = new DataEngine(fcdb, "'TICKET_VENTA','TICKET_ABONO'", "'L\u00cdNEA'");
		assertEquals("5,6", dataEngine.getIdtos());
		assertEquals("5", dataEngine.getIdtoTicketVenta());
		assertEquals("11", dataEngine.getIdtosChildren());
	}

	@Test
	public void nameInBothListsGoesOnlyToIdtos() throws Exception {
		// The line class 11 is named in both arguments. It is expected once in idtos as "6,11",
		// and the children list comes back empty.
		DataEngine dataEngine = new DataEngine(fcdb, "'TICKET_ABONO','L\u00cdNEA'", "'L\u00cdNEA'");
		assertEquals("6,11", dataEngine.getIdtos());
		assertEquals("", dataEngine.getIdtosChildren());
	}

	@Test
	public void nullListsAreLeftOut() throws Exception {
		// With both lists null, the two joined lists come back as empty strings. The single ids
		// are still filled in: STOCK is 1, the two textile classes 3 and 4, and leido is property
		// 6.
		DataEngine dataEngine = new DataEngine(fcdb, null, null);
		assertEquals("", dataEngine.getIdtos());
		assertEquals("", dataEngine.getIdtosChildren());
		assertEquals("1", dataEngine.getIdtoStock());
		assertEquals("3,4", dataEngine.getIdtosGenero());
		assertEquals("5", dataEngine.getIdtoTicketVenta());
		assertEquals("6", dataEngine.getIdPropLeido());
	}
}
