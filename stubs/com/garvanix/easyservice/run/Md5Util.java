// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.easyservice.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * The MD5 of the file's bytes as 32 lowercase hex digits.
	 */
	public static String compute(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int c;
			while ((c = in.read(buf)) > 0) {
				md.update(buf, 0, c);
			}
		} finally {
			in.close();
		}
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
