package com.solsatra.android.GAND.GloftMOTR;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the SMS order payload before it is Base32-encoded: AES with the key text's bytes
 * (cut or zero-padded to 16).
 */
public final class CipherHelper
{
	public static byte[] getKeyBytes(String key)
	{
		try
		{
			return Arrays.copyOf(key.getBytes("UTF-8"), 16);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encryptBytes(byte[] data, byte[] key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
