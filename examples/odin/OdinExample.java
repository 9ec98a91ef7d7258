/*
 * Queries the material daemon for one material set (the first argument or a default): its
 * summaries, its principal, and the pair with serial 1. It then builds credentials both from the
 * provider and pinned to serial 1, and finally shows the error for a set that does not exist.
 */
import amazon.odin.awsauth.OdinAWSCredentialsProvider;
import amazon.odin.awsauth.SimpleOdinAWSCredentials;
import amazon.odin.httpquery.OdinMaterialRetriever;
import amazon.odin.httpquery.model.MaterialType;

import com.amazonaws.auth.AWSCredentials;

/** Asks the material daemon on localhost:2009 for a set, as a caller does. */
public class OdinExample {
    public static void main(String[] args) {
        String set = args.length > 0 ? args[0] : "com.example.service.aws";
        OdinMaterialRetriever retriever = new OdinMaterialRetriever();
        System.out.println("summaries: " + retriever.getMaterialSummaries(set));
        // Material bytes are decoded with the platform default charset.
        System.out.println("principal: " + new String(retriever.retrieve(set, MaterialType.Principal).getMaterialData()));
        System.out.println("pair serial 1: " + retriever.retrievePair(set, 1));

        AWSCredentials latest = new OdinAWSCredentialsProvider(set).getCredentials();
        System.out.println("provider: " + latest.getAWSAccessKeyId() + " / " + latest.getAWSSecretKey());
        AWSCredentials pinned = new SimpleOdinAWSCredentials(set, 1);
        System.out.println("pinned serial 1: " + pinned.getAWSAccessKeyId());
        try {
            retriever.retrieve("no.such.set", MaterialType.Principal);
        } catch (RuntimeException e) {
            // The printed message is that of the exception's cause.
            System.out.println("unknown set: " + e.getCause().getMessage());
        }
    }
}
