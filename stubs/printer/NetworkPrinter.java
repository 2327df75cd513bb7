/*
 * Stand-in for the main (receipt/document) printer on the network interface: a raw TCP printer
 * port (like port 9100 of a network printer) on 127.0.0.1. It accepts connections one after
 * another, reads each until the app closes it and keeps its bytes as one job. It never answers,
 * as the app never reads from the printer.
 *
 * The app prints to it with these entries in the "preferences" SharedPreferences:
 * printer:interface = "NETWORK", printer:network-address = getHost() (String),
 * printer:port = getPort() (int), and printer:delay-copy > 0 (int, milliseconds between copies),
 * so that no copy waits for the notification's Continue (the RESUME broadcast).
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import loopback.LoopbackServer;

public final class NetworkPrinter extends LoopbackServer {

	private final List<byte[]> jobs = new ArrayList<>();

	/**
	 * Listens on a free port of 127.0.0.1 at once.
	 */
	public NetworkPrinter() throws IOException {
		startServing();
	}

	/**
	 * The bytes of each finished connection, oldest first.
	 */
	public List<byte[]> getJobs() {
		synchronized (jobs) {
			return new ArrayList<>(jobs);
		}
	}

	/**
	 * The bytes of the last finished connection, or null.
	 */
	public byte[] getLastJob() {
		synchronized (jobs) {
			return jobs.isEmpty() ? null : jobs.get(jobs.size() - 1);
		}
	}

	/**
	 * The last job decoded in the printer's charset, or null.
	 */
	public String getLastText(Charset charset) {
		byte[] job = getLastJob();
		return job == null ? null : new String(job, charset);
	}

	/**
	 * Waits until at least count connections have finished.
	 */
	public boolean awaitJobs(int count, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (jobs) {
			while (jobs.size() < count) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				jobs.wait(left);
			}
			return true;
		}
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			job.write(buffer, 0, count);
		}
		synchronized (jobs) {
			jobs.add(job.toByteArray());
			jobs.notifyAll();
		}
	}
}
