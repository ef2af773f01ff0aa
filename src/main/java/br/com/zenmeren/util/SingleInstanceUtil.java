/*
 * Lets one program instance detect another on the same machine through a loopback TCP port. A
 * starting instance calls consultarInstancia first. If connecting fails, it calls
 * registrarInstancia, which starts a daemon server thread that answers each incoming message
 * through the listener. mapaSocket keeps one server per port for this object.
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
	
	private static final Logger LOG = Logger.getLogger(SingleInstanceUtil.class);

	private Map<Integer, SocketServerDaemon> mapaSocket = new HashMap<>();

	public static void main(String[] args) throws InterruptedException {

		SingleInstanceUtil siu = new SingleInstanceUtil();

		try {

			// A failed connection means nothing is listening on 5555, so control moves to the
			// catch block, which registers this process instead.
			String msg = siu.consultarInstancia(5555, "ping");

			System.out.println("Resposta da outra instancia: " + msg);

		} catch (IOException e) {

			System.out.println("Aparentemente nao tem outra instancia: " + e.getMessage());

			SingleInstanceUtil.SingleInstanceListener listener = new SingleInstanceUtil.SingleInstanceListener() {
				@Override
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

			// The server thread is a daemon, so main sleeps 20 minutes (1200000 ms) to keep the
			// JVM alive while it answers.
			Thread.sleep(1200000);

		}

	}

	public String consultarInstancia(int port, String msg) throws IOException {

		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {

			SocketUtil.writeToSocket(socket, msg, "UTF-8");

			return SocketUtil.readSocket(socket, "UTF-8", "\r\n");

		}

	}

	public void registrarInstancia(SingleInstanceListener listener, int port) {

		// Both the duplicate-port IllegalStateException and the IOException from a port that is
		// already bound end up in the catch block, which ends the JVM with status 0.
		try {

			SocketServerDaemon ss = mapaSocket.get(port);
			
			if (ss != null)
				throw new IllegalStateException("Esta instancia já se registrou nessa porta");
			else
				mapaSocket.put(port, new SocketServerDaemon(listener, port));

		} catch (Exception e) {

			LOG.warn("Sorry, it seems there's already an instance of this program running on your system");
			System.exit(0);

		}

	}

	class SocketServerDaemon extends Thread {

		private final ServerSocket ss;
		private final SingleInstanceListener listener;

		public SocketServerDaemon(SingleInstanceListener listener, int port) throws IOException {

			super("SocketServerDaemon:" + port);

			this.listener = listener;

			setDaemon(true);

			// Binds only to loopback with a backlog of 10. If the port is taken this throws, and
			// registrarInstancia turns that into an exit.
			ss = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());

			this.start();

		}

		@Override
		public void run() {

			while (true) {
				try (Socket socket = ss.accept()) {


					String mensagem = SocketUtil.readSocket(socket, "UTF-8", "\r\n");

					String resposta = listener.mensagemRecebida(mensagem);

					SocketUtil.writeToSocket(socket, resposta, "UTF-8");

					socket.close();

				} catch (IOException e) {

					LOG.error(e.getMessage(), e);
					
					try {
						
						//Evitar consumo de CPU em caso de exception no ServerSocket 
						Thread.sleep(60000);
						
					} catch (InterruptedException e1) {
						LOG.error(e.getMessage(), e);
						Thread.currentThread().interrupt();
					}
				}

			}

		}

	}

	public interface SingleInstanceListener {

		public String mensagemRecebida(String msg);

	}

}
