/*
 * Identifies an episode by its season and episode numbers, with equality and hashing on both
 * numbers. The setters change the hash, so an instance must not be changed while it is a key in a
 * hash-based collection.
 */
package info.solvivik.mightysubs.common.core.model.show;

public class EpisodeId
{
	private int seasonNb;
	private int episodeNb;

	public EpisodeId(int seasonNb, int episodeNb)
	{
		this.seasonNb = seasonNb;
		this.episodeNb = episodeNb;
	}

	public int getSeasonNb()
	{
		return seasonNb;
	}

	public void setSeasonNb(int seasonNb)
	{
		this.seasonNb = seasonNb;
	}

	public int getEpisodeNb()
	{
		return episodeNb;
	}

	public void setEpisodeNb(int episodeNb)
	{
		this.episodeNb = episodeNb;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o instanceof EpisodeId && seasonNb == ((EpisodeId)o).seasonNb && episodeNb == ((EpisodeId)o).episodeNb;
	}

	@Override
	public int hashCode()
	{
		// Multiplying by 31 keeps seasons apart: 1x02 hashes to 33 and 2x02 to 64.
		return 31 * seasonNb + episodeNb;
	}

	@Override
	public String toString()
	{
		// The season is unpadded and the episode is padded to two digits, so season 3, episode 7
		// gives 3x07 and episode 112 stays 3x112.
		return new StringBuilder(String.valueOf(seasonNb)).append("x").append(String.format("%02d", episodeNb)).toString();
	}
}
