CREATE TABLE assaabloy_ipr3_database_version (ipr3_id varchar(255) PRIMARY KEY, ipr3_module varchar(255) NOT NULL, ipr3_version integer NOT NULL);
CREATE TABLE assaabloy_ipr3_sargentuser (ipr3_id varchar(255) PRIMARY KEY, ipr3_userid varchar(255), ipr3_doorid varchar(255), ipr3_position integer, ipr3_status varchar(255), ipr3_usertype varchar(255), ipr3_credential varchar(255));
CREATE TABLE assaabloy_ipr3_s2door (ipr3_id varchar(255) PRIMARY KEY, ipr3_middlewaredoorid varchar(255), ipr3_serialnumber varchar(255));
INSERT INTO assaabloy_ipr3_database_version (ipr3_id, ipr3_module, ipr3_version) VALUES ('sargent/postgresqldialect', 'sargent', 5);
