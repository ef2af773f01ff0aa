package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime, so incomplete types or methods can be found by reflection. It does not stop
 * them from being used.
 */
@Documented
@Target(value={ElementType.TYPE, ElementType.METHOD})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes ou métodos anotados com esta anotação possuem lacunas de implementação, 
 * não satisfazendo um ou mais requisitos. Trechos de códigos comentados, ou 
 * métodos que nunca são invocados e também possuem esta anotação.
 */
public @interface Unfinished {
  
}
