package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed only on methods and kept at runtime. Nothing checks that the marked method really calls
 * itself.
 */
@Documented
@Target(value={ElementType.METHOD})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Categoriza métodos que são recursivos, ou seja, 
 * possuem uma chamada para si mesmo em suas linhas de código.
 */
public @interface Recursive {
  
}
