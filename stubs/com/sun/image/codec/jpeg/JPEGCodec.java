/*
 * Stand-in for the JPEG codec that older JDKs shipped as com.sun.image.codec.jpeg and JDK 17
 * no longer has. It hands the encoding on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}
}
