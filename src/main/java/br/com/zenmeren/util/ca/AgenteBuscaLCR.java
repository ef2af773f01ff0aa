package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.exception.AlterarException;
import br.com.zenmeren.util.exception.ErroException;
import br.com.zenmeren.util.exception.ExcluirException;
import br.com.zenmeren.util.exception.IncluirException;

import gov.sefaz.persistencia.Transacao;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 <P>
 Sistema de atualizacao das listas de certificados revogados.
 </P>
 */
public class AgenteBuscaLCR implements Runnable {

	private static Logger log = Logger.getLogger("gov.sefaz.util.ca");

	private static AgenteBuscaLCR agente = new AgenteBuscaLCR();

	private boolean iniciado = false;

	
	/**
	 * Contrutor default
	 */
	private AgenteBuscaLCR() {
		
	}
	
	/**
	 * @return Instancia de AgenteBuscaLCR
	 */
	public static AgenteBuscaLCR getInstance() {
		return agente;
	}

	
	/**
	 * Metodo de linha de comando
	 * @param argumentos de linha de comando
	 */
	public static void main(String args[]) {
		try {
			AgenteBuscaAC.inicializaRede();
			AgenteBuscaLCR agente = new AgenteBuscaLCR();
			agente.iniciar();
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		} catch (GeneralSecurityException ex) {
			log.error(ex.getMessage(), ex);
		} catch (ErroException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Metodo para ser utilizado programaticamente
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws ExcluirException
	 * @throws IncluirException
	 * @throws AlterarException
	 */
	public void iniciar() throws IOException, GeneralSecurityException, ExcluirException, IncluirException, AlterarException {
		if (!iniciado) {
			_iniciar();
		} else {
			log.info("AgenteBuscaLCR ja estava iniciado");
		}
	}

	/*
	 * Metodo chamado pela thread para "iniciar" o agente.
	 */
	@Override
	public void run() {
		try {
			iniciado = true;
			keystoreChanged();
		} catch (Exception e) {
			iniciado = false;
			throw new RuntimeException(e);
		}
	}

	public void keystoreChanged() throws IOException, GeneralSecurityException, ExcluirException, IncluirException, AlterarException {
		if (!iniciado) {
			_iniciar();
		} else {
			log.debug("Keystore changed - inicio");
			iniciado = true;
			LCRDir lcrdir = LCRDir.getDefaultInstance(new Transacao("FCD"));
			lcrdir.atualizarLCRs(Certificado.getCertificadosKeystorePadrao());
			agendarAtualizacoes(lcrdir);
			log.debug("Keystore changed - fim");
		}
	}

	/*
	 * Metodo de inicializacao: executa o agente em uma nova thread.
	 */
	private void _iniciar() {
		new Thread(this).start();
	}

	/*
	 * Agenda as atualizacoes no tempo correto com base no nextUpdate do CRL.
	 * Reseta as agendas anteriores.
	 */
	private void agendarAtualizacoes(LCRDir lcrdir) throws IOException {
		log.debug("Agendando atualizacoes - inicio");
		UpdateTask.cancelarAtualizacoes();
		Map crls = lcrdir.getCRLs();
		Iterator it = crls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			X509CRL crl = (X509CRL) entry.getValue();
			Calendar nextUpdate = new GregorianCalendar();
			nextUpdate.setTime(crl.getNextUpdate());
			nextUpdate.add(Calendar.MINUTE, 30);
			String alias = (String) entry.getKey();
			UpdateTask.agendar(nextUpdate.getTime(), alias);
		}
		log.debug("Agendando atualizacoes - fim");
	}
}
