package com.elnetec.uniface.utils;

import java.util.Date;

/**
 * Class identifies a resource by name and has a time out
 */

public class Resource  {

	public String name;
	public Date   cleanupTime;
	
	public Resource(String resourceName, int secondsToLive) {
		name = resourceName;
		Date currentTime = new Date();
		cleanupTime = new Date( currentTime.getTime() + (1000L * secondsToLive) ); 
	}

 	// resources are considered equal if they have the same name
	@Override
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof Resource))  {
			return this.name.equals(((Resource)o).name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
