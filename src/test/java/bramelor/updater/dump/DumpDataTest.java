/*
 * Seeds a product with family, supplier price and registration date, plus its stock and two
 * document lines. It then runs the dump's main through runMain and checks the genero, stock,
 * ticket and ticket_linea tables it fills. Repeated runs must add only tickets not yet copied. A
 * run that fails on an overlong rdn must leave the tables as the previous run left them.
 */
package bramelor.updater.dump;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DumpDataTest {

	@Before
	public void seed() throws Exception {
		reset();
		int albaran = id(CLASSES, "ALBAR\u00c1N_CLIENTE");
		// product with family, supplier price and registration date
		attribute("ART\u00cdCULO_TEXTIL", 100, "rdn", null, "CAMISA", null, null);
		attribute("ART\u00cdCULO_TEXTIL", 100, "familia", 500, "CAMISAS", null, null);
		attribute("ART\u00cdCULO_TEXTIL", 100, "pvp_iva_incluido", null, null, null, 20.0);
		// val_num points at PRECIO_PROVEEDOR object 101, whose precio of 2.5 is the expected
		// precio_compra.
		attribute("ART\u00cdCULO_TEXTIL", 100, "precios_compra", 101, null, null, null);
		attribute("ART\u00cdCULO_TEXTIL", 100, "fecha_alta", null, null, null, 1000000000.0);
		attribute("PRECIO_PROVEEDOR", 101, "precio", null, null, null, 2.5);
		// stock of the product in a warehouse
		attribute("STOCK", 200, "rdn", null, "ST1", null, null);
		attribute("STOCK", 200, "cantidad", null, null, null, 7.0);
		attribute("STOCK", 200, "producto", 100, "CAMISA", null, null);
		attribute("STOCK", 200, "almac\u00e9n_stock", 600, "TIENDA", null, null);
		// goods entry line and delivery note line
		attribute("L\u00cdNEA", 300, "cantidad", null, null, null, 40.0);
		// The goods-entry line has quantity 40; at the supplier price of 2.5 this gives the
		// expected importe_compras of 100.0.
		attribute("L\u00cdNEA", 300, "documento", 301, null, id(CLASSES, "ENTRADA_MERCANCIA"), null);
		attribute("L\u00cdNEA", 300, "producto", 100, "CAMISA", null, null);
		// The delivery-note line with importe 30 gives the expected ingreso_albaranes of 30.0.
		attribute("L\u00cdNEA_ART\u00cdCULOS", 310, "importe", null, null, null, 30.0);
		attribute("L\u00cdNEA_ART\u00cdCULOS", 310, "documento", 311, null, albaran, null);
		attribute("L\u00cdNEA_ART\u00cdCULOS", 310, "producto", 100, "CAMISA", null, null);
	}

	/**
	 * One ticket with a single line of 15 for the given product, linked both ways. The ticket's
	 * línea row points at the line, and the line's documento row points back at the ticket.
	 */
	private void ticket(int ido, int line, int product) throws Exception {
		int lineas = id(CLASSES, "L\u00cdNEA_ART\u00cdCULOS");
		attribute("TICKET_VENTA", ido, "rdn", null, "T" + ido, null, null);
		attribute("TICKET_VENTA", ido, "fecha", null, null, null, 1700000000.0);
		attribute("TICKET_VENTA", ido, "importe", null, null, null, 15.0);
		attribute("TICKET_VENTA", ido, "l\u00ednea", line, null, lineas, null);
		attribute("L\u00cdNEA_ART\u00cdCULOS", line, "importe", null, null, null, 15.0);
		attribute("L\u00cdNEA_ART\u00cdCULOS", line, "producto", product, "CAMISA", null, null);
		attribute("L\u00cdNEA_ART\u00cdCULOS", line, "documento", ido, null, id(CLASSES, "TICKET_VENTA"), null);
	}

	@Test
	public void dumpFillsTablesAndAddsOnlyNewTickets() throws Exception {
		// a product sold only through tickets
		attribute("PACK_TEXTIL", 110, "rdn", null, "PACK", null, null);
		// the first run, with ticket still empty
		ticket(1001, 1101, 100);
		// After this run only ticket 1001 is expected in ticket.
		runMain(Main.class);
		assertEquals(1, query("select * from ticket").size());
		// a later ticket with suffix 001, and the first one with suffix 002
		ticket(2001, 2101, 100);
		ticket(2002, 2102, 110);
		runMain(Main.class);

		// Product 100 sells on tickets 1001 and 2001, so its ingreso_tickets is 15 + 15 = 30. The
		// pack has no price, family or purchases: null for the missing text and price, 0.0 for the
		// sums, and 15 from ticket 2002.
		assertEquals(Arrays.asList(Arrays.<Object>asList(100L, "CAMISA", 20.0, "CAMISAS", 2.5, 100.0, 30.0, 30.0),
				Arrays.<Object>asList(110L, "PACK", null, null, 0.0, 0.0, 0.0, 15.0)),
				query("select IDO, rdn, pvp_iva_incluido, familia, precio_compra, importe_compras, ingreso_albaranes, ingreso_tickets from genero"));
		assertEquals(Arrays.asList(Arrays.<Object>asList(200L, 7.0, 100L, "TIENDA")),
				query("select IDO, cantidad, producto_IDO, almacen from stock"));
		assertEquals(Arrays.asList(Arrays.<Object>asList(1001L, 15.0), Arrays.<Object>asList(2001L, 15.0), Arrays.<Object>asList(2002L, 15.0)),
				query("select IDO, importe from ticket order by IDO"));
		assertEquals(Arrays.asList(Arrays.<Object>asList(1101L, 15.0, 100L, 1001L), Arrays.<Object>asList(2101L, 15.0, 100L, 2001L),
				Arrays.<Object>asList(2102L, 15.0, 110L, 2002L)),
				query("select IDO, importe, producto_IDO, documento from ticket_linea order by IDO"));

		// A third run with no new tickets must not duplicate any ticket or line.
		runMain(Main.class);
		assertEquals(3, query("select * from ticket").size());
		assertEquals(3, query("select * from ticket_linea").size());
	}

	@Test
	public void aFailedDumpLeavesTheTablesAsTheyWere() throws Exception {
		// This first run copies the product and its stock; there are no tickets yet.
		runMain(Main.class);
		ticket(2001, 2101, 100);
		// longer than the 100 characters of ticket_linea.rdn
		attribute("L\u00cdNEA_ART\u00cdCULOS", 2101, "rdn", null, String.format("%101s", "x"), null, null);
		try {
			runMain(Main.class);
			fail();
		} catch (InvocationTargetException e) {
			assertEquals(0, query("select * from ticket").size());
			assertEquals(1, query("select * from genero").size());
			assertEquals(1, query("select * from stock").size());
		}
	}
}
