/*
 * Command-line entry point for the data dump. main reads the database IP, business number, manager
 * name and port from args, and start turns them into a connection factory. test builds a
 * DataEngine over the fixed parent and child class lists, then gives the factory and the engine to
 * DumpData and calls startDump. Any exception, including missing or non-numeric args, is printed
 * and ends the process with status 1.
 */
package bramelor.updater.dump;

import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.updater.DataEngine;

import java.sql.SQLException;

import javax.naming.NamingException;

public class Main {

	private void test(FactoryConnectionDB factConnDB) throws SQLException, NamingException {
		
		// Parent and child class names are single-quoted and comma-separated, the shape of an SQL
		// IN list.
		String classes = "'TICKET_VENTA','TICKET_ABONO','TRASPASO_ALMACENES','REGULARIZACI\u00d3N'";
		String classesChildren = "'L\u00cdNEA_ART\u00cdCULOS','L\u00cdNEA_REGULARIZACI\u00d3N','L\u00cdNEA'";
		
		// Initialize the data necessary to operate
		DataEngine dataEngine = new DataEngine(factConnDB, classes, classesChildren);

		System.out.println("[MAIN Info] Se ha lanzado la aplicación de volcado.");

		//data dump
		DumpData dump = new DumpData(factConnDB, dataEngine);
		dump.startDump();
	}

	private FactoryConnectionDB start(int business, String gestor, String databaseIP, Integer port) {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(business, true,
				databaseIP, gestor);
		fcdb.setPort(port);
		return fcdb;
	}

	public static void main(String[] args) {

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
