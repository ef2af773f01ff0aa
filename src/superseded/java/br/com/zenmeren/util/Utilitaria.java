/*
 * Static helpers for emptiness and type checks on strings and boxed numbers, random pronounceable
 * passwords, and date comparison at one-second precision. Password generation pairs a random
 * consonant with a random vowel per syllable and appends digits, all drawn from one shared
 * SecureRandom.
 */
package br.com.zenmeren.util;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * <p>Description: Classe com funções genéricas</p>
 */

public abstract class Utilitaria {
    
    private static char[] vogais = { 'a', 'e', 'i', 'o', 'u' };
    private static char[] consoantes = { 'b', 'c', 'd', 'f', 'g', 'j', 'k', 'm', 'n', 'p', 'r', 's', 't', 'v', 'x', 'z' };

    // gerador usado nas senhas
    private static final SecureRandom random = new SecureRandom();

    public static boolean isNullVazio (String arg) {
        return ((arg == null) || (arg.equals("")));
    }
    
    public static boolean isNullVazio (Integer arg) {
        // Zero counts as empty for numeric wrappers, so Integer 0 and null give the same answer;
        // the Long and Double overloads follow the same rule, with -0.0 also empty.
        return ((arg == null) || (arg.intValue() == 0));
    }
    
    public static boolean isNullVazio (Long arg) {
        return ((arg == null) || (arg.longValue() == 0));
    }
    
    public static boolean isNullVazio (Double arg) {
        return ((arg == null) || (arg.doubleValue() == 0));
    }
    
    public static boolean isNullVazio (Collection arg) {
        return ((arg == null) || (arg.isEmpty()));
    }

    public static boolean isBoolean (String arg) {
        try {
            // equalsIgnoreCase returns false for null, so null gives false without reaching the
            // catch.
            return "true".equalsIgnoreCase(arg) || "false".equalsIgnoreCase(arg);
        } 
        catch (Exception e) {
            return false;
        }
    }
    
    public static boolean isInteger (String arg) {
        try {
            // Any failure, including null, out-of-range text such as "2147483648" or a decimal,
            // returns false.
            Integer.valueOf(arg);
            return true;
        } 
        catch (Exception e) {
            return false;
        }
    }
    
    public static boolean isDouble (String arg) {
        try {
            // Double.valueOf also accepts forms such as "1e3", "NaN" and a trailing "d", which all
            // count as numbers here.
            Double.valueOf(arg);
            return true;
        } 
        catch (Exception e) {
            return false;
        }
    }
    
    public static List montarLista(Object[] args) {
        List lista = null;
        
        if (args != null) {
            lista = new ArrayList();
            for (int i = 0; i < args.length; i++) {
                lista.add(args[i]);
            }
        }
        
        // A null array gives null, not an empty list.
        return lista;
    }
    
    //gerarSenha - gera uma senha pronunciavel de 8 caracteres: 6 letras e 2 números
    public static String gerarSenha(){
        char[] senha = new char[8];       
        
        int j = 0;
        
        // Three consonant-vowel syllables fill positions 0 to 5, then two digits fill 6 and 7,
        // e.g. "bacedo42".
        for(int i=0; i < 3; i++){
            senha[j++] = getConsoanteAleatoria();
            senha[j++] = getVogalAleatoria();                    
        }
        senha[6] = getNumeroAleatorio();
        senha[7] = getNumeroAleatorio();       
        
        String strSenha = new String(senha);
        if(strSenha.startsWith("buceta") || strSenha.startsWith("xoxota") || strSenha.startsWith("vagina") || strSenha.startsWith("cacete") || strSenha.startsWith("kacete")
            || strSenha.startsWith("micose") || strSenha.startsWith("xereca") || strSenha.startsWith("xereka") || strSenha.startsWith("piroca") || strSenha.startsWith("piroka")
            || strSenha.startsWith("suvaco") || strSenha.startsWith("caraka") || strSenha.startsWith("caraca") || strSenha.startsWith("careca") || strSenha.startsWith("kareca")
            || strSenha.startsWith("topera") || strSenha.startsWith("putona") || strSenha.startsWith("mecoma") || strSenha.startsWith("putari") || strSenha.startsWith("suruba")){
            // A password whose six letters start with a word from the list is discarded and a new
            // one drawn recursively until one passes.
            return gerarSenha();
        }
        else{
            return strSenha;            
        }                
    }
    
    //gerarSenha - gera uma senha pronunciavel com o numero de silabas e de números informado
    public static String gerarSenha(int silabas, int numNumeros){
        // Length is two per syllable plus the digits, e.g. 2 syllables and 3 digits give 7
        // characters; a negative total throws NegativeArraySizeException, and no word filter
        // applies here.
        char[] senha = new char[(silabas * 2) + numNumeros];       
        
        int j = 0;        
        for(int i=0; i < silabas; i++){
            senha[j++] = getConsoanteAleatoria();
            senha[j++] = getVogalAleatoria();                    
        }        
        for(int i=0; i < numNumeros; i++){
            senha[j++] = getNumeroAleatorio();
        }      
        
        return new String(senha);
    }      

    private static char getVogalAleatoria() {
        // The bound 5 equals the vowel array length; the consonant bound 16 likewise matches its
        // 16-entry array.
        int index = random.nextInt(5);
        return vogais[index];
    }
    
    private static char getConsoanteAleatoria() {
        int index = random.nextInt(16);
        return consoantes[index];
    }
    
    private static char getNumeroAleatorio() {
        // Adds 0 to 9 to the code of '0', giving a digit character.
        return (char) ('0' + random.nextInt(10));
    }

    
    public static boolean isDataMenor(Date dataPrevista, Date dataConclusao) {
 	    
 	    if(comparaDatas(dataPrevista, dataConclusao) < 0)
 	        return true;
 	    
 	    return false;
 	}
 	
 	public static boolean isDataMaior(Date dataPrevista, Date dataConclusao) {
 	    
 	    if(comparaDatas(dataPrevista, dataConclusao) > 0)
 	        return true;
 	    
 	    return false;
 	}    
 	
 	public static int comparaDatas(Date dataPrevista, Date dataConclusao) {
 	    
 	    SimpleDateFormat simple = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
 	    
 	    try {
 	        // Formatting and reparsing through the pattern drops milliseconds, so 10:00:00.900 and
 	        // 10:00:00.100 on the same day compare as 0; a null date throws NullPointerException,
 	        // which is not caught.
 	        dataPrevista = simple.parse(simple.format(dataPrevista));
 	        dataConclusao = simple.parse(simple.format(dataConclusao));
 	    } catch (ParseException e) {
 	        throw new RuntimeException("Utilitaria: Erro ao converter data");
 	    }
 	    
 	    return dataPrevista.compareTo(dataConclusao);
 	}    
    
}
