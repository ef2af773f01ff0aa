/*
 * Reads or writes a whole message over a socket and then shuts down that direction, so each socket
 * supports one read and one write.
 */
package br.com.zenmeren.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class SocketUtil {

	public static String readSocket(Socket socket, String charSet, String lineSeparator) throws IOException {

		InputStream is = socket.getInputStream();
		InputStreamReader isreader = new InputStreamReader(is, charSet);

		BufferedReader reader = new BufferedReader(isreader);

		String line;

		String feed = "";

		StringBuilder sb = new StringBuilder();

		// Reads to end of stream, and readLine drops line terminators: "a\r\nb\n" with separator
		// "|" yields "a|b", with no separator at the end.
		while ((line = reader.readLine()) != null) {

			sb.append(feed).append(line);
			feed = lineSeparator;

		}

		socket.shutdownInput();

		return sb.toString();

	}

	public static void writeToSocket(Socket socket, String msg, String charSet) throws IOException {

		OutputStream os = socket.getOutputStream();

		os.write(msg.getBytes(charSet));

		// Shutting down output signals end of stream to the peer, whose read loop can then finish.
		socket.shutdownOutput();

	}

}
