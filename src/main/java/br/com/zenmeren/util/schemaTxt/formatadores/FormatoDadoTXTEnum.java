/*
 * Declares a serializable enum with two constants, N and A.
 */
package br.com.zenmeren.util.schemaTxt.formatadores;

import java.io.Serializable;

public enum FormatoDadoTXTEnum implements Serializable
{
    N, 
    A,
}
