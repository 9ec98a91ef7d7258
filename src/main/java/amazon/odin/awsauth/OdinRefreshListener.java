package amazon.odin.awsauth;

/**
 * Also called for the attempt made during construction. Any exception it throws is ignored.
 */
public interface OdinRefreshListener {
    /**
     * Called after each attempt to refresh material from Odin.
     */
    public void didRefresh(OdinRefreshStatus status)
            throws Exception;
}
