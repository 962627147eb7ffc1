/*
 * Runs a ticket clean once a day for as long as the process lives. main parses IP, business,
 * manager and port, start builds the connection factory, and test loops: it sleeps until the early
 * morning, runs CleanTickets, and then releases the factory's connections in the finally block.
 * The release happens whether the clean succeeds or throws, and an exception still leaves the loop
 * and reaches main's catch.
 */
package bramelor.updater.cleantickets;

import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;

import javax.naming.NamingException;

public class MainRecursive
{
	private void test(FactoryConnectionDB factConnDB) throws SQLException, NamingException, ParseException, InterruptedException {
		
		while (true)
		{
			try
			{
				 Calendar cal = Calendar.getInstance();
				 int hour = cal.get(Calendar.HOUR_OF_DAY);
				 System.out.println("hora actual: "+hour);
				 // The wait is 28 minus the current hour, which points at hour 4 of the next day.
				 // At 10 it waits 18 hours (64,800,000 ms), and at 3 it waits 25. Minutes are not
				 // counted, so a pass starts between 4:00 and 5:00. At most 28 hours is
				 // 100,800,000 ms, which still fits in int arithmetic.
				 int numHours = 28-hour;
				 System.out.println("espero "+(numHours)+" horas");
				 long millis = numHours*60*60*1000;
				 Thread.currentThread().sleep(millis);
			
				 CleanTickets clean = new CleanTickets(factConnDB);
			
				 clean.startCleanTickets();
			}
			finally
			{
				// Connections are dropped after each pass so that none are held open through the
				// next long sleep.
				factConnDB.removeConnections();
			}
		}
	}

	private FactoryConnectionDB start(int business, String gestor, String databaseIP, Integer port) {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(business, true,
				databaseIP, gestor);
		fcdb.setPort(port);
		return fcdb;
	}

	public static void main(String[] args) {

		try {
			MainRecursive test = new MainRecursive();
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
			System.exit(0);
		}
	}
}
