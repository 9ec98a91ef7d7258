/*
 * Joins a fault-tolerance group through the native library and relays the library's action codes
 * to a user callback. The constructor checks every argument, the transport and the queue, copies
 * the values into fields, creates the native member, registers with the library's implementation
 * object and only then marks itself valid. destroyImpl undoes this once under _lock and clears the
 * references. invoke passes an action code, such as ACTIVATE, to the callback's onFtAction
 * together with the group name, and does nothing once destroy has cleared the callback.
 */
package com.tibco.tibrv;

public class TibrvFtMember extends TibrvEvent
{
    public TibrvFtMember(TibrvQueue queue, TibrvFtMemberCallback callback,
            TibrvTransport transport, String groupName,
            int weight, int activeGoal,
            double heartbeatInterval, double preparationInterval,
            double  activationInterval, Object closure)
        throws TibrvException
    {
        // Without the native implementation the constructor fails with code 27, before any
        // argument is checked.
        if (Tibrv.isNativeImpl() == false)
            throw new TibrvException(
                    "Native implementation required",
                    27);

        if (queue == null)
            throw new IllegalArgumentException("queue is null");
        if (callback == null)
            throw new IllegalArgumentException("callback is null");
        if (transport == null)
            throw new IllegalArgumentException("transport is null");
        if (groupName == null)
            throw new IllegalArgumentException("groupName is null");
        // Weight and active goal must fit in 16 unsigned bits, 0 to 65535; for example 70000 or -1
        // is rejected here.
        if (weight < 0 || weight > 0xFFFF)
            throw new IllegalArgumentException("weight is out of range");
        if (activeGoal < 0 || activeGoal > 0xFFFF)
            throw new IllegalArgumentException("activeGoal is out of range");

        // The implementation is read before checkValid runs, and a null implementation then fails
        // with code 4.
        TibrvImpl impl = Tibrv._impl;
        Tibrv.checkValid();
        if (impl == null)
            throw new TibrvException(4);

        // check transport is valid rvd transport
        if (!(transport instanceof TibrvRvdTransport))
            throw new TibrvException("TibrvRvdTransport is required",
                    2);
        // This cast is reached only after the instanceof check, so an rvd transport's
        // implementation is expected to be a TibrvImplTPortC.
        TibrvImplTPortC tportImpl = (TibrvImplTPortC)transport._impl;
        if (transport.isValid() == false || tportImpl == null)
            throw new TibrvException(2);

        TibrvImplQueue queueImpl = queue._impl;
        if (queue.isValid() == false || queueImpl == null)
            throw new TibrvException(62);

        // fill object fields
        _queue = queue;
        _callback = callback;
        _tport = transport;
        _groupName = groupName;
        _closure = closure;
        _weight = weight;
        _activeGoal = activeGoal;
        _heartbeatInterval = heartbeatInterval;
        _preparationInterval = preparationInterval;
        _activationInterval = activationInterval;

        // create native object
        natCreate(tportImpl._handle,
                ((TibrvImplQueueC)queueImpl)._handle,
                TibrvMsg.defStringToBytes(_groupName),
                _weight, _activeGoal,
                _heartbeatInterval,
                _preparationInterval,
                _activationInterval);

        // register with parent
        impl.register(this);

        // _valid is set last, so if natCreate throws, the object stays invalid and a later
        // destroyImpl returns early without calling natDestroy.
        _valid = true;
    }

    /**
     * Delegates to the final destroyImpl, so subclasses cannot replace the teardown steps.
     */
    public void destroy()
    {
        destroyImpl();
    }

    protected final void destroyImpl()
    {
        try {
            boolean ok = false;
            TibrvImpl impl;
            // Only the first caller finds _valid true; it clears the references under the lock,
            // and every later call returns without touching the native object.
            synchronized (_lock) {
                impl = Tibrv._impl;
                Tibrv.checkValid();
                if (impl == null) return;
                if (_valid == false) return;
                _valid = false;
                _queue = null;
                _tport = null;
                _callback = null;
                ok = true;
            }
            // unlink from parent and destroy
            if (ok) {
                // Unregistering and native destruction run outside the lock; a TibrvException from
                // either skips the rest of this try, but super.destroy still runs.
                try {
                    if (impl != null) impl.unregister(this);
                    natDestroy();
                } catch (TibrvException e) { }
                super.destroy();
            }
        } catch (TibrvException e) { }
    }

    public TibrvQueue getQueue()
    {
        return super.getQueue();
    }

    /**
     * Returns null after destroy, because destroyImpl clears _tport, while the group name, weight
     * and intervals remain readable.
     */
    public TibrvTransport getTransport()
    {
        return _tport;
    }

    public String getGroupName()
    {
        return _groupName;
    }

    public int getActiveGoal()
    {
        return _activeGoal;
    }

    public double getHeartbeatInterval()
    {
        return _heartbeatInterval;
    }

    public double getPreparationInterval()
    {
        return _preparationInterval;
    }

    public double getActivationInterval()
    {
        return _activationInterval;
    }

    public int getWeight()
    {
        return _weight;
    }

    public void setWeight(int weight)
        throws TibrvException
    {
        // The range is checked before locking; inside the lock the native weight changes first, so
        // _weight is updated only if natSetWeight succeeds.
        if (weight < 0 || weight > 0xFFFF)
            throw new IllegalArgumentException("weight is out of range");

        synchronized (_lock) {
            natSetWeight(weight);
            _weight = weight;
        }
    }

    //--------------------------------------------------------------------
    // Internal Methods
    //--------------------------------------------------------------------
    private TibrvFtMember()
        throws TibrvException
    {
    }

    private void invoke(int action)
    {
        // _callback is read once into a local, so a destroy that sets it to null cannot slip in
        // between the check and the call.
        Object cb = _callback;
        if (cb != null && cb instanceof TibrvFtMemberCallback)
            ((TibrvFtMemberCallback)cb).onFtAction(this, _groupName, action);
    }

    //--------------------------------------------------------------------
    // Native Methods
    //--------------------------------------------------------------------
    private native void natCreate(
            int tportImpl, int queueImpl,
            byte[] groupName, int weight, int activeGoal,
            double heartbeatInterval,
            double preparationInterval,
            double activationInterval)
        throws TibrvException;

    private native void natDestroy()
        throws TibrvException;

    private native void natSetWeight(int weight)
        throws TibrvException;

    //--------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------
    public static final String ADV_SOURCE = "RVFT";
    /**
     * Action codes that invoke passes on to onFtAction.
     */
    public static final int PREPARE_TO_ACTIVATE = 1;
    public static final int ACTIVATE = 2;
    public static final int DEACTIVATE = 3;

    //--------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------
    private String				_groupName = null;
    /**
     * Copies of the constructor arguments returned by the getters; after construction only _weight
     * changes, and only through setWeight.
     */
    private int					_weight = 0;
    private int					_activeGoal = 0;
    private double				_heartbeatInterval = 0;
    private double				_preparationInterval = 0;
    private double				_activationInterval = 0;
    private TibrvTransport			_tport = null;
}
