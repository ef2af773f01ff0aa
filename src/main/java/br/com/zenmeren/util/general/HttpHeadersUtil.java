package br.com.zenmeren.util.general;

/**
 * HTTP header names and values; each prints as its value, so BEARER + " x" gives "Bearer x".
 */
public enum HttpHeadersUtil {

	AUTORIZATION("Authorization"),
	BEARER("Bearer");

	private final String value;

	HttpHeadersUtil(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
