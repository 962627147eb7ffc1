/*
 * Seeds tickets with lines, stocks and messages dated two years or one month back, runs the clean
 * through runMain, and checks which objects remain and that clean_idos is gone. A second case
 * removes a class from clases and expects its old rows to stay.
 */
package bramelor.updater.clean;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CleanDataTest {

	/**
	 * Epoch seconds, as q_min stores dates. OLD is two years back, past the twelve-month
	 * retention; RECENT is one month back, inside it.
	 */
	private static final double OLD = System.currentTimeMillis() / 1000 - 2 * 365 * 24 * 3600.0;
	private static final double RECENT = System.currentTimeMillis() / 1000 - 30 * 24 * 3600.0;

	/**
	 * Each línea row points at its line object through val_num and carries the line class in
	 * value_cls, which is how the clean finds lines to delete with their ticket.
	 */
	private void ticket(int ido, double fecha, int... lines) throws Exception {
		attribute("TICKET_VENTA", ido, "fecha", null, null, null, fecha);
		for (int line : lines) {
			attribute("TICKET_VENTA", ido, "l\u00ednea", line, null, id(CLASSES, "L\u00cdNEA_ART\u00cdCULOS"), null);
			attribute("L\u00cdNEA_ART\u00cdCULOS", line, "importe", null, null, null, 1.0);
		}
	}

	private void object(String className, int ido, String flag, double value, String date, double fecha) throws Exception {
		attribute(className, ido, flag, null, null, null, value);
		attribute(className, ido, date, null, null, null, fecha);
	}

	@Test
	public void cleanRemovesOnlyOldTicketsEmptyStocksAndReadMessages() throws Exception {
		reset();
		ticket(1000, OLD, 1010, 1011);
		ticket(1100, RECENT, 1110);
		object("STOCK", 1200, "cantidad", 0, "fecha_alta", OLD);
		object("STOCK", 1210, "cantidad", 3, "fecha_alta", OLD);
		object("STOCK", 1220, "cantidad", 0, "fecha_alta", RECENT);
		object("MENSAJE", 1300, "leido", 1, "fecha", OLD);
		object("MENSAJE", 1310, "leido", 0, "fecha", OLD);
		object("MENSAJE", 1320, "leido", 1, "fecha", RECENT);

		runMain(Main.class);

		assertEquals(Arrays.asList(Arrays.<Object>asList(1100L), Arrays.<Object>asList(1110L), Arrays.<Object>asList(1210L),
				Arrays.<Object>asList(1220L), Arrays.<Object>asList(1310L), Arrays.<Object>asList(1320L)),
				query("select distinct id_o from o_datos_atrib order by id_o"));
		assertEquals(0, query("show tables like 'clean_idos'").size());
	}

	@Test
	public void missingClassMatchesNothing() throws Exception {
		reset();
		object("MENSAJE", 1300, "leido", 1, "fecha", OLD);
		// MENSAJE no longer has an id in clases, so old, read message 1300 matches nothing and
		// both of its rows must stay.
		update("delete from clases where name='MENSAJE'");

		runMain(Main.class);

		assertEquals(2, query("select * from o_datos_atrib").size());
	}
}
