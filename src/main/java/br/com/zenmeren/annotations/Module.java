package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and allowed only on types, so tools can find the marked classes through
 * reflection.
 */
@Documented
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes que serão alvo das ferramentas de automatização de 
 * geração de jars de projeto deve recever a seguinte anotação
 * para seram identificadas.
 */
public @interface Module {
  
}
