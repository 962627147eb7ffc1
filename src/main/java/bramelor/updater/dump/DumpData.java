/*
 * Rebuilds a set of MySQL reporting tables from the attribute table o_datos_atrib, where each
 * object is stored as one row per property: id_o, id_to and property, plus value columns q_min,
 * val_num, val_texto and value_cls. The product, amount and stock tables are emptied and refilled
 * on every run. The ticket tables only get the tickets newer than those already copied, with their
 * lines. The flow is fixed: startDump creates the tables, fills the ticket_idos and
 * ticket_linea_idos work lists, pivots the attributes into the report tables, then drops the work
 * lists. Every step goes through the one FactoryConnectionDB.
 */
package bramelor.updater.dump;

import bramelor.server.dbmap.DBQueries;
import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.updater.DataEngine;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

/**
 * Used through startDump alone, which runs the private steps in an order where each step reads
 * what the step before it wrote. The Integer id fields are null until insertData looks them up.
 */
public class DumpData {
	private FactoryConnectionDB factConnDB=null;
	/**
	 * Settings copied from DataEngine, spliced as text into the SQL. idtos, idtosChildren and
	 * idtosGenero are comma-separated lists, since they go into IN(...) and FIND_IN_SET.
	 * idPropFecha, idPropLink and idtoStock are compared with = and hold one id.
	 */
	private String idtos=null, idtosChildren=null, idPropFecha=null, idPropLink=null, idtoStock=null, idtosGenero=null;
	/**
	 * Class ids found by their name in the clases table. A name with no matching row leaves the
	 * field null, which the SQL receives as the text null.
	 */
	private Integer idtoPrecioProveedor=null, idtoAlbaranCliente=null, idtoPresupuestoVenta=null, idtoLineaArticulos=null, idtoEntradaMercancia=null, idtoLinea=null;
	/**
	 * Property ids found by their name in the properties table. Any that stays null turns into
	 * "a.property=null" in the SQL, which matches no row, so that column comes out NULL.
	 */
	private Integer idProp_rdn=null, idProp_fecha=null, idProp_cantidad_total=null, idProp_devuelto_metalico=null, idProp_entregado_metalico=null, idProp_devuelto_tarjeta=null,
					idProp_entregado_tarjeta=null, idProp_total_iva=null, idProp_importe=null, idProp_base=null, idProp_origen=null, idProp_ticket_venta=null,
					idProp_descuento=null, idProp_precio=null, idProp_concepto=null, idProp_cantidad=null, idProp_producto=null, idProp_iva=null,
					idProp_documento=null, idProp_almacen_stock=null, idProp_pvp_iva_incluido=null, idProp_familia=null, idProp_subfamilia=null, idProp_marca=null,
					idProp_precios_compra=null, idProp_fecha_alta=null;
	
	/**
	 * Only reads the six settings from dataEngine and keeps the connection factory; no SQL runs
	 * until startDump.
	 */
	public DumpData(FactoryConnectionDB factConnDB, DataEngine dataEngine) {
		this.factConnDB=factConnDB;
		this.idtos=dataEngine.getIdtos();
		this.idtosChildren=dataEngine.getIdtosChildren();
		this.idPropFecha=dataEngine.getIdPropFecha();
		this.idPropLink=dataEngine.getIdPropLink();
		this.idtoStock=dataEngine.getIdtoStock();
		this.idtosGenero=dataEngine.getIdtosGenero();
	}
	
	/**
	 * Once the tables are created, the rest of the dump runs between START TRANSACTION and COMMIT
	 * on the same connection, since MySQL commits at every CREATE or DROP TABLE. An exception ends
	 * the method before the COMMIT, and the open transaction is rolled back when the connection
	 * closes.
	 */
	public void startDump() throws SQLException, NamingException{
		// Must come first, since the select below reads ticket and the later steps write into the
		// work tables created here.
		createTemporalTable();
		// Groups existing tickets by the last three characters of IDO and keeps the highest IDO
		// for each group. For example, if ticket holds 120001 and 150001, the suffix '001' yields
		// max 150001. Only suffixes already present in ticket produce a row.
		String select="select max(IDO),substring(IDO,length(IDO)-2,3) as sufijo from ticket group by substring(IDO,length(IDO)-2,3)";
		// Each result row holds the max IDO as text in column 0 and the three-character suffix in
		// column 1. On the first run ticket is empty, so the loop does nothing and the insert
		// below queues everything.
		List<List<String>> list=DBQueries.executeQuery(factConnDB, select);
		for(List<String> row:list){
			int ido=Integer.parseInt(row.get(0));
			String origen=row.get(1);
			// Queues only the tickets with this suffix whose id is above the highest one already
			// copied. With max 150001 and suffix '001', ticket 160001 is queued and 140001 is not.
			insertIdos(ido, origen);
		}
		// Suffixes with no ticket yet, such as every one on the first run, queue all their tickets.
		DBQueries.executeUpdate(factConnDB, "insert into ticket_idos select id_o from o_datos_atrib "+
						"where FIND_IN_SET(id_to, ?) and FIND_IN_SET(property, ?) "+
						"and substring(id_o,length(id_o)-2,3) not in(select substring(IDO,length(IDO)-2,3) from ticket)",
						idtos, idPropFecha);
		// Needs ticket_idos complete, because the lines are found through the tickets queued
		// there.
		insertIdosLineas();
		// Reads ticket_idos and ticket_linea_idos, so it has to run after both are filled and
		// before they are dropped.
		insertData();
		dropTemporalTable();
		DBQueries.execute(factConnDB, "COMMIT;");
	}
	
