package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime on types only. It is a statement about the class and adds no synchronization.
 */
@Documented
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes anotadas com essa anotação podem ser compartilhadas por várias threads,
 * isto é, múltiplas threads podem acessar a mesma instância da classe 
 * concorrentemente sem problemas de sincronização.
 */
public @interface ThreadSafe {
  
}
