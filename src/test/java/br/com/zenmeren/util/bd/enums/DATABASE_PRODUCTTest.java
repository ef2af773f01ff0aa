/*
 * Connects to a real PostgreSQL database whose URL and login come from environment variables, and
 * is skipped when the URL is unset. It checks that DATABASE_PRODUCT detects the product from the
 * connection and that alterTable changes a column's type. An unknown column must surface as an
 * SQLException.
 */
package br.com.zenmeren.util.bd.enums;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** PostgreSQL from BACKEND_PG_URL, BACKEND_PG_USER and BACKEND_PG_PASSWORD (set by .ci/run). */
class DATABASE_PRODUCTTest {

	@Test
	void identificaPostgresEAlteraColuna() throws Exception {
		String url = System.getenv("BACKEND_PG_URL");
		assumeTrue(url != null, "BACKEND_PG_URL not set");
		try (Connection c = DriverManager.getConnection(url, System.getenv("BACKEND_PG_USER"),
				System.getenv("BACKEND_PG_PASSWORD"))) {
			DATABASE_PRODUCT banco = DATABASE_PRODUCT.getDatabase(c);
			assertEquals(DATABASE_PRODUCT.POSTGRESQL, banco);
			try (Statement st = c.createStatement()) {
				// A TEMP table lives only as long as this connection, so nothing is left behind in
				// the database.
				st.execute("CREATE TEMP TABLE produto_teste (nome varchar(10))");
			}
			banco.alterTable(c, "produto_teste", "nome TYPE varchar(60)");
			try (ResultSet rs = c.getMetaData().getColumns(null, null, "produto_teste", "nome")) {
				assertTrue(rs.next());
				assertEquals(60, rs.getInt("COLUMN_SIZE"));
			}
			assertThrows(SQLException.class, () -> banco.alterTable(c, "produto_teste", "inexistente TYPE int"));
		}
	}
}
