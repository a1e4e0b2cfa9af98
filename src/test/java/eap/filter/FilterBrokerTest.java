/*
 * Tests for the filter broker: default filters decode gzip chosen by file name, the broker's main
 * method run in its own JVM prints decoded text, password decryption reads data made by the
 * openssl tool, and each failure names the filter that caused it. The gzip helper is also used by
 * the tar tests to build compressed input.
 */
package eap.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import eap.tar.UnpackerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterBrokerTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Builds gzip data in memory. Close must come before toByteArray, because it writes the gzip
    * trailer, and a reader would find the data truncated without it.
    */
   public static byte[] gzip(byte[] data) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      OutputStream out = new GZIPOutputStream(buffer);
      out.write(data);
      out.close();
      return buffer.toByteArray();
   }

   @Test
   public void defaultFiltersStripGzipFromTgz() throws Exception {
      FilterBroker broker = new FilterBroker();
      broker.addDefaultFilters();
      assertTrue(broker.hasFilter("data.tar.gz"));

      // The name given is "data.tgz", yet the broker is expected to report "data.tar" afterwards,
      // so the short ending is treated like ".tar.gz".
      InputStream in = broker.filter(new ByteArrayInputStream(gzip("tar bytes".getBytes())), "data.tgz");
      assertEquals("tar bytes", new String(in.readAllBytes()));
      assertEquals("data.tar", broker.getLastFileName());
   }

   @Test
   public void mainPrintsDecodedLines() throws Exception {
      File file = tmp.newFile("notes.txt.gz");
      Files.write(file.toPath(), gzip("line one\nline two\n".getBytes()));
      String java = System.getProperty("java.home") + "/bin/java";
      // Starts a fresh JVM with target/classes as its classpath, so the classes must be compiled
      // there first. Stderr is merged so any stack trace shows in the failure message. The check
      // uses endsWith, so other output may come before the decoded lines.
      Process p = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
            "eap.filter.FilterBroker", file.getPath()).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes());
      assertEquals(output, 0, p.waitFor());
      assertTrue(output, output.endsWith("line one\nline two\n"));
   }

   @Test
   public void passwordFilterDecodesOpensslData() throws Exception {
      File file = tmp.newFile("data.tar.gz");
      Files.write(file.toPath(), gzip("tar bytes".getBytes()));
      // Needs the openssl tool on the PATH. Its default -pbkdf2 settings must match the key
      // derivation in DecryptInputStream.
      UnpackerTest.run(tmp.getRoot(), "openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-in", "data.tar.gz",
            "-out", "data.tar.gz.enc", "-pass", "pass:secret");
      File enc = new File(tmp.getRoot(), "data.tar.gz.enc");

      FilterBroker broker = new FilterBroker();
      broker.addDefaultFilters();
      broker.setPasswordProvider(new PresetPasswordProvider("secret"));
      InputStream in = broker.filter(new FileInputStream(enc), enc.getName());
      assertEquals("tar bytes", new String(in.readAllBytes()));
      assertEquals("data.tar", broker.getLastFileName());

      // Each case is password, file read, and the filter ending expected in the exception. A wrong
      // password still passes the "Salted__" header check, so the failure is expected at ".gz". A
      // plain gzip file under an .enc name has no such header, so ".enc" fails first.
      String[][] cases = { { "wrong", "data.tar.gz.enc", ".gz" }, { "secret", "data.tar.gz", ".enc" } };
      for (String[] c : cases) {
         broker.setPasswordProvider(new PresetPasswordProvider(c[0]));
         try {
            broker.filter(new FileInputStream(new File(tmp.getRoot(), c[1])), "data.tar.gz.enc");
            fail(c[1]);
         } catch (FilterException e) {
            assertEquals(c[2], e.getFilter().getEnding());
         }
      }
   }

   @Test
   public void filterFailuresNameTheirFilter() throws Exception {
      Properties props = new Properties();
      String[][] cases = { { ".none", "eap.filter.NoSuchClass", "Software not present" },
            { ".obj", "java.lang.Object", "No appropriate constructor" },
            { ".rdr", "java.io.InputStreamReader", "Bad implementation" } };
      for (int i = 0; i < cases.length; i++) {
         // Filter definitions use numbered keys, exten0/class0/name0 and so on, one index for each
         // filter.
         props.setProperty("exten" + i, cases[i][0]);
         props.setProperty("class" + i, cases[i][1]);
         props.setProperty("name" + i, cases[i][0]);
      }
      FilterBroker broker = new FilterBroker();
      broker.addFilters(props);
      for (String[] c : cases) {
         try {
            broker.filter(new ByteArrayInputStream(new byte[0]), "x" + c[0]);
            fail(c[1]);
         } catch (FilterException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            assertEquals(c[0], e.getFilter().getEnding());
         }
      }
   }
}
