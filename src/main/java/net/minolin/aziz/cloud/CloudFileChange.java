/*
 * Pairs a changed path, as the provider reports it, with its metadata.
 */
package net.minolin.aziz.cloud;

import java.io.Serializable;

public class CloudFileChange implements Serializable {
	public String lcPath;
	public CloudFile metadata;
}
