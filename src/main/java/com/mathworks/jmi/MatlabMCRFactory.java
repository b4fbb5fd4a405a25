package com.mathworks.jmi;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the MatlabMCR of the MCR the caller runs in, one per MCR id.
 */
public class MatlabMCRFactory
{
    private static final Map<Long, MatlabMCR> sMCRs = new HashMap<Long, MatlabMCR>();

    public static MatlabMCR getForCurrentMCR()
    {
        return getForCurrentMCR(true);
    }

    /**
     * @param forMatlabThread false off the host thread: the MCR id is then not asked of the host
     */
    public static MatlabMCR getForCurrentMCR(boolean forMatlabThread)
    {
        // The id is fetched before taking the lock, so the host is not asked while sMCRs is held.
        long mcrid = NativeMatlab.retrieveMCRID(forMatlabThread);
        synchronized (sMCRs) {
            MatlabMCR mcr = sMCRs.get(mcrid);
            if (mcr == null) {
                // The first caller's forMatlabThread decides how the cached object is built. Later
                // calls for the same id get it unchanged whatever they pass.
                mcr = new MatlabMCR(forMatlabThread);
                sMCRs.put(mcrid, mcr);
            }
            return mcr;
        }
    }
}
