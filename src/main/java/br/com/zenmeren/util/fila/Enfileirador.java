/*
 * Contract for sending to a queue: overloads accept Serializable objects, strings or JMS messages,
 * optionally with a property map, and fechar releases the sender. Each method may throw
 * EnfileiramentoException.
 */
package br.com.zenmeren.util.fila;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;

public interface Enfileirador extends Fila
{
  public void enfileirar(Serializable objeto) throws EnfileiramentoException;

  public void fechar() throws EnfileiramentoException;

  public void enfileirar(String mensagem) throws EnfileiramentoException;

  public void enfileirar(String mensagem, Map<String,? extends Object> propriedades ) throws EnfileiramentoException;

  public void enfileirar(Serializable objeto, Map<String,? extends Object> propriedades) throws EnfileiramentoException;

  public void enfileirar(Message mensagem) throws EnfileiramentoException;


}
