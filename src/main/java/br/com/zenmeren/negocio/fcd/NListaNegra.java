/*
 * Declares class NListaNegra with an empty body and no members.
 */
package br.com.zenmeren.negocio.fcd;

public class NListaNegra {
}
