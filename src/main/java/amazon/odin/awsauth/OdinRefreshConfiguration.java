/*
 * Holds the retriever and the refresh delay, in seconds, that fresheners and their timer tasks
 * use. Omitted arguments default to a new OdinMaterialRetriever or a 600-second delay. Every
 * constructor ends in the two-argument one, which validates both values.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.OdinMaterialRetriever;

public class OdinRefreshConfiguration
{
    private static final long DEFAULT_ODIN_REFRESH_TIME_IN_SECONDS = 600;

    private final OdinMaterialRetriever retriever_;
    private final long odinRefreshDelay_;

    public OdinRefreshConfiguration()
    {
        this(new OdinMaterialRetriever(), DEFAULT_ODIN_REFRESH_TIME_IN_SECONDS);
    }

    public OdinRefreshConfiguration(final OdinMaterialRetriever retriever)
    {
        this(retriever, DEFAULT_ODIN_REFRESH_TIME_IN_SECONDS);
    }

    public OdinRefreshConfiguration(final long odinRefreshDelay)
    {
        this(new OdinMaterialRetriever(), odinRefreshDelay);
    }

    public OdinRefreshConfiguration(final OdinMaterialRetriever retriever,
                                    final long odinRefreshDelay)
    {
        super();
        // A null retriever is rejected here, so getOdinMaterialRetriever never returns null.
        if (retriever == null) throw new IllegalArgumentException();
        // Delays below one second are rejected; RefreshMaterialTask multiplies the delay by 1000
        // and uses it as a Timer period, which must be positive.
        if (odinRefreshDelay < 1) throw new IllegalArgumentException();
        retriever_ = retriever;
        odinRefreshDelay_ = odinRefreshDelay;
    }

    public OdinMaterialRetriever getOdinMaterialRetriever()
    {
        return retriever_;
    }

    public long getOdinRefreshDelay()
    {
        return odinRefreshDelay_;
    }
}
