/*
 * Holds one destination's AAA defaults, either a service name and operation or a channel, and
 * copies them onto messages that lack their own values. AmznConfiguredDestination builds one from
 * each subject entry that has an enableAAA key, and uses equals to require identical settings in
 * every realm. All fields are final, so a config never changes after construction.
 */
package amazon.platform.jms;

import javax.jms.JMSException;

/** 
* Destination specific AAA configuration. 
* Can enable/disable AAA and provide a default service name or operation 
* for a destination
*/
public class AAADestinationConfig {
    /**
     * When false, applyToMessage does nothing, whatever defaults are stored.
     */
    private final boolean enabled;
    private final String defaultAAAServiceName;
    private final String defaultAAAOperation;
    private final String defaultAAAChannel;
    
    public AAADestinationConfig(boolean enabled) {
        this.enabled = enabled;
        this.defaultAAAServiceName = null;
        this.defaultAAAOperation = null;
        this.defaultAAAChannel = null;
    }
    
    /**
     * Either argument may be null; a null default leaves that message field untouched.
     */
    public AAADestinationConfig(String aaaServiceName, String aaaOperation) {
        this.enabled = true;
        this.defaultAAAServiceName = aaaServiceName;
        this.defaultAAAOperation = aaaOperation;
        this.defaultAAAChannel = null;
    }
    
    /**
     * Service name and operation stay null, so applyToMessage can only set the channel.
     */
    public AAADestinationConfig(String defaultAAAChannel) {
        this.enabled = true;
        this.defaultAAAChannel = defaultAAAChannel;
        this.defaultAAAServiceName = null;
        this.defaultAAAOperation = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultAAAServiceName() {
        return defaultAAAServiceName;
    }

    public String getDefaultAAAOperation() {
        return defaultAAAOperation;
    }

    public String getDefaultAAAChannel() {
        return defaultAAAChannel;
    }
    
    public void applyToMessage(AmznMessage message) throws JMSException {
        if (!enabled) return;
            
        // Read once before any setter runs; a message that already has a channel gets no defaults
        // at all.
        boolean messageHasChannel = message.getAAAChannel() != null;

        if (defaultAAAServiceName != null
            && message.getAAAServiceName() == null
            && !messageHasChannel) {
            
            message.setAAAServiceName(defaultAAAServiceName);
        }
        
        if (defaultAAAOperation != null
            && message.getAAAOperation() == null
            && !messageHasChannel) {
            
            message.setAAAOperation(defaultAAAOperation);
        }
        
        //Cannot set a channel on a message if service name is set
        if (defaultAAAChannel != null
            && !messageHasChannel
            && message.getAAAServiceName() == null) {
            // The service name is read again after the steps above. Example: a channel config "C"
            // applied to a message with no channel and no service name sets channel C, while a
            // message carrying its own service name gets no channel.
            message.setAAAChannel(defaultAAAChannel);
        }       
    }

    @Override
    public String toString() {
        return "{enabled=" + enabled + ", defaultAAAServiceName=" + defaultAAAServiceName
            + ", defaultAAAOperation=" + defaultAAAOperation + ", defaultAAAChannel=" + defaultAAAChannel + "}";
    }

    /**
     * Mixes the same four fields that equals compares, using 1231/1237 for the flag as
     * Boolean.hashCode does, so equal configs hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultAAAChannel == null) ? 0 : defaultAAAChannel.hashCode());
        result = prime * result + ((defaultAAAOperation == null) ? 0 : defaultAAAOperation.hashCode());
        result = prime * result + ((defaultAAAServiceName == null) ? 0 : defaultAAAServiceName.hashCode());
        result = prime * result + (enabled ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof means a subclass instance never equals a plain config.
        if (getClass() != obj.getClass())
            return false;
        AAADestinationConfig other = (AAADestinationConfig) obj;
        // Each field is compared null-safely, so null matches only null. Example: a disabled
        // config and an enabled one with all-null defaults differ only at the enabled check.
        if (defaultAAAChannel == null) {
            if (other.defaultAAAChannel != null)
                return false;
        } else if (!defaultAAAChannel.equals(other.defaultAAAChannel))
            return false;
        if (defaultAAAOperation == null) {
            if (other.defaultAAAOperation != null)
                return false;
        } else if (!defaultAAAOperation.equals(other.defaultAAAOperation))
            return false;
        if (defaultAAAServiceName == null) {
            if (other.defaultAAAServiceName != null)
                return false;
        } else if (!defaultAAAServiceName.equals(other.defaultAAAServiceName))
            return false;
        if (enabled != other.enabled)
            return false;
        return true;
    }    
}
