/*
 * Not a stand-in of its own: the part the TCP stand-ins (printer.NetworkPrinter,
 * printer.FiscalPrinterEmulator, vies.VatCheckServer) share. A server socket on a free port of
 * 127.0.0.1; once started, a daemon thread named after the class takes its connections one after
 * another and hands each to serve.
 */
package loopback;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements Closeable {

	private final ServerSocket server;

	/**
	 * Listens on a free port of 127.0.0.1 at once.
	 */
	protected LoopbackServer() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Starts taking connections; the subclass calls it at the end of its constructor.
	 */
	protected final void startServing() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptAll();
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public String getHost() {
		return "127.0.0.1";
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/**
	 * Serves one connection; it is closed afterwards.
	 */
	protected abstract void serve(Socket socket) throws IOException;

	private void acceptAll() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (IOException e) {
				// closed
			}
		}
	}
}
