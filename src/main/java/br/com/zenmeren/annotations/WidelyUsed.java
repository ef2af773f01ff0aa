/*
 * Marker for types and methods; CLASS retention keeps it in class files, but runtime reflection
 * cannot see it.
 */
package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value={ElementType.TYPE, ElementType.METHOD})
@Retention(value=RetentionPolicy.CLASS)
/**
 * Categoriza classes ou métodos amplamente utilizados
 * pela aplicação.
 */
public @interface WidelyUsed {
  
}
