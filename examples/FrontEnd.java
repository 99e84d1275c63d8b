/*
 * Acts as a minimal front end client. It opens a socket to the template server and writes each
 * command-line argument as a two-element String array {name, value}. It then sends a closing pair
 * and copies the server's whole reply to standard output.
 */
import com.calralia.server.ComfireConfig;

import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The front end's part: sends the name=value pairs given to it to the template server (ADDRESS
 * and PORT of comfire.properties), ends the request with NAS_CGI_END and prints the answer.
 */
public class FrontEnd {

	public static void main(String[] args) throws Exception {
		try (Socket s = new Socket(ComfireConfig.properties.getProperty("ADDRESS"), Integer.parseInt(ComfireConfig.properties.getProperty("PORT")))) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			for (String arg : args) {
				// The split is at the first '=', so "a=b=c" gives {"a", "b=c"}. An argument with
				// no '=' makes indexOf return -1, and substring then throws.
				out.writeObject(new String[] {arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)});
			}
			// The NAS_CGI_END pair ends the request. The flush pushes the buffered object stream
			// out before the reply is read, which would otherwise wait.
			out.writeObject(new String[] {"NAS_CGI_END", ""});
			out.flush();
			System.out.write(s.getInputStream().readAllBytes());
			System.out.flush();
		}
	}
}
