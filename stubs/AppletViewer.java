/*
 * Stand-in for the applet's host (a browser's Java plug-in or an appletviewer, gone from Java 17).
 * It does the host's part only: parameters from NAME=VALUE arguments, the current folder as
 * document and code base, applet-context streams kept in memory while it runs (each get reads
 * the stored bytes afresh), and a window.
 *
 *    java -cp target/unpacker.jar stubs/AppletViewer.java SOURCE=data.tar.gz [DATASET=name] [PASSWORD=secret]
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {

   Map<String, String> parameters = new HashMap<>();
   Map<String, byte[]> streams = new HashMap<>();
   URL base;

   AppletViewer(String args[]) throws Exception {
      for (String arg : args) {
         int eq = arg.indexOf('=');
         parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
      }
      base = new File(".").getCanonicalFile().toURI().toURL();
   }

   public static void main(String args[]) throws Exception {
      AppletViewer host = new AppletViewer(args);
      JFrame frame = new JFrame("Unpacker");
      Applet applet = new eap.tar.Unpacker();
      applet.setStub(host);
      frame.getContentPane().add(applet);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(700, 200);
      applet.init();
      applet.start();
      frame.setVisible(true);
   }

   // AppletStub

   public boolean isActive() {
      return true;
   }

   public URL getDocumentBase() {
      return base;
   }

   public URL getCodeBase() {
      return base;
   }

   public String getParameter(String name) {
      return parameters.get(name);
   }

   public AppletContext getAppletContext() {
      return this;
   }

   public void appletResize(int width, int height) {
   }

   // AppletContext

   public void setStream(String key, InputStream stream) throws IOException {
      if (stream == null)
         streams.remove(key);
      else
         streams.put(key, stream.readAllBytes());
   }

   public InputStream getStream(String key) {
      byte data[] = streams.get(key);
      return data == null ? null : new ByteArrayInputStream(data);
   }

   public Iterator<String> getStreamKeys() {
      return streams.keySet().iterator();
   }

   public AudioClip getAudioClip(URL url) {
      return null;
   }

   public Image getImage(URL url) {
      return null;
   }

   public Applet getApplet(String name) {
      return null;
   }

   public Enumeration<Applet> getApplets() {
      return Collections.emptyEnumeration();
   }

   public void showDocument(URL url) {
   }

   public void showDocument(URL url, String target) {
   }

   public void showStatus(String status) {
   }
}
