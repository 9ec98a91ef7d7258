/*
 * Backs a CM transport, or the queue form built for TibrvCmQueueTransport, with a native handle
 * and forwards each operation to a native method. createCM or createCMDist must run first: each
 * records the kind in _type, keeps the parent transport and stores the handle that the other calls
 * pass down. Messages, envelopes and subjects cross as byte arrays, and envelope bytes returned by
 * native sends are merged back into the caller's message. destroy and finalize both release the
 * handle, and destroy zeroes it first so that finalize does not release it a second time.
 */
package com.tibco.tibrv;

class TibrvImplCmTPortC implements TibrvImplTPort
{

    protected TibrvImplCmTPortC()
    {
    }

    /**
     * cmParams must hold, in order, an rvd transport, a name string, three Integers and two
     * Doubles, matching natCmdCreate's maxTasks, startTasks, workerWeight, completeTime and
     * startTime; a wrong type at any position fails with ClassCastException before the native
     * call.
     */
    void createCMDist(TibrvTransport cmTransport, Object[] cmParams)
		throws TibrvException
	{
		_type = _TYPE_CMDIST;
		// The value is cast to the queue transport type but stored in a TibrvCmTransport field, so
		// that type is a subtype of TibrvCmTransport.
		_parent = (TibrvCmQueueTransport)cmTransport;
		TibrvImplTPortC tportImpl = 
			(TibrvImplTPortC)((TibrvRvdTransport)cmParams[0])._impl;
		// An rvd transport without a native implementation is rejected with code 2 before any
		// handle is created.
		if (tportImpl == null)
			throw new TibrvException(2);

		_handle = natCmdCreate(tportImpl._handle,
			TibrvMsg.defStringToBytes((String)cmParams[1]),
			((Integer)cmParams[2]).intValue(),
			((Integer)cmParams[3]).intValue(),
			((Integer)cmParams[4]).intValue(),
			((Double)cmParams[5]).doubleValue(),
			((Double)cmParams[6]).doubleValue());
	}

    /**
     * cmParams here holds an rvd transport, a name, a ledger Boolean and ledger name, a relay
     * Boolean and a sync-ledger string, in natCreate's parameter order.
     */
    void createCM(TibrvTransport cmTransport, Object[] cmParams)
        throws TibrvException
    {
		_type = _TYPE_CM;
		_parent = (TibrvCmTransport)cmTransport;
		TibrvImplTPortC tportImpl = 
			(TibrvImplTPortC)((TibrvRvdTransport)cmParams[0])._impl;
		if (tportImpl == null)
			throw new TibrvException(2);

        _handle = natCreate(tportImpl._handle,
            TibrvMsg.defStringToBytes((String)cmParams[1]),
            ((Boolean)cmParams[2]).booleanValue(),
            TibrvMsg.defStringToBytes((String)cmParams[3]),
            ((Boolean)cmParams[4]).booleanValue(),
            TibrvMsg.defStringToBytes((String)cmParams[5]));
    }

	/**
	 * The generic create always throws code 27; this transport is set up only through createCM or
	 * createCMDist.
	 */
	public void create(TibrvTransport tport, Object[] cmParams)
		throws TibrvException
	{
		throw new TibrvException(27);
	}

	public void setDescription(String desc) throws TibrvException { }

	public boolean isRva() { return false; }

    public void destroy()
    {
        // The handle is copied and zeroed before the native call, so finalize later sees 0 and
        // skips a second release even when natDestroy fails.
        int handle = _handle;
        _handle = 0;
        try { natDestroy(handle, _type); } catch (TibrvException e) { }
    }

    public void send(TibrvMsg msg) throws TibrvException
    {
        // The message and its optional envelope are serialized separately; with no envelope, null
        // and a length of 0 are passed.
        byte[] bytesMsg = msg.getAsBytes();
        byte[] envelope = null;
        int envelopeLen = 0;
        TibrvMsg msgEnv = msg.getEnvelope();
        if (msgEnv != null) {
            envelope = msgEnv.getAsBytes();
            envelopeLen = envelope.length;
        }
        // The native send can return envelope bytes, which are merged into msg so the caller can
        // read them after the send.
        byte[] newEnv = natSend(_handle,
            bytesMsg, bytesMsg.length,
            envelope, envelopeLen,
            msg.getSendSubjectAsBytes(),
            msg.getReplySubjectAsBytes());

        // merge returned envelope into the msg
        _addEnvelopeFields(msg, newEnv);
    }

