import com.amazon.cloudauth.verification.cloudauthverificationtool.ToolConfig;
import com.amazon.cloudauth.verification.cloudauthverificationtool.lambda.CATVETHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

/**
 * Does what the Lambda runtime does for the handler, and no more: reads a JSON event into a
 * ToolConfig and calls CATVETHandler.handleRequest with it.
 */
public class LambdaExample {
    public static void main(String[] args) throws Exception {
        ToolConfig event = new ObjectMapper().readValue(new File(args.length > 0 ? args[0] : "examples/lambda/event.json"),
                ToolConfig.class);
        new CATVETHandler().handleRequest(event);
    }
}
