package com.torberel.utils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts a text for the holder of a private key, in the file format KeyCrypto.decryptFileWithKey
 * reads: the length of the RSA-wrapped Blowfish key, that key, an 8-byte IV, then the text in
 * Blowfish/CBC.
 */
public class CardEncryptor {

	public static void encryptFile(String text, String publicKeyPath, String outputPath) throws Exception {
		new KeyCrypto(); // registers the provider
		byte[] encoded = Files.readAllBytes(Paths.get(publicKeyPath));
		PublicKey key = KeyFactory.getInstance("RSA", "BC").generatePublic(new X509EncodedKeySpec(encoded));
		KeyGenerator generator = KeyGenerator.getInstance("Blowfish", "BC");
		generator.init(128);
		SecretKey blowfishKey = generator.generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		byte[] wrapped = rsa.doFinal(blowfishKey.getEncoded());
		byte[] iv = new byte[8];
		new SecureRandom().nextBytes(iv);
		Cipher blowfish = Cipher.getInstance("Blowfish/CBC/PKCS5Padding", "BC");
		blowfish.init(Cipher.ENCRYPT_MODE, blowfishKey, new IvParameterSpec(iv));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(outputPath));
		try {
			out.writeInt(wrapped.length);
			out.write(wrapped);
			out.write(iv);
			out.write(blowfish.doFinal(text.getBytes("ISO-8859-1")));
		}
		finally {
			out.close();
		}
	}
}
