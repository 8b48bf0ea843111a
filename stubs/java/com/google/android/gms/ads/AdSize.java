// Stand-in for the ad service's banner size (com.google.android.gms.ads), which no registry serves.
// Only names a size; the stand-in AdView draws nothing.
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize("BANNER");
	public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

	private final String name;

	private AdSize(String name)
	{
		this.name = name;
	}

	/** The size named by the adSize attribute of a layout ("BANNER", "SMART_BANNER"); null if unknown. */
	static AdSize fromName(String name)
	{
		if (BANNER.name.equals(name))
			return BANNER;
		if (SMART_BANNER.name.equals(name))
			return SMART_BANNER;
		return null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
