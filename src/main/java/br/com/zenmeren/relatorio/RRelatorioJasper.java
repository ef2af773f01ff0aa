package br.com.zenmeren.relatorio;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

/**
 * Classe para gerar relat&oacute;rios PDF.
 */
public class RRelatorioJasper {
	
	private static final Logger log = Logger.getLogger(RRelatorioJasper.class);

	/**
	 * Metodo generico para geracao de relatorios PDF.
	 * 
	 * @param arquivoJasper
	 *            Arquivo Jasper utilizado para a geracao do relatorio.
	 * @param parameters
	 *            Mapa de parametros.
	 * @param listaBean
	 *            Lista de informacoes utilizadas para a geracao do relatorio.
	 * @return O PDF em um array de bytes.
	 */
	public static byte[] geraRelatorioPDF(File arquivoJasper, Map<String, Object> parameters, List listaBean) {
		// This fills the report and then exports it, so the success message is logged twice.
		byte[] bytespdf = geraRelatorioPDF(gerarJasperPrint(arquivoJasper, parameters, listaBean));
		
		log.debug("PDF gerado com sucesso!");
		return bytespdf;
	}
	
	/**
	 * Metodo que gera apenas o JasperPrint. 
	 */
	public static JasperPrint gerarJasperPrint(File arquivoJasper, Map<String, Object> parameters, List listaBean) {
		
		// Each bean in the list becomes one report row, and fields are read through the bean
		// getters.
		JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(listaBean);
		JasperPrint jp;
		try {
			log.debug("Criando relat\u00f3rio");
			jp = JasperFillManager.fillReport(arquivoJasper.getAbsolutePath(), parameters, ds);
			
			return jp;
		} catch (JRException e) {
			// JRException is wrapped unchecked, with the original as cause, so callers need not
			// declare it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Metodo que gera apenas o JasperPrint.
	 */
	public static JasperPrint gerarJasperPrint(InputStream isJasper, Map<String, Object> parameters, List listaBean) {
		JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(listaBean);
		JasperPrint jp;
		try {
			log.debug("Criando relat\u00f3rio");
			// The stream is not closed here; the caller keeps ownership of it.
			jp = JasperFillManager.fillReport(isJasper, parameters, ds);
			
			return jp;
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Metodo que gera o relatorio PDF em formato de byte[].
	 */
	public static byte[] geraRelatorioPDF(JasperPrint jp) {
		try {
			// The whole PDF is built in memory and returned as one array.
			byte[] bytespdf = JasperExportManager.exportReportToPdf(jp);

			log.debug("PDF gerado com sucesso!");
			return bytespdf;
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}
}
