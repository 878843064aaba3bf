package com.tj.app.diallauncher.base.common.io;

import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

	/**
	 * Stops after the chunk that reaches maxSize, so output may exceed it; negative reads
	 * everything.
	 */
	public static String dumpInputStream(InputStream in,int maxSize) throws IOException{

		if(maxSize == 0) return "";

		StringBuffer sb = new StringBuffer();

		byte[] buffer = new byte[4*1024];
		int len;
		while((len=in.read(buffer)) >= 0){
			sb.append(new String(buffer,0,len));
			if(maxSize > 0 && sb.length() >= maxSize) break;
		}

		return sb.toString() ;
	}


}
