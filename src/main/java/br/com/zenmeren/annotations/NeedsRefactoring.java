package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps this marker in class files, but reflection cannot read it at runtime.
 */
@Documented
@Target(value={ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
@Retention(value=RetentionPolicy.CLASS)
/**
 * Classes, métodos ou pacotes anotados com esta anotação
 * não possuem design adequado à sua função, deixando-o
 * frágil e suscetível a erros e difícil de ser compreendido.
 */
public @interface NeedsRefactoring {
  
  // Required, so every use must state a reason.
  String because();
}
