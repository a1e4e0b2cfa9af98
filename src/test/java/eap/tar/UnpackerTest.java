/*
 * Tests the unpacker applet without a browser. A dynamic proxy acts as both AppletStub and
 * AppletContext. It serves parameters from a map, the temp folder as document base, and context
 * streams kept in this test's map. The tests cover unpacking with decoding of gzip entries,
 * refusal of paths outside the target, of a missing source and of a file as target, encrypted
 * archives opened by parameter or by stored password, and a remembered folder.
 */
package eap.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import eap.filter.FilterBrokerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackerTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Shared by every applet built in one test method, so a password or other stream set by one
    * applet is visible to the next. JUnit makes a new test instance per method, so the map starts
    * empty each time.
    */
   Map<String, Object> streams = new HashMap<>();

   /** Runs a command such as tar in dir and waits for it. */
   public static void run(File dir, String... command) throws Exception {
      // inheritIO sends the tool's output to the test log. The command text becomes the message if
      // the exit code is not 0.
      Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
      assertEquals(String.join(" ", command), 0, p.waitFor());
   }

   static void write(File file, String text) throws IOException {
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), text);
   }

   /** The host's part: parameters, the temp folder as document base, and shared context streams. */
   Unpacker applet(String... params) {
      Map<String, String> map = new HashMap<>();
      // Arguments are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
      // params[i + 1].
      for (int i = 0; i < params.length; i += 2)
         map.put(params[i], params[i + 1]);
      Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
               switch (method.getName()) {
               case "getParameter": return map.get(args[0]);
               case "getDocumentBase": return tmp.getRoot().toURI().toURL();
               // Returning the proxy itself makes one object serve as both stub and context.
               case "getAppletContext": return proxy;
               case "getStream": return streams.get(args[0]);
               // A null stream removes the key, as AppletViewer does. Any method not listed gets
               // null.
               case "setStream": return args[1] == null ? streams.remove(args[0]) : streams.put((String) args[0], args[1]);
               default: return null;
               }
            });
      Unpacker unpacker = new Unpacker();
      // The stub must be set before init, which reads the parameters and document base through it.
      unpacker.setStub((AppletStub) host);
      unpacker.init();
      return unpacker;
   }

   @Test
   public void unpacksEntriesAndDecodesFilteredOnes() throws Exception {
      File src = tmp.newFolder("src");
      write(new File(src, "d/a.txt"), "hello\n");
      Files.write(new File(src, "notes.txt.gz").toPath(), FilterBrokerTest.gzip("n1\nn2\n".getBytes()));
      // Archives "." from src and writes one level up, so the archive doesn't contain itself.
      run(src, "tar", "czf", "../data.tar.gz", ".");

      Unpacker unpacker = applet("SOURCE", "data.tar.gz");
      // Text starting with "Click Browser" shows that init found and opened the source.
      assertTrue(unpacker.messages.getText().startsWith("Click Browser"));
      File out = new File(tmp.getRoot(), "out/new");
      unpacker.unpack(out);
      assertEquals("hello\n", Files.readString(new File(out, "d/a.txt").toPath()));
      // notes.txt.gz inside the archive is expected to be gunzipped and stored without its ending,
      // with no .gz copy kept.
      assertEquals("n1\nn2\n", Files.readString(new File(out, "notes.txt").toPath()));
      assertFalse(new File(out, "notes.txt.gz").exists());
   }

   @Test
   public void refusesBadEntriesSourcesAndFolders() throws Exception {
      File inside = tmp.newFolder("a", "b");
      write(new File(tmp.getRoot(), "a/x"), "evil");
      // -P keeps the leading "../" in the stored name, so the entry is literally "../x".
      run(inside, "tar", "-P", "-czf", "../../evil.tar.gz", "../x");
      new File(tmp.getRoot(), "a/x").delete();
      File out = tmp.newFolder("out");
      try {
         applet("SOURCE", "evil.tar.gz").unpack(out);
         fail();
      } catch (IOException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("../x is outside"));
      }
      // out/../x is the temp root's x. Its absence shows the entry was refused before anything was
      // written.
      assertFalse(new File(tmp.getRoot(), "x").exists());

      assertEquals("This applet has no data source", applet().messages.getText());
      assertTrue(applet("SOURCE", "missing.tar.gz").messages.getText().startsWith("Error: "));
      try {
         // The target is a plain file, which unpack must reject.
         applet("SOURCE", "evil.tar.gz").unpack(tmp.newFile("plain"));
         fail();
      } catch (IOException e) {
         assertTrue(e.getMessage(), e.getMessage().endsWith("is not a directory"));
      }
   }

   @Test(timeout = 30000)
   public void opensEncryptedArchiveWithParameterOrStoredPassword() throws Exception {
      write(new File(tmp.getRoot(), "src/a.txt"), "x".repeat(3000));
      write(new File(tmp.getRoot(), "src/b.txt"), "b\n");
      run(tmp.getRoot(), "tar", "cf", "data.tar", "src");
      run(tmp.getRoot(), "openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-in", "data.tar", "-out",
            "data.tar.enc", "-pass", "pass:secret");
      String ready = "Click Browser button to choose a directory in which to unpack the data and click \"Download\"";

      File out = tmp.newFolder("out");
      // Here the password comes only from the PASSWORD parameter, and the archive is not gzipped,
      // so decryption feeds tar directly.
      applet("SOURCE", "data.tar.enc", "PASSWORD", "secret").unpack(out);
      assertEquals("b\n", Files.readString(new File(out, "src/b.txt").toPath()));

      // The first applet stores the password for dataset d1 in the shared streams. A second applet
      // with the same DATASET then finds it and shows the ready text without asking.
      applet("DATASET", "d1").passwords.savePassword("secret");
      Unpacker unpacker = applet("SOURCE", "data.tar.enc", "DATASET", "d1");
      assertEquals(ready, unpacker.messages.getText());
      unpacker.passwords.forgetPassword();
      // The stored password lives under "PASSWORD_" plus the dataset name, and forgetting it must
      // remove that stream.
      assertNull(streams.get("PASSWORD_d1"));
   }

   @Test
   public void remembersTheFolder() throws Exception {
      // The folder is typed into one applet instance and must appear in a separate instance built
      // from the same host state.
      applet().dir_field.setText("/chosen/folder");
      assertEquals("/chosen/folder", applet().dir_field.getText());
   }
}
