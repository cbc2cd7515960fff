/*
 * Immutable pair of an int count and a Long time that may be null.
 */
package de.eldatro.dao;

public class MaxValue
{
	private final int count;
	private final Long zeit;

	public MaxValue(int count, Long zeit)
	{
		this.count = count;
		this.zeit = zeit;
	}

	public int getCount()
	{
		return count;
	}

	public Long getZeit()
	{
		return zeit;
	}

}
