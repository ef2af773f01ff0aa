/*
 * Copies every file named in a list file, one path per line, into a destination directory under
 * its own name. main runs this with the classpath resource "/libs.txt".
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CopiaArquivos {

    public static void main(String[] args) {
        try {
            copiarArquivos(Arquivo.getArquivoRelativoClasspath("/libs.txt"), new File("J:/checkouts/oobj-nfe/oobj-nfe-motor/trunk/run/lib-joram521"));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static void copiarArquivos(File arqCaminhos, File dirDestino) throws IOException {

        String[] linhas = Arquivo.readLines(arqCaminhos);

        for(String linha : linhas) {
            File file = new File(linha);
            // Only the last path element is kept, so sources in different folders with the same
            // name target the same destination file.
            Arquivo.copiarArquivoBinario(file, new File(dirDestino, file.getName()));
        }
    }
}
