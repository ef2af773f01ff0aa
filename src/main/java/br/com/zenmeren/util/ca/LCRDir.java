/*
 * Keeps a local directory of CRL files downloaded for CA certificates and answers when they must
 * next be refreshed. atualizarLCRs renames the current directory to a backup and downloads every
 * certificate's CRLs into a fresh one through atualizarLCR, processarLCRs and baixarLCRs. It then
 * deletes the backup on success or restores it on failure. Files are named alias_index.extension,
 * and the date queries find an alias's files by that pattern and read nextUpdate from each.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.entidade.fcd.EAC;
import br.com.zenmeren.negocio.fcd.NAC;
import br.com.zenmeren.negocio.fcd.NLCR;
import br.com.zenmeren.negocio.fcd.NListaNegra;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.ca.exception.DataAtualizacaoException;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.exception.AlterarException;
import br.com.zenmeren.util.exception.ExcluirException;
import br.com.zenmeren.util.exception.IncluirException;
import br.com.zenmeren.util.general.DownloadURL;

import gov.sefaz.persistencia.Transacao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Diretorio local das LCRs baixadas a partir dos certificados das ACs.
 */
public class LCRDir {
	
	/**
	 * Hours a CRL may stay past its nextUpdate before isLCROutOfDate reports it stale.
	 */
	private static final int TOLERANCIA_DEFASAGEM_HORAS = 12; 

	private static Logger log = Logger.getLogger("gov.sefaz.util.ca");

	private static LCRDir lcrdir;
	
	private static Config config = ConfigPool.getConfig("agente_ac");
	
	private File dirLcr;

	private Transacao transacao;
	
	private NLCR nLCR;
	private NListaNegra nListaNegra;
	private NAC nac;

	/**
	 * Diretorio das LCRs 
	 * 
	 * @param dirLCRLocal
	 * @param objTransacao
	 * @throws IOException
	 */
	public LCRDir(File dirLCRLocal, Transacao objTransacao) throws IOException {
		dirLcr = dirLCRLocal;
		Arquivo.garantirExistencia(dirLcr, true);
		reset(objTransacao);
	}

	/**
	 * The first call builds the shared instance from the "diretorio-lcr" property of the
	 * "agente_ac" configuration. Later calls return that same object, so the directory is fixed by
	 * the first call.
	 */
	public static LCRDir getDefaultInstance(Transacao objTransacao) throws IOException {
		if (lcrdir == null) {
			lcrdir = new LCRDir(new File(config.getProperty("diretorio-lcr")), objTransacao);
		} else {
			lcrdir.reset(objTransacao);
		}
		return lcrdir;
	}

	private void reset(Transacao objTransacao) {
	}	

