/*
 * Stand-in for the parameters of the removed com.sun.image.codec.jpeg encoder: only the quality
 * is kept, for javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	public float quality = 0.75f;

	/**
	 * forceBaseline is ignored here. The old codec limited the tables to baseline values when it
	 * was true.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
