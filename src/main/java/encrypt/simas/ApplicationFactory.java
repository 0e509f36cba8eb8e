package encrypt.simas;

public final class ApplicationFactory {

	//key that the encryptedKey of key.properties is encrypted with
	private static final String FACTORY_KEY = "p4Kw9dRz7mHc2vLq";

	//inverse of ReadWithScanner.encryptCore: each hex pair shifted back by a char of FACTORY_KEY
	public static String decryptData(String data){
		StringBuilder sb = new StringBuilder();
		for(int index=0;index<data.length()/2;index++){
			int c = Integer.parseInt(data.substring(index*2, index*2+2), 16);
			// Byte 0 takes key char 1, and the index wraps at the key length.
			c = c - FACTORY_KEY.charAt((index+1)%FACTORY_KEY.length());
			// Adding 256 keeps a negative difference within 0..255.
			sb.append((char)((c + 256) % 256));
		}
		return sb.toString();
	}
}
