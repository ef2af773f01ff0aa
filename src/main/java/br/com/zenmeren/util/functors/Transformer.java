package br.com.zenmeren.util.functors;

/**
 * Abstração para transformação algo I em algo O
 * 
 */
public interface Transformer<I, O> {

	/**
	 * Maps one input to one output; null handling belongs to each implementation.
	 */
	O transform(final I entrada);

}