    /**
     * Copies every field of the returned envelope into the message's envelope, creating that
     * envelope if it is missing. A field already present with the same name and id is removed
     * first, so it is replaced rather than duplicated: if ours holds X=1 and the returned envelope
     * holds X=2 and Y, ours ends with X=2 and Y.
     */
    void _addEnvelopeFields(TibrvMsg msg, byte[] envBytes)
        throws TibrvException
    {
        // no returned envelope?
        if (envBytes == null) return;

        // get the returned env in a usable object
        TibrvMsg returnedEnv = new TibrvMsg(envBytes);

        // get or create the outgoing message's own envelope
        TibrvMsg ourEnv = msg.getCreateEnvelope();

        // copy returned fields to existing envelope
        int numFields = returnedEnv.getNumFields();
        for (int i=0; i < numFields; i++)
        {
            TibrvMsgField f = returnedEnv.getFieldByIndex(i);
            // replace any existing field with the returned one
            ourEnv.removeField(f.name, f.id);
            ourEnv._addField(f.name, f.id, f.data, f.type, f.type);
        }
    }

    public TibrvMsg sendRequest(TibrvMsg msg, double replyTimeout)
        throws TibrvException
    {
        byte[] bytesMsg = msg.getAsBytes();
        byte[] envelope = null;
        int envelopeLen = 0;
        TibrvMsg msgEnv = msg.getEnvelope();
        if (msgEnv != null) {
            envelope = msgEnv.getAsBytes();
            envelopeLen = envelope.length;
        }

        // A null result returns null; otherwise slot 0 is the reply message and slot 1, when
        // present, holds envelope bytes that are merged into the request msg, not into the reply.
        Object[] response = natSendRequest(_handle,
            bytesMsg, bytesMsg.length,
            envelope, envelopeLen,
            msg.getSendSubjectAsBytes(),
            replyTimeout);

        // no response
        if (response == null) return null;

        // got a response
        if (response[1] != null)    // message has an envelope
            _addEnvelopeFields(msg, (byte[])response[1]);

        return (TibrvMsg)response[0];
    }

    public void sendReply(TibrvMsg msg, TibrvMsg request) throws TibrvException
    {
        // Overwrites msg's send subject with the request's reply subject, then sends it through
        // the normal CM send path.
        msg.setSendSubject(request.getReplySubject());
        send(msg);
    }

    /**
     * The inbox comes from the parent's underlying transport; with none, code 2 is thrown.
     */
    public String createInbox() throws TibrvException
    {
        TibrvTransport trans = _parent.getTransport();
        if (trans != null) return trans.createInbox();
        throw new TibrvException(2);
    }

    public void createListener(TibrvListener listener) throws TibrvException
    {
        // Get queue Impl and send this to native create
        try {
            // A null queue or implementation raises NullPointerException on its own, and an
            // invalid queue is routed into the same handler, so all three surface as code 62.
            TibrvImplQueue queueImpl = listener.getQueue()._impl;
            if (listener.getQueue().isValid() == false)
                throw new NullPointerException();

            natCreateListener(_handle,
                listener, ((TibrvImplQueueC)queueImpl)._handle,
                TibrvMsg.defStringToBytes(listener.getSubject()));
        }
        catch (NullPointerException e) {
            throw new TibrvException(62);
        }
        catch (ClassCastException e) {
            // tport might not have been created, so _queue._impl will likely
            // cause this exception as _impl will be an instance of
            // TibrvImplQueue and we are expecting a TibrvImplQueueC
            throw new TibrvException(62);
        }
    }

    public void destroyListener(TibrvListener listener, int refcount)
    {
        // Native errors are swallowed, so removing a listener never throws.
        try { natDestroyListener(_handle, listener, refcount); }
        catch (TibrvException e) { }
    }

    public void allowListener(String subject) throws TibrvException
    {
        // Like the other subject-based calls below, this converts the string with defStringToBytes
        // and hands it to the native counterpart along with the handle.
        byte[] bsubj = TibrvMsg.defStringToBytes(subject);
        natAllowListener(_handle, bsubj);
    }

    public void disallowListener(String subject) throws TibrvException
    {
        byte[] bsubj = TibrvMsg.defStringToBytes(subject);
        natDisallowListener(_handle, bsubj);
    }

