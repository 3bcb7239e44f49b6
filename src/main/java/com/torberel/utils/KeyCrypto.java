/*
 * Provides password-based encryption of key material and decryption of files protected by an RSA
 * key. The BouncyCastle provider is registered when the class loads, which makes the "BC" lookups
 * below work. pbeEncrypt and pbeDecrypt share one layout: an 8-byte random salt, then the
 * ciphertext. generateKeyPair and reencryptPassword store key data in that layout.
 * decryptFileWithKey first unwraps the private key with the directory password, then uses it to
 * recover a Blowfish key from the file header and decrypt the rest of the file. Byte arrays are
 * carried as ISO-8859-1 strings, which map each byte to one char and back without loss.
 */
package com.torberel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * Class to generate RSA key pairs, and read encrypted files using
 * a private key.
 */

public class KeyCrypto {

   //
   // Constants
   private static final int PBE_ITERATIONS = 1000;
   
   static {
      // Must run before any getInstance call that names the "BC" provider, or those lookups fail.
      Security.addProvider(new BouncyCastleProvider());
   }
   
   /** @return data decrypted with oldPassword and encrypted with newPassword */
   public static String reencryptPassword(byte[] encryptedPassword, String oldPassword, String newPassword) throws Exception{
      // Decrypting with the wrong old password makes doFinal throw, so nothing is re-encrypted.
      byte[] passwordBytes = pbeDecrypt(oldPassword.toCharArray(), encryptedPassword);
      // A fresh salt is drawn here, so the output differs on every call even when both passwords
      // are the same.
      byte[] reencryptedPassword = pbeEncrypt(newPassword.toCharArray(), passwordBytes);
      return new String(reencryptedPassword, "ISO-8859-1"); // latin 1: all byte values below 256 map to one char
   }

   /** Generate an x.509 key pair with an encrypted private key */
   public static EncodedKeyPair generateKeyPair(String password) throws Exception{

      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
      generator.initialize(1024);
      KeyPair keyPair = generator.genKeyPair();
      byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
      byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();

      // The private key's encoding is stored only in salted, password-encrypted form; the public
      // key stays in plain form.
      byte[] encryptedPrivateKey = pbeEncrypt(password.toCharArray(), privateKeyBytes);

      KeyCrypto.EncodedKeyPair result = new KeyCrypto.EncodedKeyPair();
      result.privateKey = new String(encryptedPrivateKey, "ISO-8859-1");
      result.publicKey = new String(publicKeyBytes, "ISO-8859-1");;
      return result;
   }

   /**
    * Returns the salt followed by the ciphertext, so the result is always 8 bytes longer than the
    * raw ciphertext.
    */
   private static byte[] pbeEncrypt(char[] password, byte[] data) throws Exception{
      byte[] salt = new byte[8];
      new SecureRandom().nextBytes(salt);

      PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
      SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

      // The salt and the iteration count must be the same in pbeDecrypt, or the derived key will
      // not match.
      PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, PBE_ITERATIONS);
      Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
      pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParameterSpec);
      byte[] encrypted = pbeCipher.doFinal(data);

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(salt);
      os.write(encrypted);

      return os.toByteArray();
   }

   private static byte[] pbeDecrypt(char[] password, byte[] data) throws Exception{
      // Reverses pbeEncrypt's layout: the first 8 bytes are the salt and the rest is ciphertext.
      byte[] salt = new byte[8];
      ByteArrayInputStream is = new ByteArrayInputStream(data);
      is.read(salt, 0, 8);

      // For example, a 24-byte input gives an 8-byte salt and 16 bytes of ciphertext. Input
      // shorter than 8 bytes makes the array size negative and throws.
      byte[] encrypted = new byte[data.length - 8];
      is.read(encrypted, 0, data.length - 8);

      PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
      SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

      PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, PBE_ITERATIONS);
      Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
      pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParameterSpec);
      return pbeCipher.doFinal(encrypted);
   }

   /**
    * Decrypt the contents of an encrypted file.
    * 
    * @param privateKeyData
    *           a PKCS 8 private key, PBE encrypted with the directory password
    * @param filePath
    *           path to the file
    * @param directoryPassword
    *           the directory password
    * @return the file as a string
    */
   public static String decryptFileWithKey(byte[] privateKeyData, String filePath, String directoryPassword) throws Exception{ 
      // The stored private key must have been produced by pbeEncrypt with this same directory
      // password.
      byte[] privateKey = pbeDecrypt(directoryPassword.toCharArray(), privateKeyData);

      PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
      PrivateKey key = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
      Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

      DataInputStream is = null;
      ByteArrayOutputStream out = null;
      byte[] result = null;
      CipherInputStream blowfishIn = null;
      
      try{
         is = new DataInputStream(new FileInputStream(filePath));
         // The file starts with a 4-byte big-endian length, followed by that many bytes of the
         // RSA-encrypted Blowfish key.
         int rsaKeySize = is.readInt();
         byte[] rsaKey = new byte[rsaKeySize];
         is.readFully(rsaKey);
         rsaCipher.init(Cipher.DECRYPT_MODE, key);
         // RSA decryption gives the raw Blowfish key bytes.
         byte[] wrappedKeyBytes = rsaCipher.doFinal(rsaKey);
         SecretKeySpec blowfishKey = new SecretKeySpec(wrappedKeyBytes, "Blowfish");

         byte[] iv = new byte[8]; // Blowfish has block size of 64 bits (8 bytes)
         // The 8-byte IV comes right after the wrapped key; everything after it is Blowfish
         // ciphertext.
         is.read(iv);
         IvParameterSpec ivSpec = new IvParameterSpec(iv);
         Cipher blowfishCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding", "BC");
         blowfishCipher.init(Cipher.DECRYPT_MODE, blowfishKey, ivSpec);

         blowfishIn = new CipherInputStream(is, blowfishCipher);
         out = new ByteArrayOutputStream();

         int n = 0;
         // The CipherInputStream decrypts the rest of the file and removes the PKCS5 padding at
         // the end.
         while ((n = blowfishIn.read()) != -1) {
            out.write(n);
         }
         result = out.toByteArray();

      }
      finally {
         // Each close is tried on its own, so a failure in one still lets the others run. Closing
         // the cipher stream also closes the file stream beneath it.
         try {
            if (blowfishIn != null){
               blowfishIn.close();
            }
         }
         catch (Exception e) {
         }
         try {
            if (is != null){
               is.close();
            }
         }
         catch (Exception e) {
         }
         try {
            if (out != null){
               out.close();
            }
         }
         catch (Exception e) {
         }
      }

      // This line is reached only after a full decrypt; any exception thrown above passes through
      // the finally block and leaves the method.
      return new String(result, "ISO-8859-1");
   }

   /**
    * Struct to hold an x509 public key and PKCS 8 private key (encrypted)
    */
   public static class EncodedKeyPair{
      /**
       * The public key's X.509 encoding, held as an ISO-8859-1 string.
       */
      public String publicKey = null;
      /**
       * The salt followed by the PBE ciphertext of the PKCS 8 key. Turned back into bytes with
       * ISO-8859-1, this gives the input that decryptFileWithKey expects.
       */
      public String privateKey = null;
   }
}
