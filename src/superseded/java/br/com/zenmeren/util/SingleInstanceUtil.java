/*
 * Keeps one copy of a program running per local port: a first instance binds a server socket and
 * answers messages through a listener, while a later instance connects to that port and sends a
 * query. registrarInstancia starts a background daemon thread per port, and consultarInstancia is
 * the client side; both use InetAddress.getLocalHost() and UTF-8 text read up to "\r\n".
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SingleInstanceUtil {

	static final Logger log = Logger.getLogger(SingleInstanceUtil.class);
	
	//chave: porta
	private Map<Integer, SocketServerDaemon> mapaSocket = new HashMap<Integer, SocketServerDaemon>();
	
	public void registrarInstancia(SingleInstanceListener listener, int port) {
		
		try {
			
			SocketServerDaemon ss = mapaSocket.get(port);
			
			if (ss != null) {
				
				throw new IllegalStateException("Esta instancia já se registrou nessa porta");
			}
			
			// abre a porta pra comunicação 
			mapaSocket.put(port, new SocketServerDaemon(listener, port));
		}
		catch (Exception e) {
			// Any failure lands here, both a failed bind because another process holds the port
			// and the IllegalStateException for a port this object already registered; either way
			// the JVM exits with status 0.
			System.out.println("Sorry, it seems there's already an instance of this program running on your system");
			System.exit(0);
		}
	}
	
	/**
	 * Classe para receber eventos de outras instancias
	 *
	 */
	public static interface SingleInstanceListener {
		
		String mensagemRecebida(String mensagem);
	}
	
	class SocketServerDaemon extends Thread {
	
		private final ServerSocket ss;
		private final SingleInstanceListener listener;
		
		public SocketServerDaemon(SingleInstanceListener listener, int port) throws IOException{
			super("SocketServerDaemon:" + port);
			this.listener = listener;
			// As a daemon this thread never keeps the JVM alive by itself, which is why main
			// sleeps after registering.
			setDaemon(true);
			
			// Binding with a backlog of 10 throws IOException if the port is taken, which
			// registrarInstancia treats as another instance running.
			ss = new ServerSocket(port, 10, InetAddress.getLocalHost());
			start();
		}
		
		@Override
		public void run() {
			while (true) {
				
				try {
					// Connections are served one at a time: each is read, answered with the
					// listener's reply and closed before the next accept.
					Socket socket = ss.accept();
					try {
					
					String mensagem = SocketUtil.readSocket(socket, "UTF-8", "\r\n");
					String ret = listener.mensagemRecebida(mensagem);
									
					SocketUtil.writeToSocket(socket, ret, "UTF-8");
					
					} finally {
						socket.close();
					}
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					
					try {
						// After an I/O error the loop waits 60000 ms (one minute) and then keeps
						// accepting; it never ends.
						Thread.sleep(60000);
					} catch (InterruptedException e1) {
						log.error(e1.getMessage(), e1);
					}
				}
				
			}
		}
	}
	
	/**
	 * Abre um socket na porta desejada e envia uma mensagem 	
	 */
	public String consultarInstancia(int port, String msg) throws IOException {
		
		// Throws IOException when nothing listens on the port, which main reads as no other
		// instance.
		Socket socket = new Socket(InetAddress.getLocalHost(), port);
		try {
		
		SocketUtil.writeToSocket(socket, msg, "UTF-8");
		
		String ret = SocketUtil.readSocket(socket, "UTF-8", "\r\n");
		
			return ret;
		} finally {
			socket.close();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		
		SingleInstanceUtil siu = new SingleInstanceUtil();
		
		String msg;
		
		try {
			msg = siu.consultarInstancia(5555, "ping");
			
			System.out.println("Resposta da outra instancia: " + msg);
			
		} catch (IOException e) {
			System.out.println("Aparentemente nao tem outra instancia: " + e.getMessage());
			
			SingleInstanceListener listener = new SingleInstanceListener() {
				
				public String mensagemRecebida(String mensagem) {
					
					if ("ping".equals(mensagem)) {
						System.out.println("tentaram subir outra instancia");
						return "pong";
					}
					
					System.out.println("recebi mensagem inesperada: " + mensagem);
					
					return "google";
				}
			};
			
			siu.registrarInstancia(listener, 5555);
			
			Thread.sleep(1200000);
		}
	}

}