    public void addListener(
        String listenSubject, String listenCmName) throws TibrvException
    {
        byte[] blsub = TibrvMsg.defStringToBytes(listenSubject);
        byte[] blcmn = TibrvMsg.defStringToBytes(listenCmName);
        natAddListener(_handle, blsub, blcmn);
    }

    public void removeListener(String listenSubject, String listenCmName)
        throws TibrvException
    {
        byte[] blsub = TibrvMsg.defStringToBytes(listenSubject);
        byte[] blcmn = TibrvMsg.defStringToBytes(listenCmName);
        natRemoveListener(_handle, blsub, blcmn);
    }

    public void removeSendState(String subject) throws TibrvException
    {
        byte[] bsubj = TibrvMsg.defStringToBytes(subject);
        natRemovePubState(_handle, bsubj);
    }

    public void expireMessages(String subject, long seqno)
        throws TibrvException
    {
        byte[] bsubj = TibrvMsg.defStringToBytes(subject);
        // seqno reaches the native side as lastTransportSeqNo.
        natExpireMessages(_handle, bsubj, seqno);
    }

    public void syncLedger() throws TibrvException
    {
        natSyncLedger(_handle);
    }

    public void connectToRelayAgent() throws TibrvException
    {
        natConnRelayAgent(_handle);
    }

    public void disconnectFromRelayAgent() throws TibrvException
    {
        natDisconnRelayAgent(_handle);
    }

    public void setDefaultTimeLimit(double limit) throws TibrvException
    {
        natSetDefTimeLimit(_handle, limit);
    }

    public double getDefaultTimeLimit() throws TibrvException
    {
        return natGetDefTimeLimit(_handle);
    }

    public void reviewLedger(
        TibrvCmReviewCallback callback,
        String subject, Object closure)
        throws TibrvException
    {
        byte[] bsubj = TibrvMsg.defStringToBytes(subject);
        // Besides the handle and subject, the parent transport, the callback and the closure all
        // go to the native review.
        natReviewLedger(_handle, _parent, callback, bsubj, closure);
    }

    public void setExplicitConfirm(TibrvCmListener listener)
        throws TibrvException
    {
        // Unlike most methods here, no handle is passed; the native call receives only the
        // listener.
        natSetExplConfirm(listener);
    }

    public void confirmMsg(TibrvCmListener listener, TibrvMsg msg)
        throws TibrvException
    {
        byte[] benv;
        byte[] bsubject;
        byte[] breply;

        TibrvMsg env = msg.getEnvelope();
        // Only a message carrying an envelope can be confirmed; otherwise code 42 is thrown.
        if (env == null)
            throw new TibrvException("Can not confirm non-CM message",
                42);

        benv = env.getAsBytes();

        bsubject = null;
        breply = null;
        String subject;
        // A missing send or reply subject is passed to the native side as null rather than
        // converted.
        if ((subject = msg.getSendSubject()) != null) {
            bsubject = TibrvMsg.defStringToBytes(subject);
        }
        String reply;
        if ((reply = msg.getReplySubject()) != null) {
            breply = TibrvMsg.defStringToBytes(reply);
        }

        natConfirmMsg(listener, benv, benv.length, bsubject, breply);
    }

    public void setPublisherInactivityDiscardInterval(int interval)
        throws TibrvException
    {
        natSetPublisherInactivityDiscardInterval(_handle, interval);
    }

    protected void cmdSetCompleteTime(double completeTime) throws TibrvException
    {
        // This method and the cmd setters that follow forward the value, with the current handle,
        // to the matching natCmd native method.
        natCmdSetCompleteTime(_handle, completeTime);
    }

    protected void cmdSetWorkerWeight(int workerWeight) throws TibrvException
    {
        natCmdSetWorkerWeight(_handle, workerWeight);
    }

    protected void cmdSetWorkerTasks(int workerTasks) throws TibrvException
    {
        natCmdSetWorkerTasks(_handle, workerTasks);
    }

    protected void cmdSetTaskBacklogLimitInBytes(int bytesLimit)
        throws TibrvException
    {
        natCmdSetTaskBacklogLimitInBytes(_handle, bytesLimit);
    }

    protected void cmdSetTaskBacklogLimitInMessages(int messagesLimit)
        throws TibrvException
    {
        natCmdSetTaskBacklogLimitInMessages(_handle, messagesLimit);
    }
 
