/*
 * Identifies which supported database a JDBC connection points at and runs column-altering DDL in
 * that database's dialect. getDatabase maps the driver's product name to a constant. Callers then
 * invoke alterTable on that constant, which builds the dialect-specific ALTER TABLE text and
 * passes it to the shared executeScript helper. The is/isNot methods let callers branch on the
 * detected product.
 */
package br.com.zenmeren.util.bd.enums;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public enum DATABASE_PRODUCT {
	POSTGRESQL("PostgreSQL", "postgres"){
		@Override
		public void alterTable(Connection connection, String table, String definition) throws SQLException {
			// The definition is inserted verbatim. For example, table "cliente" with "nome TYPE
			// varchar(100)" gives "ALTER TABLE cliente ALTER COLUMN nome TYPE varchar(100)".
			String script = "ALTER TABLE " + table + " ALTER COLUMN " + definition;
			executeScript(connection, script);
		}
	}, ORACLE("Oracle", "oracle"){
		@Override
		public void alterTable(Connection connection, String table, String definition) throws SQLException {
			// Oracle takes the column definition inside MODIFY ( ... ) rather than ALTER COLUMN.
			String script = "ALTER TABLE " + table + " MODIFY ( " + definition + ")";
			executeScript(connection, script);
		}
	}, SQLSERVER("SQL Server", "microsoft sql server"){
		@Override
		public void alterTable(Connection connection, String table, String definition) throws SQLException {
			// The table is qualified with the dbo schema, so callers pass the bare table name.
			String script = "ALTER TABLE dbo." + table + " ALTER COLUMN " + definition;
			executeScript(connection, script);
		}
	}, DB2("IBM DB2", "db2"){
		@Override
		public void alterTable(Connection connection, String table, String definition) {
			// Callers that detect DB2 get this unchecked exception instead of any DDL being run.
			throw new NotImplementedException("Acao nao implementada para DB2");
		}
	};

	public static final int LIMIT_CLAUSE_IN_ORACLE = 1000;
	public static final int LIMIT_CLAUSE_IN_POSTGRES = 30000;
	
	private static final Logger LOG = Logger.getLogger(DATABASE_PRODUCT.class);

	private String productName;
	private String simpleName;

	private DATABASE_PRODUCT(String productName) {
		setProductName(productName);
	}

	private DATABASE_PRODUCT(String productName, String simpleName) {
		setProductName(productName);
		setSimpleName(simpleName);
	}

	/**
	 * Matches lowercased substrings in a fixed order. For example, "Microsoft SQL Server" becomes
	 * "microsoft sql server", which contains SQLSERVER's simple name. A name that matches none of
	 * the constants ends in IllegalStateException.
	 */
	public static DATABASE_PRODUCT getDatabase(Connection connection) throws SQLException {
		String databaseProductName = connection.getMetaData().getDatabaseProductName();
		
		databaseProductName = databaseProductName.toLowerCase();
		
		if (databaseProductName.contains(POSTGRESQL.simpleName)) {
			return POSTGRESQL;
			
		} else if (databaseProductName.contains(SQLSERVER.simpleName)) {
			return SQLSERVER;
			
		} else if (databaseProductName.contains(ORACLE.simpleName)) {
			return ORACLE;
			
		}  else if (databaseProductName.contains(DB2.simpleName)) {
			return DB2;
		}
		
		throw new IllegalStateException("Database not supported: " + databaseProductName);
	}

	private static void executeScript(Connection connection, String script) throws SQLException {
		// The statement is closed whether or not the update succeeds. Failures are logged and the
		// same SQLException is rethrown to the caller.
		try (PreparedStatement ps = connection.prepareStatement(script)){
			ps.executeUpdate();
		
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			
			throw e;
		}
	}

	public abstract void alterTable(Connection connection, String table, String definition) throws SQLException;
	
	public String getProductName() {
		return productName;
	}

	private void setProductName(String productName) {
		this.productName = productName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	private void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}
	
	public boolean isNotPostgres() {
		return !isPostgres();
	}
	
	public boolean isPostgres() {
		// Enum constants are singletons, so equals here is an identity check.
		return this.equals(DATABASE_PRODUCT.POSTGRESQL);
	}
	
	public boolean isNotOracle() {
		return !isOracle();
	}
	
	public boolean isOracle() {
		return this.equals(DATABASE_PRODUCT.ORACLE);
	}
	
	public boolean isNotSQLServer() {
		return !isSQLServer();
	}
	
	public boolean isSQLServer() {
		return this.equals(DATABASE_PRODUCT.SQLSERVER);
	}
	
	public boolean isNotDB2() {
		return !isDB2();
	}
	
	public boolean isDB2() {
		return this.equals(DATABASE_PRODUCT.DB2);
	}
}