	// MÉTODOS PRIVADOS
	private void createTemporalTable() throws SQLException, NamingException{
		// One row per product: its descriptive data, purchase price and date, plus four totals.
		// The totals start at 0 and insertData fills them in later.
		String sql="CREATE TABLE IF NOT EXISTS genero ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"rdn varchar(100) DEFAULT NULL, "+
					"pvp_iva_incluido double DEFAULT NULL, "+
					"familia_IDO int(10) unsigned DEFAULT NULL, "+
					"familia varchar(100) DEFAULT NULL, "+
					"subfamilia_IDO int(10) unsigned DEFAULT NULL, "+
					"subfamilia varchar(100) DEFAULT NULL, "+
					"marca_IDO int(10) unsigned DEFAULT NULL, "+
					"marca varchar(100) DEFAULT NULL, "+
					"precio_compra double DEFAULT NULL, "+
					"fecha_alta datetime DEFAULT NULL, "+
					"importe_compras double DEFAULT NULL, "+
					"ingreso_albaranes double DEFAULT NULL, "+
					"ingreso_presupuestos double DEFAULT NULL, "+
					"ingreso_tickets double DEFAULT NULL, "+
					"PRIMARY KEY (IDO) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		
		DBQueries.execute(factConnDB, sql);
		// Per-product income, split by source. Kept apart from genero so the sums can be built
		// before they are copied across.
		sql="CREATE TABLE IF NOT EXISTS genero_importes ( "+
					"IDO_producto int(10) unsigned NOT NULL, "+
					"ingreso_albaranes double DEFAULT NULL, "+
					"ingreso_presupuestos double DEFAULT NULL, "+
					"ingreso_tickets double DEFAULT NULL, "+
					"PRIMARY KEY (IDO_producto) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// Per-product quantity received, used to compute importe_compras in genero.
		sql="CREATE TABLE IF NOT EXISTS genero_cantidad ( "+
					"IDO_producto int(10) unsigned NOT NULL, "+
					"cantidad_entradas double DEFAULT NULL, "+
					"PRIMARY KEY (IDO_producto) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// One row per stock object, with its product and warehouse.
		sql="CREATE TABLE IF NOT EXISTS stock ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"rdn varchar(100) DEFAULT NULL, "+
					"cantidad double DEFAULT NULL, "+
					"producto_IDO int(10) unsigned DEFAULT NULL, "+
					"producto varchar(100) DEFAULT NULL, "+
					"almacen_IDO int(10) unsigned DEFAULT NULL, "+
					"almacen varchar(100) DEFAULT NULL, "+
					"PRIMARY KEY (IDO), "+
					"KEY FK_stock_1 (producto_IDO)"+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// Never emptied, so it builds up across runs; each run adds only the newer ticket ids
		// chosen through ticket_idos.
		sql= "CREATE TABLE IF NOT EXISTS ticket ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"rdn varchar(100) DEFAULT NULL, "+
					"fecha datetime DEFAULT NULL, "+
					"cantidad_total double DEFAULT NULL, "+
					"devuelto_metalico double DEFAULT NULL, "+
					"entregado_metalico double DEFAULT NULL, "+
					"devuelto_tarjeta double DEFAULT NULL, "+
					"entregado_tarjeta double DEFAULT NULL, "+
					"total_iva double DEFAULT NULL, "+
					"importe double DEFAULT NULL, "+
					"base double DEFAULT NULL, "+
					"origen_IDO int(10) unsigned DEFAULT NULL, "+
					"origen varchar(100) DEFAULT NULL, "+
					"ticket_venta int(10) unsigned DEFAULT NULL, "+
					"PRIMARY KEY (IDO) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		sql= "CREATE TABLE IF NOT EXISTS ticket_linea ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"rdn varchar(100) DEFAULT NULL, "+
					"descuento double DEFAULT NULL, "+
					"precio double DEFAULT NULL, "+
					"concepto varchar(100) DEFAULT NULL, "+
					"importe double DEFAULT NULL, "+
					"cantidad double DEFAULT NULL, "+
					"producto_IDO int(10) unsigned DEFAULT NULL, "+
					"producto varchar(100) DEFAULT NULL, "+
					"iva_IDO int(10) unsigned DEFAULT NULL, "+
					"iva varchar(100) DEFAULT NULL, "+
					"documento int(10) unsigned DEFAULT NULL, "+
					"PRIMARY KEY (IDO), "+
					"KEY FK_ticket_linea_1 (documento),"+
					"KEY FK_ticket_linea_2 (producto_IDO)"+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// Same columns as ticket, and filled from the same work list in insertData.
		sql= "CREATE TABLE IF NOT EXISTS ticket2 ( "+
				"IDO int(10) unsigned NOT NULL, "+
				"rdn varchar(100) DEFAULT NULL, "+
				"fecha datetime DEFAULT NULL, "+
				"cantidad_total double DEFAULT NULL, "+
				"devuelto_metalico double DEFAULT NULL, "+
				"entregado_metalico double DEFAULT NULL, "+
				"devuelto_tarjeta double DEFAULT NULL, "+
				"entregado_tarjeta double DEFAULT NULL, "+
				"total_iva double DEFAULT NULL, "+
				"importe double DEFAULT NULL, "+
				"base double DEFAULT NULL, "+
				"origen_IDO int(10) unsigned DEFAULT NULL, "+
				"origen varchar(100) DEFAULT NULL, "+
				"ticket_venta int(10) unsigned DEFAULT NULL, "+
				"PRIMARY KEY (IDO) "+
			") ENGINE=InnoDB DEFAULT CHARSET=latin1";
	DBQueries.execute(factConnDB, sql);
	sql= "CREATE TABLE IF NOT EXISTS ticket2_linea ( "+
				"IDO int(10) unsigned NOT NULL, "+
				"rdn varchar(100) DEFAULT NULL, "+
				"descuento double DEFAULT NULL, "+
				"precio double DEFAULT NULL, "+
				"concepto varchar(100) DEFAULT NULL, "+
				"importe double DEFAULT NULL, "+
				"cantidad double DEFAULT NULL, "+
				"producto_IDO int(10) unsigned DEFAULT NULL, "+
				"producto varchar(100) DEFAULT NULL, "+
				"iva_IDO int(10) unsigned DEFAULT NULL, "+
				"iva varchar(100) DEFAULT NULL, "+
				"documento int(10) unsigned DEFAULT NULL, "+
				"PRIMARY KEY (IDO), "+
				"KEY FK_ticket2_linea_1 (documento),"+
				"KEY FK_ticket2_linea_2 (producto_IDO)"+
			") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// Dropping before the CREATE without IF NOT EXISTS ensures the work list starts empty even
		// if an earlier run stopped before dropTemporalTable.
		String dropTable="DROP TABLE IF EXISTS ticket_idos";
		DBQueries.execute(factConnDB, dropTable);
		sql="CREATE TABLE ticket_idos ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"PRIMARY KEY (IDO) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		dropTable="DROP TABLE IF EXISTS ticket_linea_idos";
		DBQueries.execute(factConnDB, dropTable);
		sql="CREATE TABLE ticket_linea_idos ( "+
					"IDO int(10) unsigned NOT NULL, "+
					"PRIMARY KEY (IDO) "+
				") ENGINE=InnoDB DEFAULT CHARSET=latin1";
		DBQueries.execute(factConnDB, sql);
		// Emptied after the last CREATE, inside the transaction, so a failed dump leaves them as they
		// were.
		DBQueries.execute(factConnDB, "START TRANSACTION;");
		String deleteTable="DELETE FROM genero";
		DBQueries.execute(factConnDB, deleteTable);
		deleteTable="DELETE FROM genero_importes";
		DBQueries.execute(factConnDB, deleteTable);
		deleteTable="DELETE FROM genero_cantidad";
		DBQueries.execute(factConnDB, deleteTable);
		deleteTable="DELETE FROM stock";
		DBQueries.execute(factConnDB, deleteTable);
	}
	
