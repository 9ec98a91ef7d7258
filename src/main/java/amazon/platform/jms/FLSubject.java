package amazon.platform.jms;

import amazon.platform.config.AppConfig;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public class FLSubject {

    private String subjectKey_;
    private String realmName_;

    /**
     * @param domainRealmSubject Expects a string containing full qualified name of a pubsub object. 
     *                           e.g., JavaSubscriberAckTest._ADAGIO.Component1.Class1.Component2.Class2.Command
     */
    public FLSubject(String domainRealmSubject) {
        parseSubject(domainRealmSubject);
    }
    


    /**
     * @param destImpl Expects a Destination object implementing a pubsub object (a Topic or a Queue)
     * @throws JMSException 
     */
    public FLSubject(Destination destImpl) throws JMSException {
        String subjectKey;
        if (destImpl instanceof Topic) {
            subjectKey = ((Topic)destImpl).getTopicName();
        } else { // must be a queue, then
            // Any Destination that is not a Topic is treated as a Queue, and other types throw
            // ClassCastException.
            subjectKey = ((Queue)destImpl).getQueueName();
        }
        parseSubject(subjectKey);
    }
    

    public void parseSubject(String domainRealmSubject) { 
        String domain = AppConfig.getDomain();
        // Skips past the first occurrence of the domain plus one separator character. With domain
        // "D", "X.D.R.a.b" gives realm "R" and subject "a.b". If no dot follows the realm,
        // substring throws StringIndexOutOfBoundsException.
        String realmAndSubject = domainRealmSubject.substring(domainRealmSubject.indexOf(domain)+domain.length()+1);
        realmName_ = realmAndSubject.substring(0, realmAndSubject.indexOf("."));
        subjectKey_=realmAndSubject.substring(realmAndSubject.indexOf(".")+1);
    }
    
    public String getSubject() {
        return subjectKey_;
    }

    public String getRealm() {
        return realmName_;
    }
}
