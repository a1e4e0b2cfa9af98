package eap.filter;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts data written by "openssl enc -aes-256-cbc -pbkdf2 -pass pass:PASSWORD": the bytes
 * "Salted__", an 8-byte salt, then AES-256-CBC ciphertext. Key and IV are the 48 bytes of
 * PBKDF2-HMAC-SHA256(password, salt, 10000 iterations).
 */
public class DecryptInputStream extends CipherInputStream {

   public DecryptInputStream(InputStream in, String password) throws IOException {
      super(in, cipher(in, password));
   }

   /**
    * CipherInputStream skips only bytes already decrypted and returns 0 when it has none, which
    * readers take as the end of the data; this reads one byte then.
    */
   public long skip(long n) throws IOException {
      long skipped = super.skip(n);
      if (skipped > 0 || n <= 0)
         return skipped;
      return read() < 0 ? 0 : 1;
   }

   private static Cipher cipher(InputStream in, String password) throws IOException {
      byte header[] = in.readNBytes(16);
      if (header.length < 16 || !new String(header, 0, 8, "ASCII").equals("Salted__"))
         throw new IOException("Not password encrypted data");

      try {
         SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
         byte key_iv[] = factory.generateSecret(new PBEKeySpec(password.toCharArray(),
               Arrays.copyOfRange(header, 8, 16), 10000, 48 * 8)).getEncoded();

         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_iv, 0, 32, "AES"),
               new IvParameterSpec(key_iv, 32, 16));
         return cipher;
      } catch (GeneralSecurityException e) {
         throw new IOException(e);
      }
   }
}
