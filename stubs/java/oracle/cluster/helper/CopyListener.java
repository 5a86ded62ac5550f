/*
 * Stand-in for the copy listener of a provisioning node, which these machines lack. Started with a
 * port, it serves one request a connection: "PUT <size> <path>" followed by the file's bytes stores
 * the file at the path; "GET <path>" sends "OK <size>" and the file's bytes. Either answers
 * "ERROR <reason>" when it cannot. Every other line it receives (progress lines) is printed.
 *
 * Usage: java oracle.cluster.helper.CopyListener <port>
 */
package oracle.cluster.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CopyListener implements Runnable {
    private final ServerSocket m_server;
    private final PrintStream m_out;

    public CopyListener(ServerSocket server, PrintStream out) {
        m_server = server;
        m_out = out;
    }

    public static void main(String[] args) throws IOException {
        new CopyListener(new ServerSocket(Integer.parseInt(args[0])), System.out).run();
    }

    public void run() {
        while (!m_server.isClosed()) {
            try {
                Socket socket = m_server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                if (!m_server.isClosed()) {
                    m_out.println("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = Helper.readLine(in);
            String answer = null;
            try {
                if (line != null && line.startsWith("PUT ")) {
                    String[] parts = line.split(" ", 3);
                    byte[] data = in.readNBytes(Integer.parseInt(parts[1]));
                    Files.write(Paths.get(parts[2]), data);
                    answer = "OK\n";
                } else if (line != null && line.startsWith("GET ")) {
                    byte[] data = Files.readAllBytes(Paths.get(line.substring(4)));
                    out.write(("OK " + data.length + "\n").getBytes(StandardCharsets.UTF_8));
                    out.write(data);
                } else {
                    for (; line != null; line = Helper.readLine(in)) {
                        m_out.println(line);
                    }
                }
            } catch (IOException e) {
                answer = "ERROR " + (e instanceof java.nio.file.NoSuchFileException
                        ? "no such file " + e.getMessage() : e.toString()) + "\n";
            }
            if (answer != null) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            m_out.println("connection failed: " + e);
        }
    }
}
