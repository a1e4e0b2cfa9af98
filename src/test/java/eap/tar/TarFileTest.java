/*
 * Tests for the tar reader on archives built by the system tar tool: GNU entries with a directory,
 * a multi-block file and a small file; ustar entries whose paths are too long for the 100-byte
 * name field; and cut-off archives, which must raise TruncatedException and not block.
 */
package eap.tar;

import static eap.tar.UnpackerTest.run;
import static eap.tar.UnpackerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import eap.filter.FilterBrokerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarFileTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Runs the given tar command in the temp folder. Each command must write x.tar there, which is
    * then opened.
    */
   TarFile tar(String... args) throws Exception {
      run(tmp.getRoot(), args);
      return new TarFile(new FileInputStream(new File(tmp.getRoot(), "x.tar")));
   }

   @Test
   public void readsGnuAndUstarEntries() throws Exception {
      write(new File(tmp.getRoot(), "d/big.txt"), "x".repeat(3000));
      write(new File(tmp.getRoot(), "d/b.txt"), "b\n");
      // --no-recursion keeps only the listed paths, in the listed order: d/, d/big.txt, d/b.txt.
      // The first header is read on construction, so "d/" is current before any nextEntry call.
      TarFile tar = tar("tar", "--no-recursion", "-cf", "x.tar", "d", "d/big.txt", "d/b.txt");
      assertEquals("d/", tar.getEntryName());
      assertTrue(tar.isDirectory());
      assertNull(tar.getStream());
      // big.txt's stream is never read, so nextEntry must skip its 3000 bytes plus padding, 6
      // blocks of 512, to find b.txt.
      tar.nextEntry();
      assertEquals("d/big.txt", tar.getEntryName());
      tar.nextEntry();
      assertEquals("d/b.txt", tar.getEntryName());
      assertTrue(tar.isFile());
      assertEquals("b\n", new String(tar.getStream().readAllBytes()));
      tar.nextEntry();
      assertFalse(tar.hasNextEntry());

      // 60 + 1 + 50 = 111 characters, so the directory entry "path/" has 112. That exceeds 100, so
      // ustar splits it into the prefix and name fields, which the reader must join.
      String path = "D".repeat(60) + "/" + "E".repeat(50);
      write(new File(tmp.getRoot(), path + "/file.txt"), "long\n");
      tar = tar("tar", "--format=ustar", "--no-recursion", "-cf", "x.tar", path, path + "/file.txt");
      assertEquals(path + "/", tar.getEntryName());
      assertTrue(tar.isDirectory());
      tar.nextEntry();
      assertEquals(path + "/file.txt", tar.getEntryName());
      assertEquals("long\n", new String(tar.getStream().readAllBytes()));
   }

   @Test(timeout = 10000)
   public void truncatedArchiveFailsInsteadOfHanging() throws Exception {
      write(new File(tmp.getRoot(), "big.txt"), "x".repeat(3000));
      run(tmp.getRoot(), "tar", "cf", "x.tar", "big.txt");
      byte whole[] = Files.readAllBytes(new File(tmp.getRoot(), "x.tar").toPath());
      // Cut within the file's data, then within its block padding (data ends at byte 3512).
      for (int length : new int[] {1600, 3550}) {
         // The whole entry with its padding ends at 512 + 6 × 512 = 3584. So 1600 falls inside the
         // data and 3550 inside the padding.
         byte cut[] = Arrays.copyOf(whole, length);
         // Passing through gzip makes the reader get the data through GZIPInputStream, as it does
         // for compressed archives.
         TarFile tar = new TarFile(new GZIPInputStream(new ByteArrayInputStream(FilterBrokerTest.gzip(cut))));
         try {
            tar.nextEntry();
            fail("no TruncatedException at " + length);
         } catch (TruncatedException e) {
         }
      }
   }
}