	/**
	 * ido is the highest id already in ticket for the three-character suffix origen. origen is
	 * spliced between quotes, so it is compared as text.
	 */
	private void insertIdos(int ido, String origen) throws SQLException, NamingException{
		// The property filter on idPropFecha picks one attribute row per ticket, which yields one
		// entry per id_o. The suffix is compared as the last three characters of the id's text
		// form, matching how startDump grouped ticket.
		String insert1="insert into ticket_idos select id_o from o_datos_atrib "+
						"where id_to in("+idtos+") and property="+idPropFecha+" "+
						"and id_o>"+ido+" "+
						"and substring(id_o,length(id_o)-2,3)='"+origen+"'";
		DBQueries.executeUpdate(factConnDB, insert1);
	}
	
	/**
	 * Collects the line ids of the queued tickets. For each queued ticket it takes the link
	 * property's val_num, the id of the object pointed to. Only links whose value_cls is one of
	 * the line classes in idtosChildren count.
	 */
	private void insertIdosLineas() throws SQLException, NamingException{
		String insert2="insert into ticket_linea_idos select val_num from o_datos_atrib "+
						"where id_to in("+idtos+") "+
						"and property="+idPropLink+" "+
						"and id_o in(select IDO from ticket_idos) "+
						"and value_cls in("+idtosChildren+")";
		DBQueries.executeUpdate(factConnDB, insert2);
	}
	
