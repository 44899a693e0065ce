/*
 * One player's active death record: the name, the latest death time in epoch milliseconds, and the
 * death count.
 */
package com.zalranex.deathbans;

class Death {
    String m_sName;
    long m_lDeathTime;
    int m_iDeathCount;

    Death(String name, long time, int count) {
        m_sName = name;
        m_lDeathTime = time;
        m_iDeathCount = count;
    }
}
