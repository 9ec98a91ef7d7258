/*
 * Keeps the latest public/private MaterialPair for a material set from Odin and reports each
 * refresh attempt to an OdinRefreshListener. It retrieves once in the constructor and then on a
 * fixed-rate RefreshMaterialTask, whose weakly held Impl calls refreshMaterial_. After every
 * attempt, success or failure, the finally block builds an OdinRefreshStatus from whatever pair is
 * current and passes it to the listener. Exceptions from the listener are swallowed. The pair is
 * held in an AtomicReference shared between the timer thread and readers.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.OdinMaterialRetriever;
import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialPair;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MaterialPairFreshener handles refreshing material pairs from Odin.
 */
public class MaterialPairFreshener
{
    private static final Log log_ = LogFactory.getLog(MaterialPairFreshener.class);

    /**
     * Used when no listener is supplied, so listener_ is never null and tryRefresh needs no null
     * check.
     */
    private static final OdinRefreshListener NOOP_LISTENER = new OdinRefreshListener() {
        @Override
        public void didRefresh(OdinRefreshStatus status) throws Exception {
        }
    };

    private final String materialName_;
    private final OdinRefreshConfiguration refreshConfig_;
    private final OdinRefreshListener listener_;

    private final AtomicReference<MaterialPair> currentMaterial_
            = new AtomicReference<MaterialPair>();
    /**
     * Kept in a field because RefreshMaterialTask holds it only weakly; once this freshener is
     * unreachable the task cancels itself.
     */
    private final RefreshMaterialTask.Impl refreshTaskImpl_
            = new RefreshMaterialTask.Impl()
    {
        @Override
        public void refreshMaterial()
        {
            refreshMaterial_();
        }
    };

    public MaterialPairFreshener(final String materialName,
                             final OdinRefreshConfiguration refreshConfig,
                             final OdinRefreshListener listener)
    {
        super();
        Validate.notEmpty(materialName, "Material name cannot be null");
        Validate.notNull(refreshConfig, "Refresh config cannot be null");
        Validate.notNull(listener, "Refresh listener cannot be null");

        materialName_ = materialName;
        refreshConfig_ = refreshConfig;
        listener_ = listener;
        // listener_ is assigned before this call, so even the first attempt is reported to the
        // listener.
        refreshMaterial_(); // should be first refresh attempt
        new RefreshMaterialTask(refreshTaskImpl_, refreshConfig);
    }

    public MaterialPairFreshener(String materialSetName,
                             OdinRefreshConfiguration refreshConfig)
    {
        this(materialSetName, refreshConfig, NOOP_LISTENER);
    }

    /**
     * Builds a new freshener with the same name, configuration and listener. The copy makes its
     * own immediate retrieval and schedules its own timer task rather than sharing the other's
     * current pair.
     */
    public MaterialPairFreshener(MaterialPairFreshener other) {
        this(other.getMaterialSetName(),
             other.getOdinRefreshConfiguration(),
             other.getOdinRefreshListener());
    }

    public MaterialPair getCurrentMaterialPair()
    {
        return currentMaterial_.get();
    }

    public OdinRefreshConfiguration getOdinRefreshConfiguration()
    {
        return refreshConfig_;
    }

    public OdinRefreshListener getOdinRefreshListener() {
        return listener_;
    }

    public String getMaterialSetName() {
        return materialName_;
    }

    /**
     * Exceptions thrown by the listener are discarded so they cannot escape the refresh path,
     * which runs both in the constructor and on the timer thread.
     */
    private void tryRefresh(boolean success) {
        try {
            listener_.didRefresh(buildRefreshStatus(success));
        } catch (Exception e) { }
    }

    /**
     * Reports the pair current after the attempt: after a failure that is the previous pair, or
     * null if none has ever loaded. Example: with nothing loaded yet, a failed attempt yields a
     * status of (false, null, -1).
     */
    private OdinRefreshStatus buildRefreshStatus(boolean success) {
        MaterialPair currPair = currentMaterial_.get();
        Material currPrincipal = currPair != null ? currPair.getPublicMaterial() : null;

        String currPrincipalData = currPrincipal != null
                ? safeBytesToString(currPrincipal.getMaterialData())
                : null;
        // -1 marks that there is no current public material.
        long currSerial = currPrincipal != null ? currPrincipal.getMaterialSerial() : -1;

        return new OdinRefreshStatus(success, currPrincipalData, currSerial);
    }

    /**
     * Returns null instead of throwing, so building a status never fails on decoding.
     */
    private String safeBytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    void refreshMaterial_()
    {
        boolean success = false;

        try {
            OdinMaterialRetriever retriever =
                    refreshConfig_.getOdinMaterialRetriever();

            MaterialPair newMaterial = retriever.retrievePair(materialName_);
            currentMaterial_.set(newMaterial);

            // Set only after the new pair is stored, so when success is true the listener sees the
            // new pair as current.
            success = true;
        } catch (Exception e) {
            log_.warn("Caught exception retrieving material from Odin", e);
            // The return does not skip the finally block; the listener is still told of the
            // failure with success false.
            return;
        } finally {
            tryRefresh(success);
        }
    }
}
