package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime, so reflection can find the marked types, methods and constructors. It adds no
 * behaviour of its own.
 */
@Documented
@Target(value={ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes, métodos ou construtores anotados com esta anotação
 * poderiam causar danos/transtornos significativos à aplicação, caso possuam
 * bugs, sendo acordado um plano com a organização para tratar possíveis
 * problemas.
 */
public @interface Critical {
  
}
