package br.com.zenmeren.util.ca;

import gov.sefaz.persistencia.Transacao;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Keeps one pending Timer per alias. Each run schedules the next one through agendar.
 */
public class UpdateTask extends TimerTask {
	
	/**
	 * Alias to Timer. Guarded by UpdateTask.class, the lock held by the static synchronized
	 * methods.
	 */
	private static final Map tasks = new HashMap();

	private static final int DESISTIR_DE_ATUALIZAR_AC_HORAS = 48;
	private static final int TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS = 30;
	private static final int PRAZO_PRORROGACAO_ATUALIZACAO_MINUTOS = 10;
	private static Logger log = Logger.getLogger(UpdateTask.class);
	
	private String alias;
	
	private UpdateTask(String alias){
		super();
		this.alias=alias;
	}
	
	/**
	 * Cancels every pending timer and empties the map. A failure on one entry is logged and the
	 * loop goes on.
	 */
	public static synchronized void cancelarAtualizacoes(){
		
		log.debug("Cancelando atualizacoes - inicio");
		
		Iterator it = tasks.entrySet().iterator();
		while(it.hasNext()){
			try{
				Map.Entry entry = (Map.Entry) it.next();
				Timer timer = (Timer) entry.getValue();
				timer.cancel();
				it.remove();
			}catch(RuntimeException e){
				log.error("Erro inesperado ao cancelar atualizacoes. Continuando: "+e.getMessage(), e);
			}
		}
		
		log.debug("Cancelando atualizacoes - fim");
	}
	
	/**
	 * Atualiza a LCR do certificado e, em caso de sucesso, agenda a proxima atualizacao
	 * para 10 minutos apos a hora prevista;
	 * em caso de falha, a atualizacao sera reagendada para uma nova tentativa daqui a 15 minutos;
	 * se a LCR estiver obsoleta ha mais de 48 horas, a AC eh marcada como obsoleta.
	 */
	public void run(){
		try{
			log.debug("INICIO - Atualizando LCR do certificado "+this.alias);
			
			Calendar cal = new GregorianCalendar();
			Date now = cal.getTime();
			// This run removes its own entry first. Otherwise agendar would find the alias and
			// skip scheduling the next run.
			synchronized(UpdateTask.class){//protecao
				Timer timer = (Timer) tasks.remove(this.alias);
				if (timer != null){
					timer.cancel();
				}
			}
			
			LCRDir lcrdir = LCRDir.getDefaultInstance(new Transacao("FCD"));
            Date proximaAtualizacao = lcrdir.getProximaAtualizacao(this.alias);
            // cal now holds the time 48 hours ago. A next-update time earlier than that marks the
            // CA obsolete and schedules no further run.
            cal.add(Calendar.HOUR_OF_DAY, - DESISTIR_DE_ATUALIZAR_AC_HORAS);
            if (proximaAtualizacao.before(cal.getTime())){
            	//nao vale a pena continuar tentando atualizar, a LCR esta muito antiga ... desestimar AC (nao gerar no lcrd)
            	log.warn("LCR mais de 48 horas obsoleta, será removida da lista de atualizações, e a AC será marcada como obsoleta.");
            	lcrdir.tornarObsoletaAC(this.alias);
            	return;
            }
            try{
				lcrdir.atualizarLCR(this.alias);
				// On success the next run is 10 minutes after the new list's own next-update time,
				// e.g. 14:00 gives 14:10.
				cal.setTime(lcrdir.getProximaAtualizacao(this.alias));
				cal.add(Calendar.MINUTE, PRAZO_PRORROGACAO_ATUALIZACAO_MINUTOS);
				agendar(cal.getTime(), this.alias);
				
			}catch(Exception e){
				// Threshold is 30 minutes ago, e.g. 11:30 when now is 12:00. A next-update time at
				// or before it marks the CA obsolete.
				cal.setTime(now);
				cal.add(Calendar.MINUTE, - TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS);

				if (proximaAtualizacao.after(cal.getTime())){
					log.error("Ocorreu um erro na atualizacao de LCR do certificado '"+this.alias+"' " +
							"(Agendando nova tentativa para daqui a "+TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS+" minutos): "+e.getMessage(), e);
					
				}else{
					//nao vale a pena continuar tentando atualizar, a LCR esta muito antiga ... desestimar AC (nao gerar no lcrd)
					log.error("Ocorreu um erro na atualizacao de LCR do certificado '"+this.alias+"' além do prazo admitido, " +
							"o que tornou a AC obsoleta. (Agendando nova tentativa para daqui a "+TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS+" minutos): "+e.getMessage(), e);
					lcrdir.tornarObsoletaAC(this.alias);
				}

				// Either way, the retry runs 15 minutes (30/2) from the start of this run.
				cal.setTime(now);
				cal.add(Calendar.MINUTE, TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS/2);

				agendar(cal.getTime(), this.alias);
				return;
			}
			log.debug("FIM    - Atualizando LCR do certificado "+this.alias);
		}catch(Exception e){
			log.error("Ocorreu um erro na atualizacao de LCR do certificado '"+this.alias+"' " +
					"(Agendando nova tentativa para daqui a "+(TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS/2)+" minutos): "+e.getMessage(), e);

			// Any other failure, including the lookup of the next-update time, retries 15 minutes
			// from now.
			Calendar cal = new GregorianCalendar();
			cal.add(Calendar.MINUTE, TOLERANCIA_ATRASO_ATUALIZACAO_MINUTOS/2);
			agendar(cal.getTime(), this.alias);
		}
	}
	
	/**
	 * Agenda a proxima tentativa de atualizacao para a data especificada
	 * 
	 * @param data dia para o qual deve ser agendada a proxima atualizacao
	 */
	public static synchronized void agendar(Date data, String alias){
		// If the alias is already pending, the new date is ignored. A past date runs at once. The
		// timer thread is not a daemon, so it keeps the JVM alive until cancelled.
		log.debug("Agendando proxima atualizacao de "+alias+" para "+data.toString());
		if (!tasks.containsKey(alias)){
			UpdateTask updateTask = new UpdateTask(alias);
			Timer timer = new Timer(UpdateTask.class.getSimpleName(),false);
			timer.schedule(updateTask, data);
			tasks.put(alias, timer);
		}else{
			log.warn("A atualizacao de LCR ja esta agendada: "+alias);
		}
	}
}
