package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A runtime marker for types only. It adds no locking or checks of its own.
 */
@Documented
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes anotadas com essa anotação não podem ser compartilhadas por mais de uma thread
 * em paralelo.
 */
public @interface NotThreadSafe {
  
}
