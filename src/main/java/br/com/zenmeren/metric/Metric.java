package br.com.zenmeren.metric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import br.com.zenmeren.metric.categoria.Categoria;

/**
 * Marca um método cujo tempo de execução interessa medir. Nada o lê por enquanto.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metric
{
	Categoria categoria() default Categoria.ENFILEIRAMENTO;

	String nome() default "";
}
