/*
 * Holds one death: a lowercase player name and its time in milliseconds.
 */
package com.zalranex.deathbans;

class Death
{
	String m_sName;
	long m_lDeathTime;
	
	Death( String sName, long lDeathTime )
	{
		m_sName = sName;
		m_lDeathTime = lDeathTime;
	}
}