	public void atualizarLCRs(Map certificados) throws IOException, 
                                    		ExcluirException, 
                                    		IncluirException, 
                                    		AlterarException {
		// The backup is taken before any download because downloads write into dirLcr. If any
		// alias throws, the finally block sees sucesso still false, deletes the partial directory
		// and renames the backup back. Exceptions caught inside processarLCRs do not count as
		// failures here.
		File bkpDir = moverDiretorioBackup();
		Arquivo.garantirExistencia(dirLcr, true);
		boolean sucesso = false;
		try {
			Arquivo.garantirExistencia(dirLcr, true);
			Iterator it = certificados.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				X509Certificate cert = (X509Certificate) entry.getValue();
				String alias = (String) entry.getKey();
				atualizarLCR(alias, cert);
			}
			sucesso = true;
		} finally {
			if (!sucesso)	{
				rollback(bkpDir);
			}
			else {
				if (!Arquivo.apagarDiretorio(bkpDir)) {
					log.warn("Nao pude apagar o arquivo de backup, ele permanecera no disco: " + bkpDir);
				}
			}
		}
	}

	private File moverDiretorioBackup() throws IOException {
		File tmpDir = null;
		File dirLcrCopy = new File(dirLcr.getAbsolutePath());
		File parentFile = dirLcr.getParentFile(); 
		// Tries the names dirname_tmp, dirname_tmp1 and so on up to dirname_tmp99. A name already
		// used by a directory is skipped and one used by a file is deleted first, but a failed
		// rename throws at once instead of trying the next name.
		for (int i=0; i<100; i++) {
			tmpDir = new File(parentFile, 
			        			dirLcr.getName()+"_tmp"+(i==0?"":""+i));
			if (tmpDir.exists()) {
				if (!tmpDir.isFile()) {
					continue;
				}
				if (!tmpDir.delete()) {
					log.warn("Nao pude apagar o arquivo no caminho, entao tentarei outro: "+tmpDir.getAbsolutePath());					
					continue;
				}
			}
			if(!dirLcrCopy.renameTo(tmpDir)) {
				log.error("Nao deu pra criar o temporario");
				throw new IOException("Nao deu pra criar o temporario");
			}
			else {
				return tmpDir;
			}
		}
		throw new IOException("Nao foi possivel criar diretorio de backup apos 100 tentativas");
	}

	public void atualizarLCR(String alias, X509Certificate xcert) throws IncluirException, AlterarException, IOException, ExcluirException {
		URL[] urls = LCR.obterUrlsLCR(xcert);
		processarLCRs(alias, urls);
	}

	private void rollback(File tmpDir) {
		Arquivo.apagarDiretorio(dirLcr);
		if (!tmpDir.renameTo(dirLcr)) {
			log.error("Nao pude restaurar o diretorio de backup: " + tmpDir.getAbsolutePath());
		}
	}
	
	private void processarLCRs(String alias, URL[] urls) throws IncluirException, AlterarException, ExcluirException {
		try {
			Calendar cal = new GregorianCalendar();
			Date now = cal.getTime();
			
			// Every loop step computes the same date, since getProximaAtualizacao(alias) looks at
			// all files of the alias and not just flcr[i]. Status is 'S' only when that earliest
			// nextUpdate falls after the start time now.
			File[] flcr  = baixarLCRs(alias, urls);
			for (int i=0; i<flcr.length; i++) {
				// atualizar repositorio de LCRs
				EAC eac = new EAC();
				eac.setAliasAC(alias);
				Date proximaAtualizacao = getProximaAtualizacao(alias);
				eac.setHoraUltimaAtualizacaoLCR(now);
				eac.setHoraProximaAtualizacaoLCR(proximaAtualizacao);
				eac.setStatusAutaliLCR(proximaAtualizacao.after(now)?'S':'N');
			}			
		} catch (CRLException ex) {
			tornarObsoletaAC(alias);
		} catch (IOException e) {
			tornarObsoletaAC(alias);
		} catch (DataAtualizacaoException e) {
			tornarObsoletaAC(alias);
		}
	}

	/**
	 * @param aliasCertificado
	 * @param urls
	 * @return
	 * @throws IOException
	 */
	public File[] baixarLCRs(String aliasCertificado, URL[] urls) throws IOException {
		File[] files = new File[urls.length]; 
		for(int i=0;i<urls.length;i++) {
			// The extension is the part of the URL path from its last dot. For alias "acx", index
			// 0 and path "/lcr/ac.crl", the file is "acx_0.crl"; a path with no dot gives "acx_0".
			String extensao = urls[i].getPath();
			int posPonto = extensao.lastIndexOf('.');
			extensao = posPonto >= 0 ? extensao.substring(posPonto) : "";
			String name = aliasCertificado+"_"+i+extensao;
			File flcr = new File(dirLcr,name);
			DownloadURL.download(urls[i],flcr);
			log.debug("LCR salva: " + flcr.getAbsolutePath());
			files[i] = flcr;
		}
		return files;
	}
	/**
	 * @param aliasCertificado
	 * @return
	 * @throws CRLException, IOException
	 */
	public Date getProximaAtualizacao(String aliasCertificado) throws CRLException, IOException, DataAtualizacaoException{
		File[] files = dirLcr.listFiles();
		if (files.length == 0) {
			throw new FileNotFoundException("Nenhum arquivo de LCR foi encontrado no diretorio " + dirLcr.getAbsolutePath());
		}
		else {
			Date earliestDate = null;
			for(int i=0;i<files.length;i++) {
				String nome = files[i].getName();
				// A file belongs to the alias when its name starts with the alias and its last
				// underscore sits right after it. For alias "acx", "acx_0.crl" matches (last '_'
				// at 3) but "acx_b_0.crl" does not (last '_' at 5). Aliases that contain
				// underscores themselves still match their own files.
				if(nome.startsWith(aliasCertificado) && nome.lastIndexOf('_') == aliasCertificado.length()) {
					X509CRL lcr = LCR.getCRL(files[i]);
					Date aux = lcr.getNextUpdate();
					// Unlike getEarliestLCRUpdate, a matching CRL with no nextUpdate fails the
					// whole lookup here.
					if (aux == null) {
						throw new DataAtualizacaoException("Nao existe proxima atualizacao especificada para a LCR: "+files[i].getAbsolutePath()); 
					}
					if (earliestDate == null) {
						earliestDate = aux;
					}
					else {
						if (aux.before(earliestDate)) {
							earliestDate = aux;
						}						
					}
				}
			}
			if (earliestDate == null) {
				throw new FileNotFoundException("Nenhum arquivo de LCR relacionado ao alias '"+aliasCertificado+"' foi encontrado no diretorio " + dirLcr.getAbsolutePath());
			}
			return earliestDate;
		}
	}

	public void tornarObsoletaAC(String alias) throws AlterarException{
		log.warn("Tornando a AC obsoleta:" + alias);
		EAC eac = new EAC();
		eac.setAliasAC(alias);
		eac.setStatusAutaliLCR('N');
	}

	/**
	 * @param aliasCertificado
	 * @throws KeyStoreException 
	 * @throws AlterarException 
	 * @throws ExcluirException 
	 * @throws IncluirException 
	 * @throws IOException 
	 */
	public void atualizarLCR(String aliasCertificado) throws KeyStoreException, IOException, IncluirException, AlterarException, ExcluirException {
		atualizarLCR(aliasCertificado, Certificado.getCertificado(aliasCertificado));
	}
	
	/**
	 * @return
	 * @throws IOException
	 */
	public Map getCRLs() throws IOException{
		File[] files = dirLcr.listFiles();
		Map map = new HashMap();
		for(int i=0;i<files.length;i++) {
			try {
				String alias = files[i].getName();
				// The map key is the file name up to its last underscore, so when one alias has
				// several files only the last one read is kept. A name without an underscore makes
				// substring throw StringIndexOutOfBoundsException, which is logged and the file
				// skipped.
				alias = alias.substring(0,alias.lastIndexOf('_'));
				map.put(alias,LCR.getCRL(files[i]));
				log.debug("CRL lida: " + files[i].getAbsolutePath());
			} catch(CRLException ex) {
				log.error(ex.getMessage(),ex);
			} catch(RuntimeException ex) {
				log.error("Erro inesperado: " + ex.getMessage(),ex);
			}
		}
		return map;
	}

	/**
	 * @return
	 * @throws IOException
	 * @throws CRLException
	 */
	public Date getProximaAtualizacao() throws CRLException, IOException {
		File[] files = dirLcr.listFiles();
		// Finds the minimum nextUpdate over every file in the directory, regardless of alias. An
		// empty directory returns the current time. A CRL without nextUpdate is ignored by
		// substituting the current minimum, so if no file has one the result is
		// Date(Long.MAX_VALUE). Each pass compares the previous file's date at its top, so the
		// last file's date is folded in after the loop.
		if ( files.length == 0) return new Date();
		int i = 0;
		Date earlierDate = new Date(Long.MAX_VALUE);
		Date aux = earlierDate;
		do {
			if(aux.before(earlierDate)) {
				earlierDate = aux;
			}
			X509CRL lcr = LCR.getCRL(files[i++]);
			aux = lcr.getNextUpdate();
			if (aux == null) {
				aux = earlierDate;
			}
		} while(i < files.length);
		if(aux.before(earlierDate)) {
			earlierDate = aux;
		}
		return earlierDate;
	}	

	protected boolean isLCROutOfDate(X509Certificate cert) throws IOException, GeneralSecurityException {
		Certificado certificado = new Certificado(cert);
		String alias = certificado.getAlias();
		Date earliest = getEarliestLCRUpdate(alias);
		if (earliest != null) { 
			Calendar cal = new GregorianCalendar();
			Date now = cal.getTime();
			// limite = proxima atualizacao da LCR + tolerancia
			cal.setTime(earliest);
			cal.add(Calendar.HOUR_OF_DAY, TOLERANCIA_DEFASAGEM_HORAS);
			if (now.after(cal.getTime())) {
				long defasagem = (now.getTime()-cal.getTime().getTime())/(60l*60l*1000l);
				log.warn("ATENCAO: certificado com LCR defasada sera considerado revogado " +
				         "(Alias: "+alias +"; defasagem(h): "+ defasagem 
				         + "; tolerancia: "+TOLERANCIA_DEFASAGEM_HORAS);
				return true;
			}
		} else {
			log.warn("Nao existe data de atualizacao especificada para o certificado com alias: "+alias); 
		}
		return false;
	}

	public Date getEarliestLCRUpdate(String aliasCertificado) throws CRLException, IOException{
		File[] files = dirLcr.listFiles();
		if (files.length == 0) {
			throw new FileNotFoundException("Nenhum arquivo de LCR foi encontrado no diretorio " + dirLcr.getAbsolutePath());
		}
		else {
			Date earliestDate = null;
			for(int i=0;i<files.length;i++) {
				String nome = files[i].getName();
				if(nome.startsWith(aliasCertificado) && nome.lastIndexOf('_') == aliasCertificado.length()) {
					X509CRL lcr = LCR.getCRL(files[i]);
					Date aux = lcr.getNextUpdate();
					// A null nextUpdate never replaces a date already found, and a later real date
					// replaces a leading null. Null is therefore returned only when no file
					// matches or no matching CRL has a nextUpdate, while an empty directory throws
					// FileNotFoundException.
					if ((earliestDate == null) || ((aux!=null) && aux.before(earliestDate))) {
							earliestDate = aux;
					}
				}
			}
			return earliestDate;
		}
	}	
}
