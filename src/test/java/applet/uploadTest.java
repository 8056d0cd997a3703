/*
 * Tests applet.upload against a loopback socket that records the raw bytes of each connection. The
 * tests call it both through its command-line main and as an applet driven by a proxy stub. Each
 * test starts a fresh listener and runs an upload. It then compares the captured requests with
 * text built by post, or waits for status messages the applet reports through showStatus. A
 * connection is read until the client closes it, so each queue entry is one whole request.
 */
package applet;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.swing.JFileChooser;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class uploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * got holds one decoded request per accepted connection, and sts holds every showStatus text
     * in the order it was reported.
     */
    BlockingQueue<String> got = new LinkedBlockingQueue<>(), sts = new LinkedBlockingQueue<>();
    ServerSocket ss;
    String h, pt;

    @Before public void listen() throws IOException {
        ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        h = ss.getInetAddress().getHostAddress();
        pt = ""+ss.getLocalPort();
        // ISO-8859-1 maps each byte to one char, so random binary bodies compare exactly. The loop
        // ends when close makes accept throw.
        new Thread(() -> { try { for (;;) try (Socket s = ss.accept()) { got.add(new String(s.getInputStream().readAllBytes(), "ISO-8859-1")); } } catch (IOException e) {} }).start();
    }

    @After public void close() throws IOException { ss.close(); }

    String next() throws InterruptedException { String s = got.poll(10, TimeUnit.SECONDS); assertNotNull(s); return s; }

    void status(String want, int n) throws InterruptedException {
        // Messages other than want are skipped, so progress updates in between do not fail the
        // wait. A 10 second gap before the wanted count is reached fails with want as the message.
        while (n>0) { String s = sts.poll(10, TimeUnit.SECONDS); assertNotNull(want, s); if (s.equals(want)) n--; }
    }

    File file(File dir, String name, byte[] b) throws IOException { File f = new File(dir, name); Files.write(f.toPath(), b); return f; }

    static String post(String dir, String cookie, String md5, File f, String body) {
        String d = new SimpleDateFormat("yyyy-MM-dd--HH:mm:ss.SSS").format(f.lastModified());
        // After file come md5, length, a dash, the modified time twice, then the name. For
        // example, a 1-byte a.txt gives file;-;1;-;d;d;a.txt.
        return "POST "+dir+" HTTP/1.1\r\nCookie: i="+cookie+"\r\nContent-Type: file;"+md5+";"+f.length()+";-;"+d+";"+d+";"+f.getName()
            +"\r\nContent-Length: "+f.length()+"\r\n\r\n"+body;
    }

    @Test public void file() throws Exception {
        byte[] b = new byte[200000];
        new Random(1).nextBytes(b);
        File f = file(tmp.getRoot(), "big.bin", b);
        upload.main(new String[] {h, pt, "upload", "c1", "0123abcd", f.getPath()});
        assertEquals(post("upload", "c1", "0123abcd", f, new String(b, "ISO-8859-1")), next());
    }

    @Test public void folderandusage() throws Exception {
        File d = tmp.newFolder("x", "sub");
        File a = file(d.getParentFile(), "a.txt", "A".getBytes()), b = file(d, "b.txt", "B".getBytes());
        upload.main(new String[] {h, pt, "up", "c", "-", d.getParent()});
        // Files in a subfolder go to the matching subpath of dir. Sets are compared because the
        // two uploads may arrive in either order.
        assertEquals(Set.of(post("up/x", "c", "-", a, "A"), post("up/x/sub", "c", "-", b, "B")), Set.of(next(), next()));
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o));
        // With no path argument, main is expected to print a usage line and send nothing.
        try { upload.main(new String[] {h, pt, "up", "c", "-"}); } finally { System.setOut(out); }
        assertTrue(o.toString().startsWith("applet.upload localhost 8082 upload "));
        assertNull(got.poll(1, TimeUnit.SECONDS));
    }

    JFileChooser applet(File... sel) throws IOException {
        Map<String,String> p = Map.of("host", h, "port", pt, "session", "s1", "flcroot", tmp.getRoot().getPath());
        upload u = new upload();
        u.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
            (o, m, a) -> m.getName().equals("getParameter") ? p.get(a[0]) : m.getName().equals("showStatus") ? sts.add((String) a[0]) : o));
        u.setSize(600, 400);
        u.init();
        JFileChooser c = (JFileChooser) u.getContentPane().getComponent(0);
        assertEquals(tmp.getRoot().getCanonicalFile(), c.getCurrentDirectory());
        c.setSelectedFiles(sel);
        return c;
    }

    @Test public void applet() throws Exception {
        File a = file(tmp.getRoot(), "a.txt", "A".getBytes()), b = file(tmp.getRoot(), "b.txt", "B".getBytes());
        applet(a, b).approveSelection();
        assertEquals(Set.of(post("upload", "s1", "-", a, "A"), post("upload", "s1", "-", b, "B")), Set.of(next(), next()));
        status("done", 2);
    }

    @Test public void cancelanderror() throws Exception {
        File f = tmp.newFile("big.bin");
        // 1<<28 is 268435456 bytes, so the upload can be cancelled midway; the captured request
        // must then be shorter than the file.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(1<<28); }
        JFileChooser c = applet(f);
        c.approveSelection();
        assertTrue(sts.poll(10, TimeUnit.SECONDS).startsWith("big.bin"));
        c.cancelSelection();
        status("cancelled", 1);
        assertTrue(next().length() < 1<<28);
        // With the listener closed, the next approval cannot connect, and the applet is expected
        // to report the refusal.
        ss.close();
        c.approveSelection();
        status("Connection refused", 1);
        File d = tmp.newFolder(".d");
        // Overriding listFiles to return null makes the folder unlistable, which must produce a
        // status naming its path followed by "(cannot list)".
        applet(new File(d.getPath()) { public File[] listFiles() { return null; } }).approveSelection();
        status(d+" (cannot list)", 1);
    }
}
