package amazon.platform.jms;

import javax.jms.Destination;

/**
 * A destination of one JMS provider behind the Amazon facade.
 */
public interface AmznDestinationInterface extends Destination {

    /**
     * The tag of the provider that owns this destination, such as "amq"; it keys the provider
     * sessions of a facade session.
     */
    String getImplName();
}
