package br.com.zenmeren.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.input.InputHandler;

/**
 * Chamador de execucao de tarefas do Ant.
 * 
 */
public class AntCaller
{
   /**
    * Nome especial do build.xml padrao centralizado.
    */
   private static final String DEFAULT_BUILD_XML = "build.xml";
   
   private File buildDir;
   private Project project;
   private boolean inited = false;
   private final boolean defaultBuild;
   private boolean carregueiPropsPadrao = false;
   private File propFile;
   private File buildFile;
   private File baseDir;
   
   /**
    * The build file must already exist as a regular file when the object is built; otherwise a
    * FileNotFoundException reports its absolute path.
    */
   private AntCaller(File buildFile, boolean defaultBuild) throws IOException
   {
      if (!buildFile.isFile())
         throw new FileNotFoundException(buildFile.getAbsolutePath());
      this.buildFile = buildFile;
      this.defaultBuild = defaultBuild;
   }
   
   /**
    * Seta o build.xml.
    * @param buildFile o caminho do build.xml a ser utilizado.
    * @throws IOException
    */
   public AntCaller(File buildFile) throws IOException
   {
       this(buildFile, false);
   }
   
   /**
    * Usa o arquivo ./build.xml como o build.xml a ser utilizado.
    * @throws IOException
    */
   public AntCaller() throws IOException
   {
	    this(new File(DEFAULT_BUILD_XML), true);
   }
   
   /**
    * Runs once, on the first call to any public method except setBaseDir. It parses the build
    * file, then applies build.properties from the same directory.
    */
   private void init()
   {
		try
      {
      	buildDir = buildFile.getAbsoluteFile().getParentFile();
  			project = new Project();
  			project.init();
  			ProjectHelper.configureProject(project, buildFile);
  			
  			// This runs after parsing, so values from build.properties overwrite properties the
  			// build file set while it was being configured.
  			carregarPropriedadesPadrao();
         // Sem baseDir explicito, usa o diretorio do build.xml.
  			project.setBaseDir(baseDir == null ? buildDir : baseDir);
      }
		catch (IOException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
   }
   
   private void checkInited()
   {
      if (!inited)
      {
         // Marcado antes de init(), que carrega propriedades e volta a
         // passar por aqui.
         inited = true;
   		init();
      }
   }
   
   
   private void carregarPropriedadesPadrao() throws IOException
   {
		propFile = new File(buildDir, "build.properties");
      if (propFile.isFile())
            carregarPropriedades(propFile);      
   }
   
	/**
	 * Carrega e seta as propriedades a partir do arquivo especificado.
	 * @param _propFile o arquivo de onde sera lido as propriedades (deve
	 * ser um arquivo properties).
	 */
	public void carregarPropriedades(File _propFile) throws IOException
	{
		checkInited();
		if (_propFile.equals(propFile) && carregueiPropsPadrao)
			return;
		Properties prop = new Properties();
		// Every key goes through project.setProperty, which overwrites any earlier value of the
		// same name.
		FileInputStream in = new FileInputStream(_propFile);
		try
		{
			prop.load(in);
		}
		finally
		{
			in.close();
		}
		Enumeration<Object> en = prop.keys();
		while (en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			project.setProperty(key, prop.getProperty(key));
		}
	}
	
   public void addBuildListener(BuildListener listener)
   {
      checkInited();
      project.addBuildListener(listener);
   }
   
	public void executeTarget(String targetName)
		throws BuildException
	{
		checkInited();
		project.executeTarget(targetName);
	}
	
	/**
	 * Setar previamente de executar o target.
	 * @throws IllegalStateException se for um 'defaultBuild' e ja 
	 * estiver inicializado (carregar propriedades ou executar target).
	 */
	public void setBaseDir(File baseDir) throws BuildException
	{
		// For the default build file, the base directory also moves build.xml. It must therefore
		// be set before anything that triggers init. The new path is not checked for existence
		// here.
		if (defaultBuild)
		{
         if (inited)
         throw new IllegalStateException("Esta propriedade deve ser a " +
         		"primeira setada.");
         buildFile = new File(baseDir, DEFAULT_BUILD_XML);
		}
		this.baseDir = baseDir;
		// After init, the change goes straight to the parsed project; before init, init picks it
		// up.
		if (inited)
			project.setBaseDir(baseDir);
	}
	
   public void setInputHandler(InputHandler handler)
   {
      checkInited();
      project.setInputHandler(handler);
   }
   
	/**
	 * Adicionar uma nova propriedade (ou sobrescrever).
	 */
   public void setProperty(String name, String value)
   {
      checkInited();
      project.setProperty(name, value);
   }
   
	/**
	 * Metodo para executar um target de build a partir de um build.xml.
	 * @param props as propriedades a setar antes da execucao; podem ser
	 * null.
	 */
   public static void executeTarget(File antBuild, String target,
   		Map<String, String> props) throws IOException
   {
      // Each call parses the build file anew. The map is applied after build.properties, so its
      // entries win; a null or empty map is skipped.
      AntCaller ant = new AntCaller(antBuild);
      if (props != null && props.size() > 0)
      {
         Iterator<Map.Entry<String, String>> iter =
            props.entrySet().iterator();
         while (iter.hasNext())
         {
            Map.Entry<String, String> entry = iter.next();
            ant.setProperty(entry.getKey(), entry.getValue());
         }
      }
      ant.executeTarget(target);
   }
   
}
