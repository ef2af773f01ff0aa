package br.com.zenmeren.util;

import java.io.File;

/**
 * Apaga o arquivo informado como argumento 0 do programa.
 *	Ou seja:
 * 
 * ApagaArquivo arquivo.txt
 *
 *	Apaga o arquivo arquivo.txt.
 * 
 */
public class ApagaArquivo {

	/**
	 * Deletes the regular file named by the first argument and reports the result on standard
	 * output.
	 */
	public static void main(String[] args) {
	
		// A missing, null or blank argument prints the usage message and exits with status 0.
		if(args == null || args.length < 1 || args[0] == null || args[0].trim().equals("")) {
			System.out.println("Preciso do nome do arquivo como primeiro argumento!");
			System.exit(0);
			return;
		}
		
		try {
			
			File file = new File(args[0]);
			
			// A directory or a path that does not exist is skipped without any message.
			if(file.isFile()) {
				if( ! file.delete()) {
					System.out.println("Nao pude apagar o arquivo: "+file.getAbsolutePath());
				}
				else {
					System.out.println("Arquivo apagado: "+file.getAbsolutePath());
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
