package br.com.zenmeren.util.schemaTxt.formatadores;

import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.schemaTxt.ESchemaCampoTXT;

import org.apache.commons.lang3.StringUtils;

public enum FormatadorCampoTXTStrategyEnum implements 
                                                IFormatadorCampoTxtStrategyEnum
{
    /* Alfanumerico*/
    A,
    
    /*Formata campo Numerico com 2 decimais*/
    NDec2,
    
    /*Formata campo Numerico com 3 decimais*/
    NDec3,
    
    /*Formata campo Numerico com 4 decimais*/
    NDec4,
    
    /*Formata campo Numerico sem decimais*/
    NInt,
    
    ESQ,
    
    DIR,
    
    /*Formata campo Numerico com 2 decimais sem arredondar*/
    NDec2sTruncar,
    
    /*Formata campo Numerico com 3 decimais sem arredondar*/
    NDec3sTruncar,
    
    /*Formata campo Numerico com 2 decimais sem arredondar, mantendo o separador*/
    NDec2sTruncarcPto,
    
    /*Preenche com brancos a direita ou
     * corta o final caso exceda o tamanho informado.*/
    CMPLT_BRANCO;
    
    /*Formata o texto conforme a estrategia do campo.
     * Textos contendo o caractere de negacao sao retornados sem formatacao.*/
    @Override
    public String formatar(ESchemaCampoTXT campo, String texto){
        
        String str = texto;
        
        if(str == null){ return ""; }
        
        if(str.contains("\u00ac")){ return str; }
        
        switch(this)
        {
            case NDec2:
                return FormatadorCampoTXTStrategyEnum.formatarNDec(campo, str, 2);
            case NDec3:
                return FormatadorCampoTXTStrategyEnum.formatarNDec(campo, str, 3);
            case NDec4:
                return FormatadorCampoTXTStrategyEnum.formatarNDec(campo, str, 4);
            case NInt:
                return FormatadorCampoTXTStrategyEnum.formatarNDec(campo, str, 0);
            case CMPLT_BRANCO:
            {
                if(str.length() > campo.getTamanho())
                {
                    str = str.substring(0, campo.getTamanho());
                }
                return StringUtils.rightPad(str, campo.getTamanho());
            }
            case NDec2sTruncar:
                return FormatadorCampoTXTStrategyEnum.formatarNDecSemTruncar(
                    campo, str, 2, false);
            case NDec2sTruncarcPto:
                return FormatadorCampoTXTStrategyEnum.formatarNDecSemTruncar(
                    campo, str, 2, true);
            case NDec3sTruncar:
                return FormatadorCampoTXTStrategyEnum.formatarNDecSemTruncar(
                    campo, str, 3, false);
            default:
                return str;
        }
    }
    
    /*Formata campo Numerico com a quantidade de casas decimais
     * informada*/
    private static String formatarNDec(ESchemaCampoTXT campo, String texto,
                                        int qtdeCasasDecimais)
    {
        String texto2 = texto;
        String texto2SemEspacos = texto2.replaceAll(" ", "");

        if(texto2SemEspacos.equals("")){ return texto; }
        
        int tamanho = campo.getTamanho();
        return Numero.formatarSemMilhar(texto2, tamanho, qtdeCasasDecimais, 
                                                true, "0");
    }
    
    /*Formata campo Numerico com a quantidade de casas decimais
     * informada, cortando as decimais excedentes e completando
     * com zeros a esquerda*/
    private static String formatarNDecSemTruncar(ESchemaCampoTXT campo,     
                                                    String texto, 
                                                    int qtdeCasasDecimais,
                                                    boolean apresentarPonto)
    {
        int tamanho = campo.getTamanho();
        
        String texto2 = texto.trim();
        
        String caractereSeparacao = (texto.contains(","))? "," : "."; 
        
        int posSeparacao = texto2.indexOf(caractereSeparacao);
        
        if(posSeparacao >= 0)
        {
            int posCorte = posSeparacao;
            posCorte += qtdeCasasDecimais + 1;
            
            if(posCorte < texto2.length())
            {
                int fim = (posCorte < texto2.length())? 
                                posCorte : texto2.length();

                texto2 = texto2.substring(0, fim);
            }
            
            else
            {
                texto2 = texto2 + FormatadorCampoTXTStrategyEnum.getCaracteresCom(
                    posCorte - texto2.length(), "0");
            }
        }
        
        else
        {
            String zeros = 
                FormatadorCampoTXTStrategyEnum.getCaracteresCom(qtdeCasasDecimais, "0"); 
            texto2 = texto2 + caractereSeparacao + zeros;
        }
        
        texto2 = (apresentarPonto)? texto2 : texto2.replace(caractereSeparacao, "");
        
        int tamTexto2 = texto2.length();
        
        if(tamTexto2 > tamanho)
        {
            int pos = tamTexto2 - tamanho;
            texto2 = texto2.substring(pos);
        }
        
        else
        {
            int qtdeZeros = tamanho - tamTexto2; 
            String zeros = FormatadorCampoTXTStrategyEnum.getCaracteresCom(qtdeZeros, "0"); 
            texto2 = zeros + texto2;
        }
        
        return texto2;
    }
    
    /*Retorna uma string com a quantidade de caracteres informada*/
    private static String getCaracteresCom(int qtCaracteres, String caractere)
    {
        if(caractere.length() != 1)
        {
            throw new RuntimeException("Deve ser informado uma String com " +
            		                   "apenas um caractere.");
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            
            for(int i = 0; i < qtCaracteres; i++)
            {
                sb.append(caractere);
            }
            
            return sb.toString();
        }
    }
}
