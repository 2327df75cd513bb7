/*
 * Describes one fragment screen: the fragment class to create, its title, subtitle and icon
 * resource ids, and an optional arguments bundle.
 */
package data;

import android.os.Bundle;

public final class FragmentSpec
{
	public final Class<? extends android.support.v4.app.Fragment>
	fragmentClass;
	
	public int titleResId;
	public int subtitleResId;
	public int iconResId;
	
	public Bundle arguments;
	
	public FragmentSpec(Class<? extends android.support.v4.app.Fragment> fragmentClass,
						int titleResId,
						int subtitleResId,
						int iconResId,
						Bundle arguments)
	{
		// Only the class is checked. The resource ids and arguments are stored as given, so
		// arguments may be null and the ids may be 0.
		if (fragmentClass == null)
			throw new IllegalArgumentException("Fragment class is null");
		
		this.fragmentClass = fragmentClass;
		
		this.titleResId = titleResId;
		this.subtitleResId = subtitleResId;
		this.iconResId = iconResId;
		
		this.arguments = arguments;
	}
}
