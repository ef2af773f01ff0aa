package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.jaxb.UtilJAXB;
import br.com.zenmeren.util.xml.jaxbErrosSchema.ErroSchemaJAXB;
import br.com.zenmeren.util.xml.jaxbErrosSchema.ListaErroSchema;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UtilTraducaoErrosSchema {

   final Map<String, String> mapaTraducao = new HashMap<String, String>();

   String caminhoArquivoTraducao = null;

   public UtilTraducaoErrosSchema(String caminhoArquivoTraducaoErros) {
      this.caminhoArquivoTraducao = caminhoArquivoTraducaoErros;
      lerArquivo();
   }

   /**
    * Caso exista o arquivo ele le e coloca na lista
    */
   private void lerArquivo() {
      String caminhoArquivo = caminhoArquivoTraducao;
      File arquivo = new File(caminhoArquivo);
      if (!arquivo.exists()) {
         return;
      }

      String conteudo = Arquivo.getConteudos(arquivo, "UTF-8");

      ListaErroSchema listaErros = UtilJAXB.unmarshal(ListaErroSchema.class, conteudo);

      for (ErroSchemaJAXB erro : listaErros.getListaErros()) {
         String erroEdit = erro.getTexto();
         erroEdit = erroEdit.replaceAll("\r", "").replaceAll("\t", "");
         erro.setTexto(erroEdit);
      }

      for(ErroSchemaJAXB erro : listaErros.getListaErros()) {
         mapaTraducao.put(erro.getTexto(), erro.getTraducao());
      }
   }

   /**
    * Grava os novos erros(texto) encontrados no arquivo
    * 
    * @throws IOException
    */
   public void gravarArquivo() throws IOException {
      ListaErroSchema listaErroSchemaTemp = new ListaErroSchema();

      for(String texto : mapaTraducao.keySet()) {
         String textoEdit = texto.replaceAll("\r", "").replaceAll("\t", ""); 
         String traducao = mapaTraducao.get(textoEdit);
         ErroSchemaJAXB erroSchemaJAXB = new ErroSchemaJAXB();
         erroSchemaJAXB.setTexto(texto);
         erroSchemaJAXB.setTraducao(traducao);

         listaErroSchemaTemp.getListaErros().add(erroSchemaJAXB);
      }

      String caminhoArquivo = caminhoArquivoTraducao;
      File arquivo = new File(caminhoArquivo);

      Arquivo.salvarArquivo(arquivo, UtilJAXB.marshal(listaErroSchemaTemp), "UTF-8");
   }

   /**
    * Retorna a traducao do padrao da mensagem, registrando o padrao caso seja
    * novo
    * 
    * @param erroSchema
    * @return
    */
   public String verificarTraducaoErro(String erroSchema) {

      String padraoErro = verificarInclusaoNovoErro(erroSchema);

      return mapaTraducao.get(padraoErro);
   }

   /**
    * Pega o padrao do erro e verifica se ele existe na lista
    * 
    * @param erroSchema
    */
   private String verificarInclusaoNovoErro(String erroSchema) {
      String padraoErroSchema = getPadraoErroSchema(erroSchema);

      /*
       * Verifica se a mensagem existe na lista e se não adiciona esta
       * mensagem para que seja traduzida
       */
      if (!mapaTraducao.containsKey(padraoErroSchema)) {
         mapaTraducao.put(padraoErroSchema, "null"); // colocando o padrao
                                                   // para ser traduzido
      }
      return padraoErroSchema.toString();
   }

   /**
    * Pega o padrao do erro do schema
    * @param erroSchema
    * @return
    */
   public String getPadraoErroSchema(String erroSchema) {
      return erroSchema.replaceAll("\r", "").replaceAll("\t", "").replaceAll("alue \\'([^']*)'", "alue '...'");
   }
   
   /**
    * Traduz o erro para o portugues e retorna o padrao do erro
    * @param erroSchema
    * @param traducao
    * @return
    */
   public String traduzirMensagem(String erroSchema, String traducao) {

      String padraoErro = verificarInclusaoNovoErro(erroSchema);
      mapaTraducao.put(padraoErro, traducao);

      
      return padraoErro;
   }

}
