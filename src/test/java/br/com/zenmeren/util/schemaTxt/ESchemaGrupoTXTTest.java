/*
 * Defines fixed-width records with ESchemaGrupoTXT, fills fields and checks the formatted line,
 * the formatters used on their own, and the errors for an oversized value and for a gap between
 * fields.
 */
package br.com.zenmeren.util.schemaTxt;

import static br.com.zenmeren.util.schemaTxt.formatadores.FormatadorCampoTXTStrategyEnum.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.schemaTxt.formatadores.IFormatadorCampoTxtStrategyEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ESchemaGrupoTXTTest {

	@Test
	void registroDeLarguraFixa() {
		ESchemaGrupoTXT schema = new ESchemaGrupoTXT("R01", "Registro 01");
		// Arguments are order, start column, width, type, name and formatters; the starts 1, 4,
		// 12, 18 follow from the widths 3, 8, 6, 3.
		schema.addSchemaCampo(1, 1, 3, "A", "tipo", lista(CMPLT_BRANCO));
		schema.addSchemaCampo(2, 4, 8, "N", "valor", lista(NDec2));
		schema.addSchemaCampo(3, 12, 6, "N", "truncado", lista(NDec2sTruncar));
		schema.addSchemaCampo(4, 18, 3, "N", "vazio", lista(NInt));
		schema.validarSchema();

		EGrupoTXT grupo = schema.getNewGrupo();
		grupo.setCampo(1, "ABCD");
		grupo.setCampo(2, "12,345");
		grupo.setCampo(3, "7,891");
		// "ABCD" is cut to width 3; 12,345 with two decimals gives 00001235, rounded; 7,891 gives
		// 000789, truncated; field 4 is left unset.
		assertEquals("ABC00001235000789£¬¬", grupo.toStringBuilder().toString());

		ESchemaCampoTXT seis = new ESchemaGrupoTXT("R02", "Registro 02").addSchemaCampo(1, 1, 6, "N", "decimais");
		assertEquals("002500", NDec3sTruncar.formatar(seis, "2.5"));
		assertEquals("001.50", NDec2sTruncarcPto.formatar(seis, "1.5"));

		// Four digits do not fit the width of 3.
		assertThrows(RuntimeException.class, () -> grupo.setCampo(4, "1234"));
		// The previous field ends at column 20, so a start of 22 leaves column 21 uncovered.
		schema.addSchemaCampo(5, 22, 1, "A", "buraco");
		assertThrows(RuntimeException.class, schema::validarSchema);
	}

	@Test
	void truncaValorSemParteInteira() {
		ESchemaCampoTXT seis = new ESchemaGrupoTXT("R03", "Registro 03").addSchemaCampo(1, 1, 6, "N", "valor");
		// ",5" has no integer part and still becomes 50 hundredths, zero-padded to six digits.
		assertEquals("000050", NDec2sTruncar.formatar(seis, ",5"));
	}

	private static List<IFormatadorCampoTxtStrategyEnum> lista(IFormatadorCampoTxtStrategyEnum f) {
		return Collections.singletonList(f);
	}
}
