package com.tj.app.diallauncher.base.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class IOUtil {

	/**
	 * Stops after the chunk that reaches maxSize bytes, so output may exceed it; negative reads
	 * everything.
	 */
	public static String dumpInputStream(InputStream in,int maxSize) throws IOException{
		return dumpInputStream(in, maxSize, Charset.defaultCharset().name());
	}

	/** As above, with the bytes decoded in the named charset. */
	public static String dumpInputStream(InputStream in,int maxSize,String charsetName) throws IOException{

		if(maxSize == 0) return "";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		byte[] buffer = new byte[4*1024];
		int len;
		while((len=in.read(buffer)) >= 0){
			bytes.write(buffer,0,len);
			if(maxSize > 0 && bytes.size() >= maxSize) break;
		}

		return bytes.toString(charsetName) ;
	}


}
