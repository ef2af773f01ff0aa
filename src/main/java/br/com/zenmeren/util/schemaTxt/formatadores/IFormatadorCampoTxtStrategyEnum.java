package br.com.zenmeren.util.schemaTxt.formatadores;

import br.com.zenmeren.util.schemaTxt.ESchemaCampoTXT;

public interface IFormatadorCampoTxtStrategyEnum
{
	
	/*Formata o texto de acordo com o schema do campo*/
	String formatar(final ESchemaCampoTXT campo, final String texto);
}
