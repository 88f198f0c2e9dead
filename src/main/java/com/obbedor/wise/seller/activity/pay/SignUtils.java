/*
 * Signs a string with RSA. The private key is taken as Base64 PKCS#8 text and decoded with the
 * package's Base64, and SHA1withRSA signs the UTF-8 bytes of the content. The signature is
 * returned Base64-encoded. Any exception is logged and null is returned.
 */
package com.obbedor.wise.seller.activity.pay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 签名相关工具类
 */
public class SignUtils {

	/**
	 * RSA签名
	 * 
	 * @param content 待签名数据
	 * @param privateKey 商户私钥
	 * @return 签名值
	 */
	public static String sign(String content, String privateKey){
        try{
            PKCS8EncodedKeySpec priPKCS8 
            	= new PKCS8EncodedKeySpec(Base64.decode(privateKey));
            
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initSign(priKey);
            // UTF-8 bytes are signed, so a verifier must hash the content in the same encoding.
            signature.update(content.getBytes("UTF-8"));

            byte[] signed = signature.sign();

            return Base64.encode(signed);
        }
        catch (Exception e){
        	e.printStackTrace();        	
        }
		return null;
    }
}
