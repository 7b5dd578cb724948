/*
 * Stand-in for the vendor's registration server, syndication.vendor.example,
 * that OnlineRegistration sends its GET to; the real one cannot be had here.
 * It listens on 127.0.0.1, prints the request line of each request (the
 * name, email, newsletter and updates fields), answers an empty 200 and
 * waits for the next. Start it from the project's root:
 *
 *   java stubs/RegistrationServer.java [port]
 *
 * The port is 80 when none is given. stubs/hosts points the server's name
 * at 127.0.0.1 for a JVM started with -Djdk.net.hosts.file=stubs/hosts.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RegistrationServer {

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 80;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Registration server stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket client = server.accept();
            try {
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                String requestLine = in.readLine();
                if (requestLine != null) {
                    System.out.println(requestLine);
                }
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
            } catch (Exception e) {
                System.out.println("Error: " + e);
            } finally {
                client.close();
            }
        }
    }
}
