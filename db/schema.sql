-- Tables of dyna<business>_dbo that the programs read and do not create.
CREATE TABLE IF NOT EXISTS clases (
	idto int(10) unsigned NOT NULL,
	name varchar(100) NOT NULL,
	PRIMARY KEY (idto)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS properties (
	prop int(10) unsigned NOT NULL,
	name varchar(100) NOT NULL,
	PRIMARY KEY (prop)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_herencias (
	id_to int(10) unsigned NOT NULL,
	id_to_padre int(10) unsigned NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS o_datos_atrib (
	id_to int(10) unsigned NOT NULL,
	id_o int(10) unsigned NOT NULL,
	property int(10) unsigned NOT NULL,
	val_num int(10) unsigned DEFAULT NULL,
	val_texto varchar(255) DEFAULT NULL,
	value_cls int(10) unsigned DEFAULT NULL,
	q_min double DEFAULT NULL,
	KEY (id_o)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS configuration (
	label varchar(100) NOT NULL,
	value varchar(255) DEFAULT NULL,
	PRIMARY KEY (label)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
