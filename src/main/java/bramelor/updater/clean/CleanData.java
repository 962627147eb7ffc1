package bramelor.updater.clean;

import bramelor.server.dbmap.DBQueries;
import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.updater.DataEngine;

import java.sql.SQLException;
import java.util.Calendar;

import javax.naming.NamingException;

/**
 * Removes from o_datos_atrib the documents older than the retention with their lines, the empty
 * old stocks and the old messages already read. The ids are queued in clean_idos first, because
 * MySQL will not delete from a table that the same statement's subquery reads.
 */
public class CleanData {

	/** Meses que se conservan los datos */
	private static final int RETENTION_MONTHS = 12;

	private FactoryConnectionDB factConnDB = null;
	/**
	 * Comma-separated lists or single ids taken from the DataEngine; they go in as parameters of
	 * FIND_IN_SET, so an empty list or a null id matches nothing.
	 */
	private String idtos = null, idtosChildren = null, idPropFecha = null, idPropLink = null, idtoStock = null, idtoMensaje = null,
			idPropFechaAlta = null, idPropCantidad = null, idPropLeido = null;

	public CleanData(FactoryConnectionDB factConnDB, DataEngine dataEngine) {
		this.factConnDB = factConnDB;
		this.idtos = dataEngine.getIdtos();
		this.idtosChildren = dataEngine.getIdtosChildren();
		this.idPropFecha = dataEngine.getIdPropFecha();
		this.idPropLink = dataEngine.getIdPropLink();
		this.idtoStock = dataEngine.getIdtoStock();
		this.idtoMensaje = dataEngine.getIdtoMensaje();
		this.idPropFechaAlta = dataEngine.getIdPropFechaAlta();
		this.idPropCantidad = dataEngine.getIdPropCantidad();
		this.idPropLeido = dataEngine.getIdPropLeido();
	}

	/**
	 * The whole clean runs between START TRANSACTION and COMMIT on the factory's connection.
	 */
	public void startClean() throws SQLException, NamingException {
		// The limit is now minus RETENTION_MONTHS, expressed in epoch seconds because q_min holds
		// dates that way.
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.MONTH, -RETENTION_MONTHS);
		// For example, a run at 1,700,000,000 s gives a limit about 31,536,000 s earlier when the
		// past 12 months span 365 days.
		long limitSeconds = limit.getTimeInMillis() / 1000;
		System.out.println("[CLEAN Info] Se borran los datos anteriores a " + limit.getTime());

		// The transaction covers the statements below only because the factory hands every call
		// the same connection.
		DBQueries.execute(factConnDB, "START TRANSACTION;");
		createTemporalTable();
		// Documents older than the retention, the lines they link to, empty stocks and read messages
		executeUpdate("insert into clean_idos select id_o from o_datos_atrib "
				+ "where FIND_IN_SET(id_to, ?) and FIND_IN_SET(property, ?) and q_min<?",
				idtos, idPropFecha, limitSeconds);
		// Queues the lines: the val_num of each old document's link property, but only for links
		// whose value_cls is one of idtosChildren.
		insertIdos("v.val_num", idtos, idPropLink, "FIND_IN_SET(v.value_cls, ?)", idtosChildren, idPropFecha, limitSeconds);
		// Queues the stocks whose cantidad is 0 and whose fecha_alta is older than the limit.
		insertIdos("v.id_o", idtoStock, idPropCantidad, "v.q_min=?", 0, idPropFechaAlta, limitSeconds);
		// Queues the messages whose leido is 1 and whose fecha is older than the limit.
		insertIdos("v.id_o", idtoMensaje, idPropLeido, "v.q_min=?", 1, idPropFecha, limitSeconds);
		// This removes every attribute row of each queued object. An id queued twice changes
		// nothing, because IN matches it once.
		int deleted = executeUpdate("delete from o_datos_atrib where id_o in(select IDO from clean_idos)");
		System.out.println("[CLEAN Info] Se han borrado " + deleted + " filas de o_datos_atrib");
		// The table is dropped before COMMIT so it is not left behind, which the test checks.
		DBQueries.execute(factConnDB, "DROP TABLE IF EXISTS clean_idos");
		DBQueries.execute(factConnDB, "COMMIT;");
	}

	// MÉTODOS PRIVADOS
	private void createTemporalTable() throws SQLException, NamingException {
		// This drops a clean_idos left by an earlier run that stopped partway, so the CREATE below
		// does not fail.
		DBQueries.execute(factConnDB, "DROP TABLE IF EXISTS clean_idos");
		// The key on IDO serves the id_o in(...) lookup of the delete.
		String sql = "CREATE TABLE clean_idos ( " +
					"IDO int(10) unsigned NOT NULL, " +
					"KEY (IDO) " +
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
	}

	/**
	 * Queues the column of the idPropValue rows of the objects of the classes idtos that meet
	 * condition (one parameter, value) and whose date property idPropDate is older than
	 * limitSeconds. A join instead of a subquery on clean_idos, which MySQL would not let the same
	 * statement fill.
	 */
	private void insertIdos(String column, String idtos, String idPropValue, String condition, Object value, String idPropDate,
			long limitSeconds) throws SQLException, NamingException {
		// column and condition are spliced into the SQL text, and only values go through ? marks.
		// Their order is: date property, limit, classes, value property, then the condition's
		// value.
		executeUpdate("insert into clean_idos select " + column + " from o_datos_atrib as v "
				+ "inner join o_datos_atrib as d on(d.id_o=v.id_o and FIND_IN_SET(d.property, ?) and d.q_min<?) "
				+ "where FIND_IN_SET(v.id_to, ?) and FIND_IN_SET(v.property, ?) and " + condition,
				idPropDate, limitSeconds, idtos, idPropValue, value);
	}

	private int executeUpdate(String sql, Object... params) throws SQLException, NamingException {
		return DBQueries.executeUpdate(factConnDB, sql, params);
	}
}
