/*
 * Declares class PListaNegra with an empty body and no members.
 */
package br.com.zenmeren.persistencia.fcd;

public class PListaNegra {
}
