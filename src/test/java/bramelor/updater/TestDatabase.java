/*
 * Shared fixtures for the updater tests, built on one static JDBC connection that reset opens on
 * first use and keeps for the run. reset rebuilds the database and seeds clases and properties;
 * update and query run SQL on the same connection, outside any factory. attribute adds
 * o_datos_atrib rows by class and property name. factory builds the FactoryConnectionDB the code
 * under test receives, and runMain hands it to a main class's private test method and then closes
 * its connection.
 */
package bramelor.updater;

import bramelor.server.ejb.FactoryConnectionDB;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: rebuilds dyna1_dbo from db/schema.sql on the local MariaDB and seeds it.
 */
public class TestDatabase {

	/**
	 * Order matters: a class's id is its index plus one, so STOCK is 1 and TICKET_VENTA 5, and
	 * tests assert those numbers.
	 */
	public static final String[] CLASSES = { "STOCK", "MENSAJE", "ART\u00cdCULO_TEXTIL", "PACK_TEXTIL", "TICKET_VENTA",
			"TICKET_ABONO", "TRASPASO_ALMACENES", "REGULARIZACI\u00d3N", "L\u00cdNEA_ART\u00cdCULOS", "L\u00cdNEA_REGULARIZACI\u00d3N",
			"L\u00cdNEA", "PRECIO_PROVEEDOR", "ALBAR\u00c1N_CLIENTE", "PRESUPUESTO_VENTA", "ENTRADA_MERCANCIA",
			"FACTURA_A_CLIENTE", "FACTURA_SIMPLIFICADA", "COBRO", "CLIENTE", "CLIENTE_PARTICULAR" };
	public static final String[] PROPERTIES = { "fecha", "origen", "l\u00ednea", "fecha_alta", "cantidad", "leido", "rdn",
			"importe", "producto", "documento", "precio", "precios_compra", "familia", "pvp_iva_incluido",
			"almac\u00e9n_stock", "cliente", "nombre", "direcci\u00f3n", "c\u00f3digo_postal", "NIF-CIF-VAT",
			"r\u00e9gimen_iva", "localidad" };

	/**
	 * Opened only by reset, so reset must run before update, query or attribute.
	 */
	private static Connection connection;

	/** Id of a class or property: its place in CLASSES or PROPERTIES, from 1 */
	public static int id(String[] names, String name) {
		// A name missing from the array gives indexOf -1, and so id 0.
		return java.util.Arrays.asList(names).indexOf(name) + 1;
	}

	public static FactoryConnectionDB factory() {
		FactoryConnectionDB fcdb = new FactoryConnectionDB(1, true, "127.0.0.1", "mySQL");
		fcdb.setPort(3306);
		return fcdb;
	}

	/** Drops every table, loads the schema and the classes and properties above */
	public static void reset() throws Exception {
		if (connection == null) {
			// The same database and credentials that factory() produces for business 1 on port
			// 3306.
			connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dyna1_dbo", "DB_USER", "DB_PASSWORD");
		}
		Statement statement = connection.createStatement();
		// Every table, clases and properties included, is dropped before the schema is loaded
		// again.
		for (List<Object> table : query("SHOW TABLES")) {
			statement.execute("DROP TABLE `" + table.get(0) + "`");
		}
		String schema = new String(Files.readAllBytes(Paths.get("db/schema.sql")), StandardCharsets.UTF_8);
		// Text from -- to the end of each line is removed first, so a semicolon inside a comment
		// cannot cut a statement. Blank pieces, such as the one after the last semicolon, are
		// skipped.
		for (String sql : schema.replaceAll("--.*", "").split(";")) {
			if (!sql.trim().isEmpty()) {
				statement.execute(sql);
			}
		}
		statement.close();
		// Ids are the 1-based positions, the same numbers id() returns.
		for (int i = 0; i < CLASSES.length; i++) {
			update("insert into clases(idto, name) values(?, ?)", i + 1, CLASSES[i]);
		}
		for (int i = 0; i < PROPERTIES.length; i++) {
			update("insert into properties(prop, name) values(?, ?)", i + 1, PROPERTIES[i]);
		}
	}

	/** One attribute row of object idO of class className */
	public static void attribute(String className, int idO, String property, Integer valNum, String valTexto,
			Integer valueCls, Double qMin) throws SQLException {
		// Names become ids through id(). q_min holds both dates as epoch seconds and plain numbers
		// such as quantities, the way the tests use it.
		update("insert into o_datos_atrib(id_to, id_o, property, val_num, val_texto, value_cls, q_min) values(?, ?, ?, ?, ?, ?, ?)",
				id(CLASSES, className), idO, id(PROPERTIES, property), valNum, valTexto, valueCls, qMin);
	}

	public static void update(String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// ? marks are numbered from 1, so params[0] binds to mark 1.
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * getObject keeps the driver's types, which is why tests compare ids as Long values such as
	 * 1100L.
	 */
	public static List<List<Object>> query(String sql) throws SQLException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery(sql);
		while (resultSet.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
				row.add(resultSet.getObject(i));
			}
			rows.add(row);
		}
		statement.close();
		return rows;
	}

	/** Runs the private test(FactoryConnectionDB) of a main class, the way its main joins the job */
	public static void runMain(Class<?> mainClass) throws Exception {
		FactoryConnectionDB fcdb = factory();
		// getDeclaredMethod finds a private method; the main class also needs a no-argument
		// constructor for newInstance.
		Method test = mainClass.getDeclaredMethod("test", FactoryConnectionDB.class);
		test.setAccessible(true);
		try {
			test.invoke(mainClass.getDeclaredConstructor().newInstance(), fcdb);
		} finally {
			// Runs even when test throws, ending any transaction left open on the factory's
			// connection. An exception from test reaches the caller wrapped in
			// InvocationTargetException.
			fcdb.removeConnections();
		}
	}
}
