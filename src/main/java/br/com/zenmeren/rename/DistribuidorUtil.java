package br.com.zenmeren.rename;

import br.com.zenmeren.util.Arquivo;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

public class DistribuidorUtil {

	private static Logger log = Logger.getLogger(DistribuidorUtil.class); // NOSONAR
	/**
	 * One shared instance is configured once in the static block below.
	 */
	private static final XStream XSTREAM = new XStream();
	private static final String NOME_ARQUIVO = "distribuidor.xml";
	static {
		// The aliases map the XML element names to classes; without them the XML would need fully
		// qualified class names.
		XSTREAM.alias("distribuidor", Distribuidor.class);
		XSTREAM.alias("diretorioInicial", DiretorioInicial.class);
		XSTREAM.alias("diretorioFinal", DiretorioFinal.class);
		XSTREAM.allowTypes(new Class[] { Distribuidor.class, DiretorioInicial.class, DiretorioFinal.class });
	}
	
	/**
	 * Le o xml com diretorio inicial e estrutura final.
	 * @return Configuracao de distribuicao.
	 * @throws FileNotFoundException O arquivo nao foi encontrado local e nem relativo ao classpath.
	 */
	public static Distribuidor getDistribuidor() throws FileNotFoundException {
		return getDistribuidor(NOME_ARQUIVO);
	}
	
	/**
	 * Le o xml definido pelo caminho (a partir do local onde a aplicacao foi fisicamente iniciada ou, se
	 * nao existir, relativo ao classpath).
	 * @param nomeArquivoXml O caminho do xml que contem a configuracao.
	 * @return Configuracao de distribuicao.
	 * @throws FileNotFoundException O arquivo nao foi encontrado local e nem relativo ao classpath.
	 */
	public static Distribuidor getDistribuidor(String nomeArquivoXml) throws FileNotFoundException {
		File f = new File(nomeArquivoXml);
		// The path is tried first relative to the working directory, then relative to the
		// classpath.
		if (!f.isFile()) {
			log.info("Arquivo local nao encontrado, procuro relativo ao classpath: " + f.getAbsolutePath());
			f = Arquivo.getArquivoRelativoClasspath(nomeArquivoXml);
			if (!f.isFile()) {
				throw new FileNotFoundException(nomeArquivoXml);
			}
		}
		// The file is read as UTF-8. A root element other than distribuidor makes the cast fail.
		return (Distribuidor) XSTREAM.fromXML(Arquivo.getConteudos(f, "UTF-8"));
	}

	/**
	 * 
	 * @param args
	 *            O caminho do xml de configuracao passado por parametro via linha de
	 *            comando; se nao houver, usa o distribuidor.xml, procurado na raiz fisica e
	 *            depois relativo ao classpath. Se ainda assim nao encontrar, erro.
	 * @throws FileNotFoundException Nao conseguiu ler o xml de configuracao (local e relativo ao classpath).
	 */
	public static void main(String[] args) throws FileNotFoundException {
		//  Le o distribuidor.xml
		Distribuidor dist;
		// Only the first argument is used; any others are ignored.
		if (args != null && args.length > 0) {
			dist = getDistribuidor(args[0]);
		} else {
			dist = getDistribuidor();
		}

		// Dispara um agente para cada diretorio de entrada.
		for (DiretorioInicial diretorioInicial : dist.getDiretoriosIniciais()) {
			// main returns right after starting the threads, and the process keeps running while
			// they scan.
			new Thread(new VerificaDiretorioInicial(diretorioInicial)).start();
		}
	}
}
