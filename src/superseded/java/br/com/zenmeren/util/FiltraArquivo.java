/*
 * File chooser filter that always shows directories, so the user can still navigate, and shows
 * files whose lowercased names end with one of the given suffixes.
 */
package br.com.zenmeren.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FiltraArquivo extends FileFilter {
private String[] extensao;
private String descricao;

public FiltraArquivo(String extensao) {
this( new String[] { extensao } ,null); 
  }

public FiltraArquivo(String[] extensao ,String descricao) {

 this.extensao = new String [extensao.length];

  for ( int i = extensao.length - 1; i >= 0; i-- ) {

   // Lowercasing here and on the name in accept makes the match case-insensitive.
   this.extensao[i] = extensao[i].toLowerCase();

  }

 // With no description, the first suffix plus " arquivos" is shown, for example "pdf arquivos".
 this.descricao = (descricao == null ? extensao[0] + " arquivos" :
descricao);

  }

public boolean accept(File file ) {

 if ( file.isDirectory() ) {

   return true;

  }

 String nome = file.getName().toLowerCase();

 for ( int i = extensao.length - 1; i >= 0; i-- ) {

   // Suffixes are matched as given, with no dot added, so "txt" also accepts "notatxt".
   if ( nome.endsWith( extensao[i] ) ) {

     return true;

    }

  }

return false;

  }

 public String getDescription() {

 return descricao;

  }

}
