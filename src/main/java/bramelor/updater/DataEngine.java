/*
 * Looks up class names in the clases table and property names in the properties table, once,
 * inside the constructor, and keeps the numeric ids as strings for the getters. The constructor
 * runs the class query and then the property query through DBQueries.executeQuery, and any
 * SQLException or NamingException leaves the object unbuilt. Where several classes map to one
 * field, their ids are joined with commas.
 */
package bramelor.updater;

import bramelor.server.dbmap.DBQueries;
import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public class DataEngine {

	private FactoryConnectionDB factConnDB = null;
	
	private String idtos;
	private String idtosChildren;
	private String idtoStock;
	private String idtoMensaje;
	private String idtosGenero;
	private String idtoTicketVenta;
	private String idPropFecha;
	private String idPropOrigen;
	private String idPropLink;
	private String idPropFechaAlta;
	private String idPropCantidad;
	private String idPropLeido;

	/**
	 * Comma-separated lists of quoted class names, such as 'TICKET_VENTA','TICKET_ABONO'. They are
	 * pasted into the lookup query as they are, and a row matches them when they contain its name
	 * wrapped in single quotes. Either may be null.
	 */
	private String classes;
	private String classesChildren;
	
	/**
	 * The names keep their single quotes so they can go straight into the in(...) list and be
	 * compared with a name wrapped in quotes.
	 */
	private static final String classStock = "'STOCK'";
	private static final String classMensaje = "'MENSAJE'";
	private static final String classesGenero = "'ART\u00cdCULO_TEXTIL','PACK_TEXTIL'";
	private static final String classTicketVenta = "'TICKET_VENTA'";
	
	private static final String propertyFecha = "'fecha'";
	private static final String propertyOrigen = "'origen'";
	private static final String propertyLink = "'l\u00ednea'";
	private static final String propertyFechaAlta = "'fecha_alta'";
	private static final String propertyCantidad = "'cantidad'";
	private static final String propertyLeido = "'leido'";

	public String getIdtos() {
		return idtos;
	}

	public String getIdtosChildren() {
		return idtosChildren;
	}
	
	public String getIdPropFecha() {
		return idPropFecha;
	}
	
	public String getIdPropOrigen() {
		return idPropOrigen;
	}
	
	public String getIdPropLink() {
		return idPropLink;
	}

	public String getIdPropFechaAlta() {
		return idPropFechaAlta;
	}
	
	public String getIdPropCantidad() {
		return idPropCantidad;
	}
	
	public String getIdPropLeido() {
		return idPropLeido;
	}

	public String getIdtoStock() {
		return idtoStock;
	}
	
	public String getIdtoMensaje() {
		return idtoMensaje;
	}
	
	public String getIdtosGenero() {
		return idtosGenero;
	}
	
	public String getIdtoTicketVenta() {
		return idtoTicketVenta;
	}

	public DataEngine(FactoryConnectionDB factConnDB, String classes, String classesChildren) throws SQLException, NamingException {
		this.factConnDB = factConnDB;
		
		this.classes = classes;
		this.classesChildren = classesChildren;
		
		createRuler();
	}

	private void createRuler() throws SQLException, NamingException {
		initializeIdtos();
		initializeProperty();
	}
	
	private void initializeIdtos() throws SQLException, NamingException {
		// The list fields start empty so the comma test below works. idtoStock, idtoMensaje and
		// idtoTicketVenta are not reset and stay null when no row names their class.
		idtos = "";
		idtosChildren = "";
		idtosGenero = "";
		String sql = "select idto, name from clases where name in(" +
				classStock + ", " + classMensaje + ", " + classesGenero + "," + classTicketVenta;
		if (classes != null) {
			sql += "," + classes; 
		}
		if (classesChildren != null) {
			sql += "," + classesChildren; 
		}
		sql += ")";
		List<List<String>> list = DBQueries.executeQuery(factConnDB, sql);
		for (List<String> row : list) {
			int idto = Integer.parseInt(row.get(0));
			String name = row.get(1);
			// This is checked before the chain below because the caller may also put TICKET_VENTA
			// in classes, and that branch would then win. With classes
			// 'TICKET_VENTA','TICKET_ABONO' and rows (12, TICKET_VENTA), (13, TICKET_ABONO),
			// idtoTicketVenta becomes 12 and idtos becomes 12,13.
			if (classTicketVenta != null && classTicketVenta.equals("'" + name + "'")) {
				idtoTicketVenta = String.valueOf(idto);
			}
			// The order of the chain decides where a name listed in several places goes: classes
			// first, then classesChildren, then the fixed names. The order of ids in a list
			// follows the order of the rows returned.
			if (classes != null && classes.contains("'" + name + "'")) {
				if (idtos.length() > 0) {
					idtos += ",";
				}
				idtos += idto;
			} else if (classesChildren != null && classesChildren.contains("'" + name + "'")) {
				if (idtosChildren.length() > 0) {
					idtosChildren += ",";
				}
				idtosChildren += idto;
			} else if (classStock.equals("'" + name + "'")) {
				idtoStock = String.valueOf(idto);
			} else if (classMensaje.equals("'" + name + "'")) {
				idtoMensaje = String.valueOf(idto);
			} else if (classesGenero.contains("'" + name + "'")) {
				if (idtosGenero.length() > 0) {
					idtosGenero += ",";
				}
				idtosGenero += idto;
			} else if (classTicketVenta.equals("'" + name + "'")) {
				idtoTicketVenta = String.valueOf(idto);
			}
		}
	}
	
	private void initializeProperty() throws SQLException, NamingException {
		// Each property id starts as an empty string, not null, so a property missing from the
		// table reads as empty. If a name comes back in several rows, the last one wins.
		idPropFecha = "";
		idPropOrigen = "";
		idPropLink = "";
		idPropFechaAlta = "";
		idPropCantidad = "";
		idPropLeido = "";
		String sql = "select prop, name from properties where name in(" +
		propertyFecha + ","+ propertyOrigen +","+ propertyLink +","+ propertyFechaAlta +","+ propertyCantidad + "," + propertyLeido +
				")";
		List<List<String>> list = DBQueries.executeQuery(factConnDB, sql);
		for (List<String> row : list) {
			int prop = Integer.parseInt(row.get(0));
			String name = row.get(1);
			if (propertyFecha.equals("'" + name + "'")) {
				idPropFecha = String.valueOf(prop);
			} else if (propertyOrigen.equals("'" + name + "'")) {
				idPropOrigen = String.valueOf(prop);
			} else if (propertyLink.equals("'" + name + "'")) {
				idPropLink = String.valueOf(prop);
			} else if (propertyFechaAlta.equals("'" + name + "'")) {
				idPropFechaAlta = String.valueOf(prop);
			} else if (propertyCantidad.equals("'" + name + "'")) {
				idPropCantidad = String.valueOf(prop);
			} else if (propertyLeido.equals("'" + name + "'")) {
				idPropLeido = String.valueOf(prop);
			}
		}
	}
}
