/*
 * Registers the provider, then encrypts a fixed string with AES in CBC mode with PKCS7 padding
 * through the provider named "TASS", and prints the ciphertext as hex.
 */
package cn.torbenia.tests;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.jce.provider.TassHsmProvider;
import org.bouncycastle.util.encoders.Hex;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProviderTest {
	/**
	 * CBC needs an IV exactly one AES block long, 16 bytes, as this one is.
	 */
	static byte[] iv={0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, 0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31};
	static byte[] keybytes={0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static Key key;
	private static byte[] enc;
	public static void main(String[] args) {
		String teststr="Test Message";
		try {
			// Registration must come before the lookup by name below; if no registered provider is
			// named "TASS", getInstance throws NoSuchProviderException.
			Security.addProvider(new TassHsmProvider());
			key = new SecretKeySpec(keybytes, "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "TASS");		
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			// getBytes uses the platform charset; the 12 ASCII bytes of "Test Message" are padded
			// up to one 16-byte block, so 32 hex characters are printed.
			enc=cipher.doFinal(teststr.getBytes());
			String hexstring=new String(Hex.encode(enc));
			System.out.println(hexstring);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (TAException e) {
			e.printStackTrace();
		}
		
	}

}
