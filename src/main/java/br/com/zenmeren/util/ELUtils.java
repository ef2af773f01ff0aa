/*
 * Static helpers that forward a servlet request's role check and read the context init parameter
 * "idSistema" through the request's session.
 */
package br.com.zenmeren.util;

import javax.servlet.http.HttpServletRequest;

public class ELUtils {
	public static boolean isUserInRole(HttpServletRequest request,String role){
		return request.isUserInRole(role);
	}
	
	public static String getIdSistema(HttpServletRequest request){
		// The no-argument getSession() creates a session when the request has none.
		return request.getSession().getServletContext().getInitParameter("idSistema");
	}

}
