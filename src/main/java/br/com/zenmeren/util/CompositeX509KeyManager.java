/*
 * Combines several key managers into one X509KeyManager that asks them in the order given and
 * skips any that are not an X509KeyManager. The alias listings join every delegate's answer. Alias
 * choice, certificate chain and private key lookups return the first non-null answer, so when two
 * delegates hold the same alias, the earlier one supplies both chain and key. The list is copied
 * once at construction and never changes afterwards.
 */
package br.com.zenmeren.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class CompositeX509KeyManager implements X509KeyManager {

	private final List<KeyManager> keyManagers;

	public CompositeX509KeyManager(List<KeyManager> keyManagers) {
		// Guava's copyOf throws NullPointerException on a null element, so every delegate must be
		// non-null; the copy also keeps later edits to the caller's list from reaching this
		// manager.
		this.keyManagers = ImmutableList.copyOf(keyManagers);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// Aliases keep delegate order and duplicates are kept: if the first delegate returns {"a"}
		// and the second {"b","c"}, the result is {"a","b","c"}.
		ImmutableList.Builder<String> aliases = ImmutableList.<String>builder();
		
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				String[] clientAliases = ((X509KeyManager) keyManager).getClientAliases(keyType, issuers);
				
				if (clientAliases != null) {
					aliases.add(clientAliases);
				}
			}
		}
		
		// When no delegate contributes an alias, the empty array becomes null, the same way a
		// single delegate reports having no aliases.
		return emptyToNull(Iterables.toArray(aliases.build(), String.class));
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// The first delegate that picks an alias wins, and later delegates are not asked.
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				String alias = ((X509KeyManager) keyManager).chooseClientAlias(keyType, issuers, socket);
				
				if (alias != null) {
					return alias;
				}
			}
		}
		
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		ImmutableList.Builder<String> aliases = ImmutableList.<String>builder();
		
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				String[] serverAliases = ((X509KeyManager) keyManager).getServerAliases(keyType, issuers);
				
				if (serverAliases != null) {
					aliases.add(serverAliases);
				}
			}
		}
		
		return emptyToNull(Iterables.toArray(aliases.build(), String.class));
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				String alias = ((X509KeyManager) keyManager).chooseServerAlias(keyType, issuers, socket);
				
				if (alias != null) {
					return alias;
				}
			}
		}
		
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				X509Certificate[] chain = ((X509KeyManager) keyManager).getCertificateChain(alias);
				
				// An empty chain is treated like null, so the search moves on to the next
				// delegate.
				if (chain != null && chain.length > 0) {
					return chain;
				}
			}
		}
		
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		for (KeyManager keyManager : keyManagers) {
			if (keyManager instanceof X509KeyManager) {
				PrivateKey privateKey = ((X509KeyManager) keyManager).getPrivateKey(alias);
				
				if (privateKey != null) {
					return privateKey;
				}
			}
		}

		return null;
	}

	private <T> T[] emptyToNull(T[] arr) {
		return arr.length == 0 ? null : arr;
	}

}
