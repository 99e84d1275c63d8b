/*
 * Pairs uploaded files with the requests that wait for them. A request registers a lock object
 * under the file's ident and waits on it. receive() stores the file and then notifies that lock.
 * The static Hashtable is shared by the upload threads and the request threads.
 */
package com.calralia.server;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

/**
 * The requests that wait for an uploaded file, by the file's ident, and the receipt of the files.
 */
public class UploadRegistry {

	private static final Hashtable threads = new Hashtable();

	public static void setComfireThread(String ident, Object lock) {
		threads.put(ident, lock);
	}

	public static void removeComfireThread(String ident) {
		threads.remove(ident);
	}

	/**
	 * Receives one file from the front end: its ident (writeUTF), then its bytes up to the end of
	 * the stream. Stores it whole as getUploadDir() + "NAS_UPLOAD_FILE" + ident, then wakes the
	 * request waiting for it until that request has left the registry; a request that registers
	 * later, within the session timeout, is woken too.
	 */
	public static void receive(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			String ident = in.readUTF();
			new File(ComfireConfig.getUploadDir()).mkdirs();
			// REPLACE_EXISTING lets a later upload with the same ident overwrite the earlier file.
			Files.copy(in, Paths.get(ComfireConfig.getUploadDir() + "NAS_UPLOAD_FILE" + ident), StandardCopyOption.REPLACE_EXISTING);
			// The socket is closed before waiting, so the sender is released as soon as the file
			// is stored.
			s.close();
			// With a TIMEOUT of 300, the loop runs for at most 300000 ms.
			long end = System.currentTimeMillis() + 1000L * ComfireConfig.getTimeout();
			boolean seen = false;
			while (System.currentTimeMillis() < end) {
				Object lock = threads.get(ident);
				// The loop ends only after the request has been seen and has then removed itself.
				// Before it registers, polling simply goes on.
				if (lock == null && seen) {
					break;
				} else if (lock != null) {
					seen = true;
					synchronized (lock) {
						// The notify is repeated every 10 ms, so a request that was not yet
						// waiting on an earlier round is still woken.
						lock.notify();
					}
				}
				Thread.sleep(10);
			}
		} catch (Exception exc) {
			ComfireLogger.log("ERROR: UploadRegistry.receive: " + exc, 0);
		}
	}
}
