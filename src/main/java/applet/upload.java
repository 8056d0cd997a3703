/*
 * Lets a user pick files or directories in a file chooser and sends each file to a server as a
 * hand-written HTTP POST over a raw socket, one connection per file. init reads host, port,
 * session and starting directory from applet parameters. Approving the chooser starts one thread
 * per selected entry, and each thread walks directories through send. Progress text goes through a
 * throttled base class to the applet status line, or to the console when run from main. A shared
 * cancel flag, set by the chooser's cancel button, stops uploads before each file and after each
 * buffer.
 */
package applet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class upload extends JApplet implements ActionListener {
    static final long serialVersionUID = 1L;
    private String host;
    private int port;
    private String session;
    private JPanel pnl;
    private JFileChooser flc;
    private String flcroot;

    /**
     * Chooser accessory that draws the path of the currently selected file and repaints whenever
     * the chooser reports a new selection.
     */
    static private class accessory extends JComponent implements PropertyChangeListener {
        static final long serialVersionUID = 1L;
        private File file;

        public accessory(JFileChooser jfc) {
            jfc.addPropertyChangeListener(this);
            setPreferredSize(new Dimension(50,50));
        }

        public void propertyChange(PropertyChangeEvent e) {
            if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
                file = (File) e.getNewValue();
                repaint();
            }
        }

        public void paint(Graphics g) {
            if (file==null) return;
            g.drawString(file.toString(), 10, 10);
        }
    }

    /**
     * progbarupd(String) always stores the newest text but calls the subclass hook only when more
     * than updt ms have passed since the last shown update; t starts at 0, so the first call
     * always shows.
     */
    static private abstract class progbar {
        protected String sts;
        private long t, updt;
        progbar() {
            updt=500;   // milliseconds
        }
        void progbarupd(String sts) {
            this.sts=sts;
            long tnow = System.currentTimeMillis();
            // With updates arriving every 100 ms, roughly one in five is displayed, and the final
            // 100% message may never appear.
            if (tnow-t>updt) {
                progbarupd();
                t=tnow;
            }
        }
        abstract void progbarupd();
    }

    static private class progbarapplet extends progbar {
        private JApplet applet;
        public progbarapplet(JApplet applet) {
            this.applet=applet;
        }
        public void progbarupd() {
            applet.showStatus(sts);
        }
    }

    static private class progbarcon extends progbar {
        private progbarcon() {
        }
        public void progbarupd() {
            // The carriage return makes each update overwrite the same console line.
            System.out.print('\r');
            System.out.print(sts);
        }
    }

    private boolean cancel;
    
    public upload() {
        cancel=false;   
    }
    
    public void init() {
        host = getParameter("host");
        // A missing or non-numeric port parameter makes parseInt throw NumberFormatException here.
        port = Integer.parseInt(getParameter("port"));
        session = getParameter("session");
        flcroot = getParameter("flcroot");
        pnl = new JPanel();
        // The null layout lets the chooser's explicit bounds fill the whole applet.
        pnl.setLayout(null);
        flc = new JFileChooser();
        flc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        flc.setMultiSelectionEnabled(true);
        flc.setBounds(new Rectangle(0,0,getWidth(),getHeight()));
        flc.setApproveButtonText("Upload");
        if (flcroot!=null) {
            try {
                String pth = new File(flcroot).getCanonicalPath();
                flc.setCurrentDirectory(new File(pth));
            } catch (IOException e) {
                // A failure to resolve the starting directory aborts init as an Error.
                throw new Error(e);
            }
        }
        flc.setAccessory(new accessory(flc));
        flc.addActionListener(this);
        pnl.add(flc);
        setContentPane(pnl);
    }
    
    /**
     * A directory is not posted itself; its children are sent with its name appended to dir, so
     * for directory a with dir upload, a/b.txt is posted to upload/a. An unlistable directory
     * throws and ends the whole walk.
     */
    private void send(String host, int port, String dir, String cookie, String md5sum, File fl, progbar pb) throws IOException {
        if (cancel)  return;
        if (fl.isDirectory()) {
            File[] fls = fl.listFiles();
            if (fls==null)  throw new IOException(fl+" (cannot list)");
            for (File f : fls)
                send(host, port, dir+"/"+fl.getName(), cookie, md5sum, f, pb);
            return;
        }
        long filelen = fl.length();
        FileInputStream is = new FileInputStream(fl);
        Socket sock = new Socket(host, port);
        OutputStream os = sock.getOutputStream();
        os.write(("POST "+dir+" HTTP/1.1\r\n").getBytes());
        os.write(("Cookie: i="+cookie+"\r\n").getBytes());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd--HH:mm:ss.SSS");
        String datecrt = df.format(fl.lastModified());
        String dateupd = df.format(fl.lastModified());
         // The header value carries semicolon-separated metadata: checksum, length, a "-" field,
         // two timestamps and the file name.
         os.write(("Content-Type: file;"+md5sum+";"+filelen+";-;"+datecrt+";"+dateupd+";"+fl.getName()+"\r\n").getBytes());
         os.write(("Content-Length: "+fl.length()+"\r\n").getBytes());
         os.write(("\r\n").getBytes());
        // For 32768 of 65536 bytes sent the percentage is 50; an empty file reads -1 at once, so
        // the division is never reached.
        long n = 0;
        byte[] buf = new byte[65536];
        for(;;) {
            int count = is.read(buf);
            if (count<=0)  break;
            os.write(buf,0,count);
            n+=count;
            pb.progbarupd(fl.getName()+"    "+(n*100/filelen)+"%    "+n+"/"+filelen);
            // Cancel is noticed after each 64 KiB buffer, and the socket is then closed after only
            // part of the file.
            if (cancel) break;
        }
        sock.close();
        is.close();
    }
    
    public static void main(String[] a) throws NumberFormatException, IOException {
        // Six arguments are needed: host, port, dir, cookie, checksum and file.
        if (a.length<6) {
            System.out.println("applet.upload localhost 8082 upload aaaa-110307-064915.110-cb48e04f - file.txt");
            return;
        }
        new upload().send(a[0], Integer.parseInt(a[1]), a[2], a[3], a[4], new File(a[5]), new progbarcon());
    }

    public void actionPerformed(ActionEvent e) {
        if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
            // Clears a cancel left over from an earlier batch.
            cancel=false;
            // All threads share one progress object, so their messages interleave under one
            // throttle.
            final progbarapplet pb = new progbarapplet(this);
            for (final File f : flc.getSelectedFiles()) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            send(host, port, "upload", session, "-", f, pb);
                            showStatus(cancel?"cancelled":"done");
                        } catch (IOException e) {
                            showStatus(e.getMessage());
                        }
                    }
                }).start();
            }
        } else 
        if (JFileChooser.CANCEL_SELECTION.equals(e.getActionCommand())) {
            cancel=true;
        }
    }
}
