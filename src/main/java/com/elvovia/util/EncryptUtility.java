/*
 * RSA-encrypts data with an embedded public key and decrypts with a private key supplied by the
 * caller, both using PKCS#1 v1.5 padding in ECB mode. Both keys are held as URL-safe, unwrapped
 * Base64 text and parsed on every call through a KeyFactory from the "BC" provider. The String
 * variants convert through UTF-8 and Base64, and the byte variants work on raw bytes. The
 * remaining methods print byte or character dumps and list the installed security providers.
 */
package com.elvovia.util;

import android.util.Base64;

import com.androidquery.util.AQUtility;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class EncryptUtility {
	
	/**
	 * Base64 text of an X.509 public key encoding; getPublicKey decodes it on each encrypt call.
	 */
	private static String publicKey;
	
	private static String ALGORITHM;
	private static String PROVIDER;
	
	static{
		
		publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4xRmcwSScl-x9FAMN3RRS0ynuHtdpFPXHmXo7P12jMJfZkHtQGe5AAT2jzRNl5gRu_r1Qu-ojYP2aVo_z8CTyokkoe6pHxzVFxgluctZdknR0iGOCPgWQteRns5-pMkMG2UO-L9iO2VwAdrDIoUHX1i12cRbGmN-W_D8u8RkQKwIDAQAB";
		ALGORITHM = "RSA";
		// The provider name is used only for KeyFactory; the Cipher instance comes from default
		// provider selection.
		PROVIDER = "BC";
	}
	
	/**
	 * The UTF-8 bytes must fit one RSA block (modulus bytes minus 11 for this padding), or doFinal
	 * throws.
	 */
	public static String encrypt(String message) throws Exception{
		
		Cipher cipher = getCipher();
		
		PublicKey key = getPublicKey();
		
		cipher.init(Cipher.ENCRYPT_MODE, key);
		
		byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
		
		String encoded = encode64UrlSafe(cipherText);
		return encoded;
	}
	
	/**
	 * Returns raw ciphertext with no Base64 step, unlike the String variant.
	 */
	public static byte[] encrypt(byte[] ptByte) throws Exception{
		
		Cipher cipher = getCipher();
		
		PublicKey key = getPublicKey();
		
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] cipherText = cipher.doFinal(ptByte);
		
		return cipherText;
	}
	
	//RSA/ECB/PKCS1Padding
	private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		// A new instance on each call, so concurrent callers share no cipher state.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		return cipher;
	}
	
	private static PublicKey getPublicKey() throws Exception{
		
		byte[] base = decode64(publicKey);
		
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(base);
		
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM, PROVIDER);   	
		
		return kf.generatePublic(keySpec);

	}
	
	private static byte[] decode64 (String key){
		
		// URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP reads and writes text
		// without line breaks.
		return Base64.decode(key, Base64.NO_WRAP | Base64.URL_SAFE);
		
	}
	
	public static String encode64UrlSafe(byte[] key){
		
		return Base64.encodeToString(key, Base64.NO_WRAP | Base64.URL_SAFE);		
	}
	
	
	//RSA
	public static String decrypt(String encoded, String privateKey) throws Exception{
		
		Cipher cipher = getCipher();
		
		PrivateKey key = getPrivateKey(privateKey);
		
		cipher.init(Cipher.DECRYPT_MODE, key);
		
		byte[] encByte = decode64(encoded);
		
		byte[] bytes = cipher.doFinal(encByte);
		
		String dec = new String(bytes, "UTF-8");
		return dec;
	}
	
	public static byte[] decrypt(byte[] ptByte, String privateKey) throws Exception{
		
		Cipher cipher = getCipher();
		
		PrivateKey key = getPrivateKey(privateKey);
		
		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] plainText = cipher.doFinal(ptByte);
		
		return plainText;
	}
	
	private static PrivateKey getPrivateKey(String privateKey) throws Exception{
		
		byte[] base = decode64(privateKey);
		
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(base);
		
		KeyFactory kf = KeyFactory.getInstance(ALGORITHM, PROVIDER);  
		
		return kf.generatePrivate(keySpec);

	}
	

	
	
	/**
	 * Prints the length, then each signed byte with no separator: for the bytes 1 and -2 the
	 * output is "name:2:1-2".
	 */
	public static void debug(String name, byte[] bs){
		System.out.print(name + ":" + bs.length + ":");
		for(int i = 0; i < bs.length; i++) System.out.print(bs[i]);
		System.out.println();
	}
	
	public static void debug(String name, String bs){
		System.out.print(name + ":");
		for(int i = 0; i < bs.length(); i++) System.out.print(bs.charAt(i));
		System.out.println();
	}
	
	public static void listAlgorithms(){		
		Provider[] pro = Security.getProviders();
			
		for(Provider p: pro){
			
			AQUtility.debug(
					"CRYPTO", "provider: " + p.getName());
				
			Set<Provider.Service> set = p.getServices();
			for(Provider.Service s: set){
				AQUtility.debug(
						"CRYPTO", "  algorithm: " + s.getAlgorithm());
			}
	
		}
		
	}
		
}
