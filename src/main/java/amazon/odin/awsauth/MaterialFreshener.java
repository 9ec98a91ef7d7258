/*
 * Keeps the latest Material of one name and type from Odin. It fetches once at construction and
 * then again on a fixed-rate timer. The constructor validates its inputs and calls
 * refreshMaterial_ synchronously. It then registers an anonymous Impl with a RefreshMaterialTask,
 * whose timer thread calls back into refreshMaterial_. The value sits in an AtomicReference, so
 * the timer thread can replace it while other threads read it through getCurrentMaterial. A failed
 * retrieval is logged and leaves the previous value in place, so the getter returns null until the
 * first success.
 */
package amazon.odin.awsauth;

import amazon.odin.httpquery.OdinMaterialRetriever;
import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialType;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MaterialFreshener handles refreshing material from Odin.
 */
public class MaterialFreshener
{
    private static final Log log_ = LogFactory.getLog(MaterialFreshener.class);

    private final String materialName_;
    private final MaterialType type_;
    private final OdinRefreshConfiguration refreshConfig_;

    private final AtomicReference<Material> currentMaterial_
            = new AtomicReference<Material>();
    /**
     * Held in a field so it stays strongly reachable as long as this freshener is. The task keeps
     * only a weak reference to it, so once this freshener is dropped the task cancels itself.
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

    public MaterialFreshener(final String materialName,
                             final MaterialType type,
                             final OdinRefreshConfiguration refreshConfig)
    {
        super();
        Validate.notEmpty(materialName, "Material name cannot be null");
        Validate.notNull(type, "Material type cannot be null");
        Validate.notNull(refreshConfig, "Refresh config cannot be null");
        materialName_ = materialName;
        type_ = type;
        refreshConfig_ = refreshConfig;
        // Runs before scheduling, so the first timer refresh comes one full delay after this
        // attempt.
        refreshMaterial_(); // should be first refresh attempt
        // The task object is not stored here; it stays scheduled through its shared static timer.
        new RefreshMaterialTask(refreshTaskImpl_, refreshConfig);
    }

    public Material getCurrentMaterial()
    {
        return currentMaterial_.get();
    }

    public OdinRefreshConfiguration getOdinRefreshConfiguration()
    {
        return refreshConfig_;
    }

    public String getMaterialSetName()
    {
        return materialName_;
    }

    public MaterialType getMaterialType()
    {
        return type_;
    }

    void refreshMaterial_()
    {
        try {
            OdinMaterialRetriever retriever =
                    refreshConfig_.getOdinMaterialRetriever();
            Material newMaterial = retriever.retrieve(materialName_, type_);
            // Reached only when retrieve returns without throwing; whatever it returns, null
            // included, becomes the current value.
            currentMaterial_.set(newMaterial);
        } catch (Exception e) {
            // Catching Exception keeps a failure from escaping either the constructor or the timer
            // thread, and the last good material stays current.
            log_.warn("Caught exception retrieving material from Odin", e);
        }
    }
}
