/*
 * One page of provider change results, its continuation cursor, and whether more pages remain.
 */
package net.minolin.aziz.cloud;

import java.io.Serializable;
import java.util.List;

public class CloudChanges implements Serializable {
	public String cursor;
	public boolean hasMore;
    public List<CloudFileChange> entries;
    public long largestChangeId;

}
