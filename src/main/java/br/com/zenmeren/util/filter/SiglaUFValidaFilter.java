/*
 * Accepts a string only when it is non-empty and equals the getSigla value of some entry from
 * UF.getSomenteEstados; that list is rebuilt on every call.
 */
package br.com.zenmeren.util.filter;

import br.com.zenmeren.util.UF;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Validar se a sigla de um estado esta correta
 * 
 */
public class SiglaUFValidaFilter implements Predicate<String> {

	@Override
	public boolean test(final String s) {

		final List<String> siglasValidas = UF.getSomenteEstados().stream().map(UF::getSigla)
				.collect(Collectors.toList());

		// isNoneEmpty rejects null and empty input before the lookup, and contains compares with
		// equals, so letter case must match exactly.
		return StringUtils.isNoneEmpty(s) && siglasValidas.contains(s);
	}

}
