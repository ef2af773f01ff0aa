/*
 * Unchecked exception with optional message and cause, so throwing methods need not declare it.
 */
package br.com.zenmeren.util.fila.exception;

public class JmsBorrowConnectionException  extends RuntimeException {

    public JmsBorrowConnectionException(){}
    public JmsBorrowConnectionException(String msg){
        super(msg);
    }
    public JmsBorrowConnectionException(String msg,Throwable throwable){
        super(msg,throwable);
    }
}
