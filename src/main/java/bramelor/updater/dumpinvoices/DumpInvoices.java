/*
 * Copies invoice, payment and customer objects from the attribute store into three flat tables:
 * factura_a_cliente, cobro and cliente. startDump opens a transaction, createTemporalTable makes
 * sure each table exists and empties it, and insertData fills the tables before the COMMIT.
 * insertData first looks up the class ids for each kind and the property ids by name, keeping them
 * in fields. It then pivots the rows of o_datos_atrib so that each object becomes one table row.
 * Every step runs through the same FactoryConnectionDB.
 */
package bramelor.updater.dumpinvoices;

import bramelor.server.dbmap.DBQueries;
import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

public class DumpInvoices {
		
	private FactoryConnectionDB factConnDB = null;
	/**
	 * Comma-separated class ids placed straight into the IN clauses. They stay null if the lookup
	 * returns no rows.
	 */
	private String idtosFactura;
	private String idtosCobro;
	private String idtosCliente;
	//factura
	private Integer idProp_rdn;
	private Integer idProp_fecha;
	private Integer idProp_importe;
	private Integer idProp_cliente;
	//cliente
	private Integer idProp_nombre;
	private Integer idProp_direccion;
	private Integer idProp_codigo_postal;
	private Integer idProp_nif;
	private Integer idProp_regimen_iva;
	private Integer idProp_localidad;
		
	public DumpInvoices(FactoryConnectionDB factConnDB) 
	{
		this.factConnDB = factConnDB;
	}

	/**
	 * This method is used to start the dump
	 * @throws NamingException 
	 * @throws SQLException 
	 */
	public void startDump() throws SQLException, NamingException
	{
		// If any step throws, COMMIT is never sent and the exception goes to the caller.
		DBQueries.execute(factConnDB, "START TRANSACTION;");
		//create the data to dump
		createTemporalTable();
		//insert the dumped data
		insertData();
		DBQueries.execute(factConnDB, "COMMIT;");
	}
	
	/*
	 * Creates the dump tables if they don't exist and empties them.
	 */
	private void createTemporalTable() throws SQLException, NamingException
	{		
		//tabla factura_a_cliente
		String sql = "CREATE TABLE IF NOT EXISTS factura_a_cliente ( "
				+ "IDO int(10) unsigned NOT NULL, "
				+ "rdn varchar(100) DEFAULT NULL, "
				+ "fecha datetime DEFAULT NULL, "
				+ "importe double DEFAULT NULL, "
				+ "cliente_IDO int(10) unsigned DEFAULT NULL, "
				+ "PRIMARY KEY (IDO), "
				+ "KEY FK_factura_1 (cliente_IDO)"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=latin1";
				
		DBQueries.execute(factConnDB, sql);
		//now, delete the data in the table
		String deleteTable = "DELETE FROM factura_a_cliente";
		// Clearing happens after the create, so a table from an earlier run starts empty before
		// insertData refills it.
		DBQueries.execute(factConnDB, deleteTable);
		
		//tabla cobro
		sql = "CREATE TABLE IF NOT EXISTS cobro ( "
				+ "IDO int(10) unsigned NOT NULL, "
				+ "rdn varchar(100) DEFAULT NULL, "
				+ "fecha datetime DEFAULT NULL, "
				+ "importe double DEFAULT NULL, "
				+ "cliente_IDO int(10) unsigned DEFAULT NULL, "
				+ "PRIMARY KEY (IDO), "
				+ "KEY FK_cobro_1 (cliente_IDO)"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=latin1";
				
		DBQueries.execute(factConnDB, sql);
		//now, delete the data in the table
		deleteTable = "DELETE FROM cobro";
		DBQueries.execute(factConnDB, deleteTable);
		
		//tabla cliente
		sql = "CREATE TABLE IF NOT EXISTS cliente ( "
				+ "IDO int(10) unsigned NOT NULL, "
				+ "rdn varchar(100) DEFAULT NULL, "
				+ "nombre varchar(100) DEFAULT NULL, "
				+ "direccion varchar(100) DEFAULT NULL, "
				+ "codigo_postal varchar(100) DEFAULT NULL, "
				+ "nif varchar(100) DEFAULT NULL, "
				+ "regimen_iva varchar(100) DEFAULT NULL, "
				+ "localidad varchar(100) DEFAULT NULL, "
				+ "PRIMARY KEY (IDO) "
				+ ") ENGINE=InnoDB DEFAULT CHARSET=latin1";
				
		DBQueries.execute(factConnDB, sql);
		//now, delete the data in the table
		deleteTable = "DELETE FROM cliente";
		DBQueries.execute(factConnDB, deleteTable);
	}
	
