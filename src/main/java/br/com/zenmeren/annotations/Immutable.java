package br.com.zenmeren.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only types can carry this marker, and it is kept at runtime. It enforces nothing: final fields,
 * defensive copies and the other rules in the description below must be kept by hand, because
 * neither the compiler nor this annotation checks them.
 */
@Documented
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
/**
 * Classes anotadas com essa anotação não podem ter seu estado modificado
 * após a sua construção, garantindo segurança em ambiente multitreads. Ao 
 * criar uma nova classe imutável, seguir os seguintes passos:
 * 
 * 1. Armazene todos os campos da classe como private final. Isso garante que 
 * não haverá alterações após a sua construção por setters(não tem!), e por 
 * acessos diretos a membros da classe.
 * 
 * 2. Não defina nenhum método public mutator (set). Neste ponto, este ainda não é 
 * um requisito para o funcionamento da classe, mas, visando boas práticas, essa 
 * restrição será mantida.
 * 
 * 3. Não permita que métodos estendam a classe. Isso previne que subclasses 
 * modifiquem o estado. Outra forma de atingir esse objetivo é pondo todos os 
 * construtores da classe como privates, e permitir a instanciação através de 
 * métodos static.
 * 
 * 4. Classes que possuam algum objeto mutável como propriedade deve ter os 
 * objetos passados seus campos duplicados no construtor da própria classe. Além 
 * disso, os métodos acessor devem retornar uma cópia defensiva do 
 * objeto. Nunca permita que métodos retornem a referência direta para os campos 
 * mutáveis
 * 
 * 5. Não forneça setters a campos mutáveis do objeto, como setDataNascimento(Date data)
 * 
 * 6. Não forneça construtores que obtenham valores de campos mutáveis. 
 * Em alternativa, use um construtor que tome como argumento o valor a ser 
 * copiado.
 * 
 *
 */
public @interface Immutable {

}
