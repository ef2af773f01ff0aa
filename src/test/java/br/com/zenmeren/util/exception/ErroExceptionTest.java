/*
 * Checks that ErroException keeps the class, method and log message it was given, with level
 * ERROR, and checks the default messages of three other exceptions.
 */
package br.com.zenmeren.util.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ErroExceptionTest {

	@Test
	void guardaClasseMetodoEMensagemDeLog() {
		ErroException e = new ErroException("NFE", "Emissor", "enviar", "falhou");
		// A second instance with other values must leave the first one's getters unchanged.
		new ErroException("CTE", "Outra", "outro", "outra");
		assertEquals("Emissor", e.getClasse());
		assertEquals("enviar", e.getMetodo());
		assertEquals("falhou", e.getLogMensagem());
		assertEquals("ERROR", e.getNivel());
	}

	@Test
	void mensagensPadraoPropriasDeCadaExcecao() {
		assertEquals("O item já existe", new ExisteException().getMessage());
		assertEquals("Senha inválida: ana", new SenhaInvalidaException((Object) "ana").getMessage());
		assertEquals("Chave Acesso Invalida: 123", new ChaveAcessoInvalidaException((Object) "123").getMessage());
	}
}
