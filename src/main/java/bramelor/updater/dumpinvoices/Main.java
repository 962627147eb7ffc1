/*
 * Command-line entry point for the invoice and payment dump. main reads the database IP, business
 * number, manager name and port from args, start builds a connection factory from them, and test
 * hands it to DumpInvoices and calls startDump. Success exits with status 0, and any exception is
 * printed and exits with status 1.
 */
package bramelor.updater.dumpinvoices;

import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.SQLException;

import javax.naming.NamingException;

public class Main {

	private void test(FactoryConnectionDB factConnDB) throws SQLException, NamingException {
		
		System.out.println("[MAIN Info] Se ha lanzado la aplicación de volcado de facturas y cobros.");

		//data dump
		DumpInvoices dump = new DumpInvoices(factConnDB);
		dump.startDump();
		
	}

	private FactoryConnectionDB start(int business, String gestor, String databaseIP, Integer port) {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(business, true,
				databaseIP, gestor);
		fcdb.setPort(port);
		return fcdb;
	}

	public static void main(String[] args) {

		// Args must come in the order IP, business, manager, port. Both business and port must
		// parse as integers, or the catch below handles the failure.
		try {
			Main test = new Main();
			System.out.println("dbg0");
			
			String databaseIP = args[0];
			int business = Integer.parseInt(args[1]);
			String gestor = args[2];
			System.out.println("dbg1");
			int port = Integer.parseInt(args[3]);
			FactoryConnectionDB fcdb = test.start(business, gestor, databaseIP, port);
			System.out.println("dbg2");
			test.test(fcdb);
			System.exit(0);
		} catch (Exception e) {
			System.out.println("EXCEP:" + e.getClass() + " mensaje:" + e.getMessage() + "\n");
			e.printStackTrace();
			// Exit status 1 tells callers that the dump failed.
			System.exit(1);
		}
	}
}