	/*
	 * Resolves the class and property ids and fills the dump tables.
	 */
	private void insertData() throws SQLException, NamingException 
	{
		//ID_TO de las clases y sus especializaciones, separados por comas
		String selectFacturaSpec = "select idto from clases where name='FACTURA_A_CLIENTE' union select idto from clases where idto in(select id_to from t_herencias where id_to_padre=(select idto from clases where name='FACTURA_A_CLIENTE'));";
		List<List<String>> listFact = DBQueries.executeQuery(factConnDB, selectFacturaSpec);
		// The ids are appended to the field, not to a fresh string, so a second startDump on the
		// same instance repeats each id. An IN list tolerates the repeats.
		for (List<String> row : listFact)
		{
			Integer idto = Integer.parseInt(row.get(0));
			if (idtosFactura==null)
				idtosFactura = String.valueOf(idto);
			else
				idtosFactura += "," + idto;
		}

		// Payment ids are gathered the same way: COBRO plus its direct children.
		String selectCobroSpec = "select idto from clases where name='COBRO' union select idto from clases where idto in(select id_to from t_herencias where id_to_padre=(select idto from clases where name='COBRO'));";
		List<List<String>> listCobro = DBQueries.executeQuery(factConnDB, selectCobroSpec);
		for (List<String> row : listCobro)
		{
			Integer idto = Integer.parseInt(row.get(0));
			if (idtosCobro==null)
				idtosCobro = String.valueOf(idto);
			else
				idtosCobro += "," + idto;
		}
		
		// Unlike the two lookups above, this one returns only the children of CLIENTE and not
		// CLIENTE itself.
		String selectClienteSpec = "select idto from clases where idto in(select id_to from t_herencias where id_to_padre=(select idto from clases where name='CLIENTE'));";
		List<List<String>> listCliente = DBQueries.executeQuery(factConnDB, selectClienteSpec);
		for (List<String> row : listCliente)
		{
			Integer idto = Integer.parseInt(row.get(0));
			if (idtosCliente==null)
				idtosCliente = String.valueOf(idto);
			else
				idtosCliente += "," + idto;
		}
		
		// One query fetches all ten property ids. The chain below routes each id by its name, and
		// if a name comes back twice, the later row wins.
		String selectProperties = "select prop, name from properties where name in('rdn', 'fecha', 'importe', 'cliente', 'nombre', 'direcci\u00f3n', 'c\u00f3digo_postal', 'NIF-CIF-VAT', 'r\u00e9gimen_iva', 'localidad')";
		
		List<List<String>> list = DBQueries.executeQuery(factConnDB, selectProperties);
		for (List<String> row : list)
		{
			Integer prop = Integer.parseInt(row.get(0));
			String name = row.get(1);
			if (name.equals("rdn"))
				idProp_rdn = prop;
			else if (name.equals("fecha"))
				idProp_fecha = prop;
			else if (name.equals("importe"))
				idProp_importe = prop;
			else if (name.equals("cliente"))
				idProp_cliente = prop;
			else if (name.equals("nombre"))
				idProp_nombre = prop;
			else if (name.equals("dirección"))
				idProp_direccion = prop;
			else if (name.equals("código_postal"))
				idProp_codigo_postal = prop;
			else if (name.equals("NIF-CIF-VAT"))
				idProp_nif = prop;
			else if (name.equals("régimen_iva"))
				idProp_regimen_iva = prop;
			else if (name.equals("localidad"))
				idProp_localidad = prop;
		}
		
		//factura_a_cliente
		String insertFactura = "insert into factura_a_cliente(IDO,rdn,fecha,importe,cliente_IDO)\n"
			+ "select max(a.id_o) as ido,\n"
		    + "max(case when a.property=" + idProp_rdn + " then a.val_texto else null end) as rdn,\n"
		    + "max(case when a.property=" + idProp_fecha + " then FROM_UNIXTIME(a.q_min) else null end) as fecha,\n"
		    + "max(case when a.property=" + idProp_importe + " then a.q_min else null end) as importe,\n"
		    + "max(case when a.property=" + idProp_cliente + " then a.val_num else null end) as cliente_IDO\n"
			+ "from o_datos_atrib as a\n"
			+ "where a.id_to in(" + idtosFactura + ")\n"
			+ "group by a.id_o";
		
		DBQueries.executeUpdate(factConnDB, insertFactura);
		
		//cobro
		String insertCobro = "insert into cobro(IDO,rdn,fecha,importe,cliente_IDO)\n"
			+ "select max(a.id_o) as ido,\n"
		    + "max(case when a.property=" + idProp_rdn + " then a.val_texto else null end) as rdn,\n"
		    + "max(case when a.property=" + idProp_fecha + " then FROM_UNIXTIME(a.q_min) else null end) as fecha,\n"
		    + "max(case when a.property=" + idProp_importe + " then a.q_min else null end) as importe,\n"
		    + "max(case when a.property=" + idProp_cliente + " then a.val_num else null end) as cliente_IDO\n"
			+ "from o_datos_atrib as a\n"
			+ "where a.id_to in(" + idtosCobro + ")\n"
			+ "group by a.id_o";
		
		DBQueries.executeUpdate(factConnDB, insertCobro);
		
		//cliente
		String insertCliente = "insert into cliente(IDO,rdn,nombre,direccion,codigo_postal,nif,regimen_iva,localidad)\n"
			+ "select max(a.id_o) as ido,\n"
		    + "max(case when a.property=" + idProp_rdn + " then a.val_texto else null end) as rdn,\n"
		    + "max(case when a.property=" + idProp_nombre + " then a.val_texto else null end) as nombre,\n"
		    + "max(case when a.property=" + idProp_direccion + " then a.val_texto else null end) as direccion,\n"
		    + "max(case when a.property=" + idProp_codigo_postal + " then a.val_texto else null end) as codigo_postal,\n"
		    + "max(case when a.property=" + idProp_nif + " then a.val_texto else null end) as nif,\n"
		    + "max(case when a.property=" + idProp_regimen_iva + " then a.val_texto else null end) as regimen_iva,\n"
		    + "max(case when a.property=" + idProp_localidad + " then a.val_texto else null end) as localidad\n"
			+ "from o_datos_atrib as a\n"
			+ "where a.id_to in(" + idtosCliente + ")\n"
			+ "group by a.id_o";
		
		DBQueries.executeUpdate(factConnDB, insertCliente);
	}
	
	
}
