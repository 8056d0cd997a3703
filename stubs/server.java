// Stand-in for the upload server that applet.upload sends to (the real one is not part of this project).
// Stores each POST's body as FOLDER/<dir>/<file name from Content-Type>; no reply, sessions or checks.
// Run: java stubs/server.java PORT FOLDER

import java.io.*;
import java.net.*;
import java.nio.file.*;

public class server {
    public static void main(String[] a) throws IOException {
        ServerSocket ss = new ServerSocket(Integer.parseInt(a[0]), 50, InetAddress.getLoopbackAddress());
        for (;;) {
            Socket s = ss.accept();
            new Thread(() -> {
                try (s) {
                    store(new BufferedInputStream(s.getInputStream()), a[1]);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }).start();
        }
    }

    static String line(InputStream is) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = is.read()) >= 0 && c != '\n';)
            if (c != '\r') b.append((char) c);
        return b.toString();
    }

    static void store(InputStream is, String root) throws IOException {
        String rl = line(is), dir = rl.substring(rl.indexOf(' ')+1, rl.lastIndexOf(' ')), cookie = "", name = "";
        long len = 0, n = 0;
        for (String l; !(l = line(is)).isEmpty();) {
            if (l.startsWith("Cookie: i=")) cookie = l.substring(10);
            if (l.startsWith("Content-Type: file;")) name = l.split(";", 7)[6];
            if (l.startsWith("Content-Length: ")) len = Long.parseLong(l.substring(16));
        }
        Path p = Paths.get(root, dir, name);
        Files.createDirectories(p.getParent());
        try (OutputStream os = Files.newOutputStream(p)) {
            byte[] buf = new byte[65536];
            for (int c; n < len && (c = is.read(buf, 0, (int) Math.min(buf.length, len - n))) > 0; n += c)
                os.write(buf, 0, c);
        }
        System.out.println(cookie + " " + p + " " + n + "/" + len);
    }
}
