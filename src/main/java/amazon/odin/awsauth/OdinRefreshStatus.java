/*
 * Immutable result handed to an OdinRefreshListener after a refresh attempt: whether it succeeded,
 * plus the decoded public material and serial of the current pair. MaterialPairFreshener sets
 * these to null and -1 when no pair is current.
 */
package amazon.odin.awsauth;

public class OdinRefreshStatus {
    private final boolean didSucceed;
    private final String currentPrincipal;
    private final long currentSerial;

    public OdinRefreshStatus(final boolean didSucceed,
                             final String currentPrincipal,
                             final long currentSerial)
    {
        this.didSucceed = didSucceed;
        this.currentPrincipal = currentPrincipal;
        this.currentSerial = currentSerial;
    }

    public boolean didSucceed() {
        return didSucceed;
    }

    public String getCurrentPrincipal() {
        return currentPrincipal;
    }

    public long getCurrentSerial() {
        return currentSerial;
    }
}
