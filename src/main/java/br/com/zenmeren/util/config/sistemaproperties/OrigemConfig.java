/*
 * Values parsed by name from the origem.config setting; FILE is its default.
 */
package br.com.zenmeren.util.config.sistemaproperties;

@Deprecated
public enum OrigemConfig {
	FILE,
	BD
}
