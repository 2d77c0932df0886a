package com.bellevex.ibox.lock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 基于 PBE 方式的加,解密实现类
 */
public class PBECipher {

	private static final String ALGORITHM = "PBEWITHSHA256AND128BITAES-CBC-BC";
	private static final String TRANSFORMATION = "PBEWITHSHA256AND128BITAES-CBC-BC/CBC/PKCS5Padding";	
	private static PBECipher instance = null;

	public static PBECipher getInstance() {
		return (instance == null) ? instance = new PBECipher() : instance;
	}

	/**
	 * 采用 PBEWITHSHA256AND128BITAES-CBC-BC 对称加密算法加密字节数组source，返回加密后的字节数组
	 * 
	 * @param source
	 *            将要加密的数据源
	 * @param pd
	 *            加密的口令
	 * @return 返回加密后的数据
	 */
	public byte[] encryptSHA256AndAES(byte[] source, String pd) {
		return encrypt(source, pd.toCharArray(), ALGORITHM, TRANSFORMATION,
				null);
	}

	/**
	 * 采用 PBEWITHSHA256AND128BITAES-CBC-BC 对称解密算法解密字节数组source，返回解密后的字节数组
	 * 
	 * @param source
	 *            将要解密的数据源
	 * @param pd
	 *            解密的口令
	 * @return 返回解密后的数据
	 */
	public byte[] decryptSHA256AndAES(byte[] source, String pd)
			throws DecryptFailureException {
		return decrypt(source, pd.toCharArray(), ALGORITHM, TRANSFORMATION,
				null);

	}

	/**
	 * 
	 * 采用指定的加密提供者provider及SecretKey工厂加/解密算法，加密 source，并返回运算结果
	 * 
	 * @param source
	 *            将要加密的字节数组
	 * @param pd
	 *            加密口令
	 * @param algorithm
	 *            SecretKey 工厂使用的算法
	 * @param transformation
	 *            加密或解密使用的算法
	 * @param provider
	 *            SecretKey 工厂实现提供者
	 * @return 加密后的数据
	 */
	public byte[] encrypt(byte[] source, char[] pd, String algorithm,
			String transformation, String provider) {
		try {
			return cipher(0, pd, algorithm, transformation,
					provider).doFinal(source);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * 采用指定的加密提供者provider及SecretKey工厂加/解密算法，解密source，并返回运算结果
	 * 
	 * @param source
	 *            将要解密的字节数组
	 * @param pd
	 *            解密口令
	 * @param algorithm
	 *            SecretKey 工厂使用的算法
	 * @param transformation
	 *            加密或解密使用的算法
	 * @param provider
	 *            SecretKey 工厂实现提供者
	 * @return 解密后的数据
	 */
	public byte[] decrypt(byte[] source, char[] pd, String algorithm,
			String transformation, String provider)
			throws DecryptFailureException {
		try {
			return cipher(1, pd, algorithm, transformation,
					provider).doFinal(source);
		} catch (BadPaddingException bde) {
			throw new DecryptFailureException("Decrypt the source failure.", bde);
		} catch (IllegalBlockSizeException e) {
			throw new DecryptFailureException("Decrypt the source failure.", e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * 获取指定的加密提供者provider,SecretKey工厂，加/解密算法的加/解密器， 并返回该工厂，算法的加/解密器
	 * 
	 * @param mode
	 *            加解密模式，比 Cipher 的模式常量小 1（0 加密，1 解密）
	 * @param pd
	 *            加密用的口令
	 * @param algorithm
	 *            加密算法
	 * @param transformation
	 *            加密类型
	 * @param provider
	 *            安全加密服务提供者
	 * @return 初始化后的加/解密器
	 */
	private Cipher cipher(int mode, char[] pd, String algorithm,
			String transformation, String provider) {
		if (mode < 0 || mode > 2)
			throw new IllegalArgumentException("输入的密码处理模式参数错误。");
		try {
			// Create , initialize and return PBE Cipher object
			byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder salt

			int count = 20;// hash iteration count
			PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);
			// Create Password-based encryption key object
			PBEKeySpec pbeKeySpec = new PBEKeySpec(pd);

			// Create a secret (symmetric) key using the PBE key specification
			// and thespecified algorithm
			SecretKeyFactory keyFac;
			if (provider == null || provider.trim().length() <= 0)
				keyFac = SecretKeyFactory.getInstance(algorithm);
			else
				keyFac = SecretKeyFactory.getInstance(algorithm, provider);

			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

			// Create PBE Cipher
			Cipher cipher;
			if (provider == null || provider.trim().length() <= 0)
				cipher = Cipher.getInstance(transformation);
			else
				cipher = Cipher.getInstance(transformation, provider);

			// Initialize PBE Cipher with key and parameters
			cipher.init(mode + 1, pbeKey, pbeParamSpec);
			return cipher;
		} catch (Exception re) {
			throw new RuntimeException(re);
		}

	}

}