	/**
	 * Builds every report table through pivot queries. Each "max(case when a.property=X then col
	 * else null end)" grouped by id_o picks that object's value for property X. For example, rows
	 * (500, rdn, 'T1') and (500, importe, 12.5) become one row with rdn 'T1' and importe 12.5.
	 * References give two columns: the id from val_num and the text from val_texto.
	 */
	private void insertData() throws SQLException, NamingException{
		String selectProperties="select prop, name from properties "+
				"where name in('rdn', 'fecha', 'cantidad_total', 'devuelto_metálico', 'entregado_metálico', 'devuelto_tarjeta', 'entregado_tarjeta', 'total_iva', 'importe', 'base', "+
				"'origen', 'ticket_venta', 'descuento', 'precio', 'concepto', 'cantidad', 'producto', 'iva', 'documento', 'almacén_stock', "+
				"'pvp_iva_incluido', 'familia', 'subfamilia', 'marca', 'precios_compra', 'fecha_alta')";
		List<List<String>> list=DBQueries.executeQuery(factConnDB, selectProperties);
		// A name can match more than one properties row; the last row read then wins. Names in the
		// list with no row leave their field null.
		for(List<String> row:list){
			Integer prop=Integer.parseInt(row.get(0));
			String name=row.get(1);
			if(name.equals("rdn")) idProp_rdn=prop;
			else if(name.equals("fecha")) idProp_fecha=prop;
			else if(name.equals("cantidad_total")) idProp_cantidad_total=prop;
			else if(name.equals("devuelto_metálico")) idProp_devuelto_metalico=prop;
			else if(name.equals("entregado_metálico")) idProp_entregado_metalico=prop;
			else if(name.equals("devuelto_tarjeta")) idProp_devuelto_tarjeta=prop;
			else if(name.equals("entregado_tarjeta")) idProp_entregado_tarjeta=prop;
			else if(name.equals("total_iva")) idProp_total_iva=prop;
			else if(name.equals("importe")) idProp_importe=prop;
			else if(name.equals("base")) idProp_base=prop;
			else if(name.equals("origen")) idProp_origen=prop;
			else if(name.equals("ticket_venta")) idProp_ticket_venta=prop;
			else if(name.equals("descuento")) idProp_descuento=prop;
			else if(name.equals("precio")) idProp_precio=prop;
			else if(name.equals("fecha_alta")) idProp_fecha_alta=prop;
			else if(name.equals("concepto")) idProp_concepto=prop;
			else if(name.equals("cantidad")) idProp_cantidad=prop;
			else if(name.equals("producto")) idProp_producto=prop;
			else if(name.equals("iva")) idProp_iva=prop;
			else if(name.equals("documento")) idProp_documento=prop;
			else if(name.equals("almacén_stock")) idProp_almacen_stock=prop;
			else if(name.equals("pvp_iva_incluido")) idProp_pvp_iva_incluido=prop;
			else if(name.equals("familia")) idProp_familia=prop;
			else if(name.equals("subfamilia")) idProp_subfamilia=prop;
			else if(name.equals("marca")) idProp_marca=prop;
			else if(name.equals("precios_compra")) idProp_precios_compra=prop;
		}
		// Resolves the class ids that the sums below use to tell suppliers' prices, customer
		// delivery notes, quotes, item lines, goods receipts and lines apart.
		String selectIdtos="select idto, name from clases where name in('PRECIO_PROVEEDOR', 'ALBARÁN_CLIENTE', 'PRESUPUESTO_VENTA', 'LÍNEA_ARTÍCULOS', 'ENTRADA_MERCANCIA', 'LÍNEA')";
		list=DBQueries.executeQuery(factConnDB, selectIdtos);
		for(List<String> row:list){
			Integer idto=Integer.parseInt(row.get(0));
			String name=row.get(1);
			if(name.equals("PRECIO_PROVEEDOR")) idtoPrecioProveedor=idto;
			else if(name.equals("ALBARÁN_CLIENTE")) idtoAlbaranCliente=idto;
			else if(name.equals("PRESUPUESTO_VENTA")) idtoPresupuestoVenta=idto;
			else if(name.equals("LÍNEA_ARTÍCULOS")) idtoLineaArticulos=idto;
			else if(name.equals("ENTRADA_MERCANCIA")) idtoEntradaMercancia=idto;
			else if(name.equals("LÍNEA")) idtoLinea=idto;
		}
		// Pivots every object of the idtosGenero classes into one genero row. The two left joins
		// follow the product's precios_compra reference (a2.val_num) to a PRECIO_PROVEEDOR object
		// and read its precio. precio_compra takes the highest such price, or 0 when there is
		// none. For example, prices 4.0 and 5.5 give 5.5. fecha_alta is stored as seconds in q_min
		// and converted with FROM_UNIXTIME. The four totals are inserted as 0.
		String insertGenero="insert into genero(IDO,rdn,pvp_iva_incluido,familia_IDO,familia,subfamilia_IDO,subfamilia,marca_IDO,marca,precio_compra,fecha_alta, importe_compras,ingreso_albaranes,ingreso_presupuestos,ingreso_tickets)\n" +
					"select max(a.id_o) as ido,\n" +
					"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n" +
					"max(case when a.property="+idProp_pvp_iva_incluido+" then a.q_min else null end) as pvp_iva_incluido,\n" +
					"max(case when a.property="+idProp_familia+" then a.val_num else null end) as familia_IDO,\n" +
					"max(case when a.property="+idProp_familia+" then a.val_texto else null end) as familia,\n" +
					"max(case when a.property="+idProp_subfamilia+" then a.val_num else null end) as subfamilia_IDO,\n" +
					"max(case when a.property="+idProp_subfamilia+" then a.val_texto else null end) as subfamilia,\n" +
					"max(case when a.property="+idProp_marca+" then a.val_num else null end) as marca_IDO,\n" +
					"max(case when a.property="+idProp_marca+" then a.val_texto else null end) as marca,\n" +
					"max(case when a3.property="+idProp_precio+" then a3.q_min else 0 end) as precio_compra,\n" +
					"max(case when a.property="+idProp_fecha_alta+" then FROM_UNIXTIME(a.q_min) else null end) as fecha_alta,\n" +
					"0, 0, 0, 0\n" +
					"from o_datos_atrib as a\n" +
					"left join o_datos_atrib as a2 on(a.id_o=a2.id_o and a2.property="+idProp_precios_compra+")\n" +
					"left join o_datos_atrib as a3 on(a2.val_num=a3.id_o and a3.id_to="+idtoPrecioProveedor+" and a3.property="+idProp_precio+")\n" +
					"where a.id_to in("+idtosGenero+")\n" +
					"group by a.id_o";
		DBQueries.executeUpdate(factConnDB, insertGenero);
		// The inner query pivots each LÍNEA_ARTÍCULOS object into its importe, its document's
		// class (from value_cls) and its product. The outer query keeps only lines on delivery
		// notes or quotes and sums importe per product by document class. For example, lines of 10
		// and 3 on delivery notes and 5 on a quote give ingreso_albaranes 13 and
		// ingreso_presupuestos 5.
		String insertGeneroImportes=
					"insert into genero_importes(IDO_producto, ingreso_albaranes, ingreso_presupuestos)\n"+
					"select producto,\n"+
					"sum(case when documentoClase="+idtoAlbaranCliente+" then importe else 0 end) as sumAlbaranCliente,\n"+
					"sum(case when documentoClase="+idtoPresupuestoVenta+" then importe else 0 end) as sumPresupuestoVenta\n"+
					"from (\n"+
					"select max(a.id_o) as ido,\n"+
					"max(case when a.property="+idProp_importe+" then a.q_min else null end) as importe,\n"+
					"max(case when a.property="+idProp_documento+" then a.value_cls else null end) as documentoClase,\n"+
					"max(case when a.property="+idProp_producto+" then a.val_num else null end) as producto\n"+
					"from o_datos_atrib as a\n"+
					"where a.id_to="+idtoLineaArticulos+" and a.property in("+idProp_importe+","+idProp_documento+","+idProp_producto+")\n"+
					"group by a.id_o\n"+
					") as h\n"+
					"where documentoClase in("+idtoAlbaranCliente+","+idtoPresupuestoVenta+")\n"+
					"group by producto";
		DBQueries.executeUpdate(factConnDB, insertGeneroImportes);
		// The insert above leaves ingreso_tickets at its NULL default. Setting 0 here means
		// products with no ticket lines hold 0 rather than NULL once the ticket sum runs.
		String updateTicket=
				"UPDATE genero_importes as g\n"+
				"SET g.ingreso_tickets = 0";
		DBQueries.executeUpdate(factConnDB, updateTicket);		
		
		// Same pivot as genero_importes, applied to LÍNEA objects. It sums cantidad per product
		// over the lines whose document class is ENTRADA_MERCANCIA.
		String insertGeneroCantidad=
				"insert into genero_cantidad(IDO_producto, cantidad_entradas)\n"+
				"select producto,\n"+
				"sum(cantidad) as sumCantidadEntrada\n"+
				"from (\n"+
				"select max(a.id_o) as ido,\n"+
				"max(case when a.property="+idProp_cantidad+" then a.q_min else null end) as cantidad,\n"+
				"max(case when a.property="+idProp_documento+" then a.value_cls else null end) as documentoClase,\n"+
				"max(case when a.property="+idProp_producto+" then a.val_num else null end) as producto\n"+
				"from o_datos_atrib as a\n"+
				"where a.id_to="+idtoLinea+" and a.property in("+idProp_cantidad+","+idProp_documento+","+idProp_producto+")\n"+
				"group by a.id_o\n"+
				") as h\n"+
				"where documentoClase in("+idtoEntradaMercancia+")\n"+
				"group by producto";
		DBQueries.executeUpdate(factConnDB, insertGeneroCantidad);
		// Purchase cost is price times quantity received. For example, 5.5 * 20 gives 110.
		// Products with no genero_cantidad row keep the 0 from the genero insert.
		String update1="update genero as g, genero_cantidad as c\n"+
						"set g.importe_compras=g.precio_compra*c.cantidad_entradas\n"+
						"where g.IDO=c.IDO_producto";
		DBQueries.executeUpdate(factConnDB, update1);
		// These copies from genero_importes, and the one of ingreso_tickets below, leave genero's 0
		// in place for products without a genero_importes row.
		String update2="update genero as g, genero_importes as i\n"+
						"set g.ingreso_albaranes=i.ingreso_albaranes\n"+
						"where g.IDO=i.IDO_producto";
		DBQueries.executeUpdate(factConnDB, update2);
		String update3="update genero as g, genero_importes as i\n"+
					"set g.ingreso_presupuestos=i.ingreso_presupuestos\n"+
					"where g.IDO=i.IDO_producto";
		DBQueries.executeUpdate(factConnDB, update3);

		// Pivots each idtoStock object. The outer filter drops stock objects that have no
		// warehouse or no product reference.
		String insertStock=
				"insert into stock(IDO,rdn,cantidad,producto_IDO,producto,almacen_IDO,almacen)\n"+
				"select ido, rdn, cantidad_total, producto_IDO, producto, almacen_IDO, almacen from (\n"+
				"select max(a.id_o) as ido,\n"+
				"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n"+
				"max(case when a.property="+idProp_cantidad+" then a.q_min else null end) as cantidad_total,\n"+
				"max(case when a.property="+idProp_producto+" then a.val_num else null end) as producto_IDO,\n"+
				"max(case when a.property="+idProp_producto+" then a.val_texto else null end) as producto,\n"+
				"max(case when a.property="+idProp_almacen_stock+" then a.val_num else null end) as almacen_IDO,\n"+
				"max(case when a.property="+idProp_almacen_stock+" then a.val_texto else null end) as almacen\n"+
				"from o_datos_atrib as a\n"+
				"where a.id_to="+idtoStock+"\n"+
				"group by a.id_o\n"+
				") as h where almacen_IDO is not null and producto_IDO is not null";
		DBQueries.executeUpdate(factConnDB, insertStock);

		// Copies only the tickets queued in ticket_idos, one row per id_o; fecha comes from q_min
		// through FROM_UNIXTIME.
		String insert1="insert into ticket(IDO,rdn,fecha,cantidad_total,devuelto_metalico,entregado_metalico,devuelto_tarjeta,entregado_tarjeta,total_iva,importe,base,origen_IDO,origen,ticket_venta)\n"+
						"select max(a.id_o) as ido,\n"+
						"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n"+
						"max(case when a.property="+idProp_fecha+" then FROM_UNIXTIME(a.q_min) else null end) as fecha,\n"+
						"max(case when a.property="+idProp_cantidad_total+" then a.q_min else null end) as cantidad_total,\n"+
						"max(case when a.property="+idProp_devuelto_metalico+" then a.q_min else null end) as devuelto_metalico,\n"+
						"max(case when a.property="+idProp_entregado_metalico+" then a.q_min else null end) as entregado_metalico,\n"+
						"max(case when a.property="+idProp_devuelto_tarjeta+" then a.q_min else null end) as devuelto_tarjeta,\n"+
						"max(case when a.property="+idProp_entregado_tarjeta+" then a.q_min else null end) as entregado_tarjeta,\n"+
						"max(case when a.property="+idProp_total_iva+" then a.q_min else null end) as total_iva,\n"+
						"max(case when a.property="+idProp_importe+" then a.q_min else null end) as importe,\n"+
						"max(case when a.property="+idProp_base+" then a.q_min else null end) as base,\n"+
						"max(case when a.property="+idProp_origen+" then a.val_num else null end) as origen_IDO,\n"+
						"max(case when a.property="+idProp_origen+" then a.val_texto else null end) as origen,\n"+
						"max(case when a.property="+idProp_ticket_venta+" then a.val_num else null end) as ticket_venta\n"+
						"from o_datos_atrib as a\n"+
						"where a.id_to in("+idtos+") and a.id_o in(select ido from ticket_idos)\n"+
						"group by a.id_o";
		DBQueries.executeUpdate(factConnDB, insert1);
		// Copies only the lines queued in ticket_linea_idos. documento is taken from val_num, so
		// it holds the id of the ticket the line belongs to.
		String insert2="insert into ticket_linea(IDO, rdn, descuento, precio, concepto, importe,cantidad, producto_IDO, producto, iva_IDO, iva, documento)\n"+
						"select max(a.id_o) as ido,\n"+
						"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n"+
						"max(case when a.property="+idProp_descuento+" then a.q_min else null end) as descuento,\n"+
						"max(case when a.property="+idProp_precio+" then a.q_min else null end) as precio,\n"+
						"max(case when a.property="+idProp_concepto+" then a.val_texto else null end) as concepto,\n"+
						"max(case when a.property="+idProp_importe+" then a.q_min else null end) as importe,\n"+
						"max(case when a.property="+idProp_cantidad+" then a.q_min else null end) as cantidad,\n"+
						"max(case when a.property="+idProp_producto+" then a.val_num else null end) as producto_IDO,\n"+
						"max(case when a.property="+idProp_producto+" then a.val_texto else null end) as producto,\n"+
						"max(case when a.property="+idProp_iva+" then a.val_num else null end) as iva_IDO,\n"+
						"max(case when a.property="+idProp_iva+" then a.val_texto else null end) as iva,\n"+
						"max(case when a.property="+idProp_documento+" then a.val_num else null end) as documento\n"+
						"from o_datos_atrib as a\n"+
						"where a.id_to in("+idtosChildren+") and a.id_o in(select ido from ticket_linea_idos)\n"+
						"group by a.id_o";
		// From here on, ticket_linea holds this run's lines as well as those from earlier runs.
		DBQueries.executeUpdate(factConnDB, insert2);
		// Products sold only through tickets get a genero_importes row, so that the sum below
		// reaches them too.
		DBQueries.executeUpdate(factConnDB, "insert into genero_importes(IDO_producto, ingreso_albaranes, ingreso_presupuestos, ingreso_tickets)\n"+
					"select distinct tl.producto_IDO, 0, 0, 0 from ticket_linea as tl\n"+
					"where tl.producto_IDO is not null and tl.producto_IDO not in(select IDO_producto from genero_importes)");
		// Sums ticket_linea once this run's lines are in.
		updateTicket="UPDATE genero_importes as g\n"+
					"INNER JOIN (\n"+
					"SELECT ifnull(sum(tl.importe),0) as imp, tl.producto_IDO as prod\n"+
					"FROM ticket_linea as tl\n"+
					"GROUP BY tl.producto_IDO\n"+
					") AS m\n"+
					"ON (g.IDO_producto=m.prod)\n"+
					"SET g.ingreso_tickets = m.imp";
		// Sums importe over all of ticket_linea per product, earlier runs included. The inner join
		// touches only products with lines, so the others keep the 0 set above. Lines with a NULL
		// product form a group that matches no row.
		DBQueries.executeUpdate(factConnDB, updateTicket);
		// Must follow the ticket sum above, or genero would get the 0s set earlier instead of the
		// totals.
		String update4="update genero as g, genero_importes as i\n"+
				"set g.ingreso_tickets=i.ingreso_tickets\n"+
				"where g.IDO=i.IDO_producto";
		DBQueries.executeUpdate(factConnDB, update4);
		// Fills ticket2 with the same rows inserted into ticket in this run, read again from
		// o_datos_atrib through ticket_idos.
		insert1="insert into ticket2(IDO,rdn,fecha,cantidad_total,devuelto_metalico,entregado_metalico,devuelto_tarjeta,entregado_tarjeta,total_iva,importe,base,origen_IDO,origen,ticket_venta)\n"+
				"select max(a.id_o) as ido,\n"+
				"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n"+
				"max(case when a.property="+idProp_fecha+" then FROM_UNIXTIME(a.q_min) else null end) as fecha,\n"+
				"max(case when a.property="+idProp_cantidad_total+" then a.q_min else null end) as cantidad_total,\n"+
				"max(case when a.property="+idProp_devuelto_metalico+" then a.q_min else null end) as devuelto_metalico,\n"+
				"max(case when a.property="+idProp_entregado_metalico+" then a.q_min else null end) as entregado_metalico,\n"+
				"max(case when a.property="+idProp_devuelto_tarjeta+" then a.q_min else null end) as devuelto_tarjeta,\n"+
				"max(case when a.property="+idProp_entregado_tarjeta+" then a.q_min else null end) as entregado_tarjeta,\n"+
				"max(case when a.property="+idProp_total_iva+" then a.q_min else null end) as total_iva,\n"+
				"max(case when a.property="+idProp_importe+" then a.q_min else null end) as importe,\n"+
				"max(case when a.property="+idProp_base+" then a.q_min else null end) as base,\n"+
				"max(case when a.property="+idProp_origen+" then a.val_num else null end) as origen_IDO,\n"+
				"max(case when a.property="+idProp_origen+" then a.val_texto else null end) as origen,\n"+
				"max(case when a.property="+idProp_ticket_venta+" then a.val_num else null end) as ticket_venta\n"+
				"from o_datos_atrib as a\n"+
				"where a.id_to in("+idtos+") and a.id_o in(select ido from ticket_idos)\n"+
				"group by a.id_o";
		DBQueries.executeUpdate(factConnDB, insert1);
		// Same rows as this run's ticket_linea insert, read through ticket_linea_idos, so
		// ticket2_linea keeps in step with ticket2.
		insert2="insert into ticket2_linea(IDO, rdn, descuento, precio, concepto, importe,cantidad, producto_IDO, producto, iva_IDO, iva, documento)\n"+
				"select max(a.id_o) as ido,\n"+
				"max(case when a.property="+idProp_rdn+" then a.val_texto else null end) as rdn,\n"+
				"max(case when a.property="+idProp_descuento+" then a.q_min else null end) as descuento,\n"+
				"max(case when a.property="+idProp_precio+" then a.q_min else null end) as precio,\n"+
				"max(case when a.property="+idProp_concepto+" then a.val_texto else null end) as concepto,\n"+
				"max(case when a.property="+idProp_importe+" then a.q_min else null end) as importe,\n"+
				"max(case when a.property="+idProp_cantidad+" then a.q_min else null end) as cantidad,\n"+
				"max(case when a.property="+idProp_producto+" then a.val_num else null end) as producto_IDO,\n"+
				"max(case when a.property="+idProp_producto+" then a.val_texto else null end) as producto,\n"+
				"max(case when a.property="+idProp_iva+" then a.val_num else null end) as iva_IDO,\n"+
				"max(case when a.property="+idProp_iva+" then a.val_texto else null end) as iva,\n"+
				"max(case when a.property="+idProp_documento+" then a.val_num else null end) as documento\n"+
				"from o_datos_atrib as a\n"+
				"where a.id_to in("+idtosChildren+") and a.id_o in(select ido from ticket_linea_idos)\n"+
				"group by a.id_o";
		DBQueries.executeUpdate(factConnDB, insert2);
	}
	
	/**
	 * Removes the two work lists once insertData has read them. createTemporalTable drops them as
	 * well, so a run that stopped early does not stop the next run.
	 */
	private void dropTemporalTable() throws SQLException, NamingException{
		String dropTable1="DROP TABLE IF EXISTS ticket_idos";
		DBQueries.execute(factConnDB, dropTable1);
		String dropTable2="DROP TABLE IF EXISTS ticket_linea_idos";
		DBQueries.execute(factConnDB, dropTable2);
	}
	
}