    protected void finalize() throws Throwable
    {
        // Releases a handle that was never destroyed; any Throwable is ignored so that
        // finalization itself does not fail.
        if (_handle != 0)
            try { natDestroy(_handle, _type); } catch (Throwable t) { }
    }

    /**
     * Native handle; 0 means none has been created or it has already been released.
     */
    private int _handle = 0;

    /**
     * Set by either create method; createInbox and reviewLedger read it, so they need a create
     * call first.
     */
    private TibrvCmTransport _parent = null;

    /**
     * Holds 0x01 after createCM or 0x02 after createCMDist, stays 0 if neither ran, and is passed
     * to natDestroy with the handle.
     */
    protected int _type = 0;
    private static final int     _TYPE_CM   = 0x01;
    private static final int     _TYPE_CMDIST= 0x02;

    //--------------------------------------------------------------------
    // Native Methods
    //--------------------------------------------------------------------
    private native int natCreate(
        int parentHandle, byte[] cmName,
        boolean ledger, byte[] ledgerName,
        boolean relay, byte[] syncLedger)
        throws TibrvException;

    private native void natDestroy(int cmHandle, int cmType)
        throws TibrvException;

    private native byte[] natSend(
        int cmHandle,
        byte[] msg, int msgLn,
        byte[] env, int envLn,
        byte[] sendSubject, byte[] replySubject)
        throws TibrvException;

    private native Object[] natSendRequest(
        int cmHandle,
        byte[] msg, int msgLn,
        byte[] env, int envLn,
        byte[] sendSubject, double replyTimeOut)
        throws TibrvException;

    private native void natCreateListener(
        int cmHandle,
        TibrvListener cmListener, int queueHandle,
        byte[] subject)
        throws TibrvException;

    private native void natDestroyListener(
        int listenerHandle,
        TibrvListener cmListener, int cmListenerType)
        throws TibrvException;

    private native void natAllowListener(int cmHandle, byte[] cmListener)
        throws TibrvException;

    private native void natDisallowListener(int cmHandle, byte[] cmListener)
        throws TibrvException;

    private native void natAddListener(
        int cmHandle,
        byte[] listenerSubject, byte[] cmName)
        throws TibrvException;

    private native void natRemoveListener(
        int cmHandle,
        byte[] listenerSubject, byte[] cmName)
        throws TibrvException;

    private native void natRemovePubState(int cmHandle, byte[] subject)
        throws TibrvException;

    private native void natExpireMessages(
        int cmHandle,
        byte[] subject, long lastTransportSeqNo)
        throws TibrvException;

    private native void natSyncLedger(int cmHandle) throws TibrvException;

    private native void natConnRelayAgent(int cmHandle) throws TibrvException;

    private native void natDisconnRelayAgent(int cmHandle) throws TibrvException;

    private native double natGetDefTimeLimit(int cmHandle) throws TibrvException;

    private native void natSetDefTimeLimit(int cmHandle, double timeLimit)
        throws TibrvException;

    private native void natReviewLedger(
        int cmHandle,
        TibrvCmTransport cmTransport, TibrvCmReviewCallback callback,
        byte[] subject, Object closure)
        throws TibrvException;

    private native void natSetExplConfirm(TibrvCmListener listener)
        throws TibrvException;

    private native void natConfirmMsg(
        TibrvCmListener listener,
        byte[] cmEnvelope, int cmEnvLen,
        byte[] cmSubject, byte[] cmReply)
        throws TibrvException;

    private native void natSetPublisherInactivityDiscardInterval(
        int _handle, int interval)
        throws TibrvException;

    /**
     * The int and double parameters take cmParams positions 2 to 6 from createCMDist, in the same
     * order.
     */
    private native int natCmdCreate(
        int parentHandle, byte[] cmName, int maxTasks, int startTasks,
        int workerWeight, double completeTime, double startTime)
        throws TibrvException;

    private native void natCmdSetCompleteTime(
        int handle, double completeTime)
        throws TibrvException;

    private native void natCmdSetWorkerWeight(
        int handle, int workerWeight)
        throws TibrvException;

    private native void natCmdSetWorkerTasks(
        int handle, int workerTasks)
        throws TibrvException;

    private native void natCmdSetTaskBacklogLimitInBytes(
        int handle, int bytesLimit)
        throws TibrvException;

    private native void natCmdSetTaskBacklogLimitInMessages(
        int handle, int messagesLimit)
        throws TibrvException;
}
