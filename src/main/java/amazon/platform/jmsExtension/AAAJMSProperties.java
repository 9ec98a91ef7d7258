/*
 * Defines five public string constants whose values are fixed message property-name keys, so code
 * that refers to these constants shares one spelling of each key instead of repeating the literal
 * text.
 */
package amazon.platform.jmsExtension;

public class AAAJMSProperties {
    public static final String AAA_SERVICE_NAME = "AMZN-AAA-SERVICE-NAME";
    
    public static final String AAA_OPERATION_NAME = "AMZN-AAA-OPERATION-NAME";
    
    public static final String AAA_CHANNEL_NAME = "AMZN-AAA-CHANNEL-NAME";
    
    public static final String AAA_MODIFIED_PROPERTIES = "AMZN-AAA-MODIFIED-PROPERTIES";
    
    public static final String AAA_SIGNED_MESSAGE = "AMZN-AAA-SIGNED-MESSAGE";
}
