/*
 * Stand-in for gov.sefaz.persistencia.Transacao, another organisation's persistence class that
 * cannot be had. Its callers (AgenteBuscaLCR, UpdateTask, Certificado, LCRDir) only construct it
 * with the name of a data source, e.g. new Transacao("FCD"), and pass it on; nothing is called on
 * it and no SQL runs through it.
 */
package gov.sefaz.persistencia;

public class Transacao {

	public Transacao(String nome) {
	}
}
