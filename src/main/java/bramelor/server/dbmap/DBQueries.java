package bramelor.server.dbmap;

import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Runs SQL text on the factory's connection; an update goes through a PreparedStatement that takes
 * the values of its ? marks.
 */
public class DBQueries {

	/**
	 * Runs one statement with no parameters; the connection goes back to the factory even when the
	 * statement throws.
	 */
	public static void execute(FactoryConnectionDB fcdb, String sql) throws SQLException, NamingException {
		ConnectionDB connectionDB = fcdb.createConnection(true);
		Statement statement = null;
		try {
			statement = connectionDB.getBusinessConn().createStatement();
			statement.execute(sql);
		} finally {
			if (statement != null)
				statement.close();
			// This hands the connection back without closing it, so a transaction begun by an
			// earlier call stays open for the next one.
			fcdb.close(connectionDB);
		}
	}

	/**
	 * @param params values of the statement's ? marks, in order
	 * @return the number of rows changed
	 */
	public static int executeUpdate(FactoryConnectionDB fcdb, String sql, Object... params) throws SQLException, NamingException {
		ConnectionDB connectionDB = fcdb.createConnection(true);
		PreparedStatement statement = null;
		try {
			statement = connectionDB.getBusinessConn().prepareStatement(sql);
			// JDBC parameters count from 1, so params[0] fills the first ? mark; an empty params
			// leaves the statement with no bound values.
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			return statement.executeUpdate();
		} finally {
			if (statement != null)
				statement.close();
			fcdb.close(connectionDB);
		}
	}

	/**
	 * @return one list per row with the string value of each column, null for NULL
	 */
	public static List<List<String>> executeQuery(FactoryConnectionDB fcdb, String sql) throws SQLException, NamingException {
		ConnectionDB connectionDB = fcdb.createConnection(true);
		Statement statement = null;
		ResultSet resultSet = null;
		List<List<String>> rows = new ArrayList<List<String>>();
		try {
			statement = connectionDB.getBusinessConn().createStatement();
			resultSet = statement.executeQuery(sql);
			// The column count is read once from the metadata, and each row list is sized to it.
			int columns = resultSet.getMetaData().getColumnCount();
			while (resultSet.next()) {
				List<String> row = new ArrayList<String>(columns);
				for (int i = 1; i <= columns; i++) {
					// getString gives null for SQL NULL, so a row keeps one entry per column even
					// where values are missing.
					row.add(resultSet.getString(i));
				}
				rows.add(row);
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
			fcdb.close(connectionDB);
		}
		return rows;
	}
}
