/*
 * Stand-in for the sign-in (token) service in front of the HTTP queue, which is outside this tree.
 * It serves what Autenticador and AgenteHttpBase call: GET {url}/nonce gives a one-use nonce;
 * POST {url}/login (jha_auth_user, jha_auth_nonce, jha_auth) checks jha_auth, the hex HMAC-SHA256
 * of "user:nonce" keyed with md5Hex("user:realm:senha"), and answers a JWT with exp; its filter
 * checks "Authorization: Bearer <jwt>" on the queue requests and hands the servlet the user as
 * getUserPrincipal(). No token: the request goes on without a user; a bad or expired one: 498.
 */
package servicotoken;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ServicoToken {

	private static final int STATUS_TOKEN_INVALIDO = 498;

	private final String realm;
	private final Map<String, String> senhas;
	private final long validadeMs;
	private final Algorithm algoritmo;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();

	/**
	 * @param senhas password of each user
	 * @param validadeMs how long a token lasts
	 */
	public ServicoToken(String realm, Map<String, String> senhas, long validadeMs) {
		this.realm = realm;
		this.senhas = senhas;
		this.validadeMs = validadeMs;
		byte[] segredo = new byte[32];
		new SecureRandom().nextBytes(segredo);
		this.algoritmo = Algorithm.HMAC256(segredo);
	}

	public HttpServlet getNonceServlet() {
		return new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String nonce = UUID.randomUUID().toString();
				nonces.add(nonce);
				resp.setContentType("text/plain");
				resp.getWriter().print(nonce);
			}
		};
	}

	public HttpServlet getLoginServlet() {
		return new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String usuario = req.getParameter("jha_auth_user");
				String nonce = req.getParameter("jha_auth_nonce");
				String senha = usuario == null ? null : senhas.get(usuario);
				if (senha == null || nonce == null || !nonces.remove(nonce)
						|| !hash(usuario, senha, nonce).equals(req.getParameter("jha_auth"))) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				resp.setContentType("text/plain");
				resp.getWriter().print(JWT.create().withSubject(usuario).withJWTId(nonce)
						.withExpiresAt(new Date(System.currentTimeMillis() + validadeMs)).sign(algoritmo));
			}
		};
	}

	private String hash(String usuario, String senha, String nonce) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(DigestUtils.md5Hex(usuario + ":" + realm + ":" + senha)
					.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Hex.encodeHexString(mac.doFinal((usuario + ":" + nonce).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Filter getFiltro() {
		return new Filter() {
			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException {
				HttpServletRequest req = (HttpServletRequest) request;
				String autorizacao = req.getHeader("Authorization");
				if (autorizacao == null || !autorizacao.startsWith("Bearer ")) {
					chain.doFilter(request, response);
					return;
				}
				String usuario;
				try {
					usuario = JWT.require(algoritmo).build().verify(autorizacao.substring(7)).getSubject();
				} catch (JWTVerificationException e) {
					((HttpServletResponse) response).sendError(STATUS_TOKEN_INVALIDO);
					return;
				}
				Principal principal = () -> usuario;
				chain.doFilter(new HttpServletRequestWrapper(req) {
					@Override
					public Principal getUserPrincipal() {
						return principal;
					}
				}, response);
			}
		};
	}
}
