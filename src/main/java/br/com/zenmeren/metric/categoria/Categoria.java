package br.com.zenmeren.metric.categoria;

/**
 * Categorias de métricas.
 */
public enum Categoria
{
	ENFILEIRAMENTO,
	WEBSERVICE
}
