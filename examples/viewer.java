// Example host for applet.upload: does the part of a browser's Java plug-in or appletviewer, which this JDK lacks.
// Parameters come as the <param> tags of an <applet> tag would give them. Run:
// java -cp target/classes examples/viewer.java host=localhost port=8082 session=SESSION [flcroot=FOLDER]

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.swing.*;

@SuppressWarnings("removal")
public class viewer {
    public static void main(String[] a) {
        Map<String,String> prm = new HashMap<>();
        // Each argument is split at its first '=', so later '=' signs stay in the value; an
        // argument without '=' throws.
        for (String s : a) prm.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=')+1));
        JLabel sts = new JLabel(" ");
        applet.upload u = new applet.upload();
        // One proxy acts as both stub and context: getAppletContext returns the proxy itself, so
        // showStatus also lands here. Every other method returns null.
        u.setStub((AppletStub) Proxy.newProxyInstance(viewer.class.getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (p, m, r) -> {
            if (m.getName().equals("getParameter")) return prm.get(r[0]);
            // The label update is posted to the event thread.
            if (m.getName().equals("showStatus")) SwingUtilities.invokeLater(() -> sts.setText((String) r[0]));
            return m.getName().equals("getAppletContext") ? p : null;
        }));
        u.setSize(600, 400);
        u.init();
        JFrame f = new JFrame("upload");
        f.add(u);
        f.add(sts, BorderLayout.SOUTH);
        f.setSize(600, 460);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
        u.start();
    }
}
