/*
 * A JCE CipherSpi that leaves the work to the static TassHsmProvider.baseapi: mode and padding
 * names are checked and normalised by it, keys become TaSecretKey, and update only buffers the
 * input. doFinal hands the whole buffer with the key, padding and IV to symmEncrypt or symmDecrypt
 * and clears the buffer, so nothing reaches the device before doFinal. An engineInit must come
 * first, since it sets the key, the IV and the direction.
 */
package cn.torbenia.jce.provider;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.keys.TaSecretKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A symmetric cipher that runs on the device through TassHsmProvider.baseapi. The data is
 * collected until doFinal, which sends it in one command.
 */
public class HsmSymmCipher extends CipherSpi {
	/**
	 * Passed to baseapi for the block size, key loading and every cipher call.
	 */
	private final String algName;
	/**
	 * Used when the transformation names no mode or padding.
	 */
	private String mode = "ECB";
	private String padding = "PKCS7Padding";
	private boolean encrypt;
	private TaSecretKey key;
	/**
	 * Null in ECB; in CBC the IV from the init parameters.
	 */
	private byte[] iv;
	/**
	 * Input gathered over update calls; cleared by each init and each doFinal.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	protected HsmSymmCipher(String algName) {
		this.algName = algName;
	}

	/** Cipher.AES of the provider. */
	public static final class AES extends HsmSymmCipher {
		public AES() {
			super("AES");
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Returns the canonical name or null; with the DemoDeviceType base, "cbc" becomes "CBC"
		// and anything but ECB or CBC is refused.
		String checked = TassHsmProvider.baseapi.checkSymmgMode(mode);
		if (checked == null)
			throw new NoSuchAlgorithmException("Mode " + mode + " is not supported.");
		this.mode = checked;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// With the DemoDeviceType base, PKCS5Padding and PKCS7Padding both become PKCS7Padding.
		String checked = TassHsmProvider.baseapi.checkSymmPadmod(padding);
		if (checked == null)
			throw new NoSuchPaddingException("Padding " + padding + " is not supported.");
		this.padding = checked;
	}

	@Override
	protected int engineGetBlockSize() {
		return TassHsmProvider.baseapi.getSymmBlockSize(algName);
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// One block is added for padding: 20 bytes buffered plus 10 given with AES, block 16,
		// gives 46.
		return data.size() + inputLen + engineGetBlockSize();
	}

	@Override
	protected byte[] engineGetIV() {
		// A copy, so a caller cannot change the IV used at doFinal.
		return iv == null ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// No AlgorithmParameters are made, so a CBC caller must keep the IV it passed.
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// With no parameters a CBC init fails below; that InvalidAlgorithmParameterException
			// comes back as an InvalidKeyException with the same message.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/** A TaSecretKey is taken as it is; another secret key is loaded from its bytes. */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (key instanceof TaSecretKey) {
			this.key = (TaSecretKey) key;
		} else if (key instanceof SecretKey && key.getEncoded() != null) {
			try {
				// The raw bytes of another SecretKey go to loadSymmKey; the DemoDeviceType base
				// takes them as a key already enciphered under the device's master key.
				this.key = TassHsmProvider.baseapi.loadSymmKey(algName, key.getEncoded());
			} catch (TAException e) {
				throw new InvalidKeyException(e.getMessage(), e);
			}
		} else {
			throw new InvalidKeyException("A secret key is needed.");
		}
		// The mode is read here, so it must be set before init for CBC to pick up its IV.
		if (mode.equals("CBC")) {
			if (!(params instanceof IvParameterSpec))
				throw new InvalidAlgorithmParameterException("CBC needs an IvParameterSpec.");
			iv = ((IvParameterSpec) params).getIV();
		} else {
			iv = null;
		}
		// WRAP_MODE counts as encryption; DECRYPT_MODE and UNWRAP_MODE decrypt.
		encrypt = opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE;
		// Drops input left from an earlier operation that never reached doFinal.
		data.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		data.write(input, inputOffset, inputLen);
		// Nothing is produced before doFinal, so update gives an empty array here and 0 below.
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		data.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (input != null)
			data.write(input, inputOffset, inputLen);
		byte[] in = data.toByteArray();
		// Cleared before the device call, so a failed call leaves no input to join the next
		// operation.
		data.reset();
		try {
			return encrypt ? TassHsmProvider.baseapi.symmEncrypt(key, algName, padding, iv, in)
					: TassHsmProvider.baseapi.symmDecrypt(key, algName, padding, iv, in);
		} catch (TAException e) {
			// Each device error becomes an IllegalBlockSizeException with the TAException as its
			// cause.
			IllegalBlockSizeException ex = new IllegalBlockSizeException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// The result is computed first and then checked against the room left in output; by then
		// the buffered input has already been cleared.
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		if (output.length - outputOffset < out.length)
			throw new ShortBufferException();
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}
}
