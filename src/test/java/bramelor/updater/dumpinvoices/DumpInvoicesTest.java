/*
 * Seeds one simplified invoice, one collection and one private client, runs the dump's main entry,
 * and expects one row per table with client 800 as the foreign key.
 */
package bramelor.updater.dumpinvoices;

import static bramelor.updater.TestDatabase.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DumpInvoicesTest {

	@Test
	public void dumpFillsInvoicesCollectionsAndClients() throws Exception {
		reset();
		// Each pair links a subclass to its parent, so the simplified invoice is expected in
		// factura_a_cliente and the private client in cliente.
		update("insert into t_herencias(id_to, id_to_padre) values(?, ?), (?, ?)",
				id(CLASSES, "FACTURA_SIMPLIFICADA"), id(CLASSES, "FACTURA_A_CLIENTE"),
				id(CLASSES, "CLIENTE_PARTICULAR"), id(CLASSES, "CLIENTE"));
		for (String[] document : new String[][] { { "FACTURA_SIMPLIFICADA", "700", "F1" }, { "COBRO", "710", "C1" } }) {
			int ido = Integer.parseInt(document[1]);
			attribute(document[0], ido, "rdn", null, document[2], null, null);
			attribute(document[0], ido, "fecha", null, null, null, 1700000000.0);
			attribute(document[0], ido, "importe", null, null, null, 121.0);
			// Both documents point at the client object 800 seeded below.
			attribute(document[0], ido, "cliente", 800, "Ana", null, null);
		}
		String[][] client = { { "rdn", "CL1" }, { "nombre", "Ana" }, { "direcci\u00f3n", "Calle Mayor 1" },
				{ "c\u00f3digo_postal", "28001" }, { "NIF-CIF-VAT", "X123" }, { "r\u00e9gimen_iva", "General" },
				{ "localidad", "Madrid" } };
		for (String[] value : client) {
			attribute("CLIENTE_PARTICULAR", 800, value[0], null, value[1], null, null);
		}

		runMain(Main.class);

		// The date was stored as 1700000000.0, so UNIX_TIMESTAMP must give 1700000000 back.
		String columns = "IDO, rdn, UNIX_TIMESTAMP(fecha), importe, cliente_IDO";
		assertEquals(Arrays.asList(Arrays.<Object>asList(700L, "F1", 1700000000L, 121.0, 800L)),
				query("select " + columns + " from factura_a_cliente"));
		assertEquals(Arrays.asList(Arrays.<Object>asList(710L, "C1", 1700000000L, 121.0, 800L)),
				query("select " + columns + " from cobro"));
		// Accented or dashed attribute names are expected as plain columns, such as dirección as
		// direccion and NIF-CIF-VAT as nif.
		assertEquals(Arrays.asList(Arrays.<Object>asList(800L, "CL1", "Ana", "Calle Mayor 1", "28001", "X123", "General", "Madrid")),
				query("select IDO, rdn, nombre, direccion, codigo_postal, nif, regimen_iva, localidad from cliente"));
	}
}
