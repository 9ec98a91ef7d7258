package amazon.odin.httpquery;

import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialPair;
import amazon.odin.httpquery.model.MaterialSummary;
import amazon.odin.httpquery.model.MaterialType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main interface for interacting with the query interface of local Odin Daemon. Requests
 * materials as JSON and transforms the responses into Material, MaterialPair and
 * MaterialSummary objects.
 */
public class OdinMaterialRetriever {

    private final OdinDaemonConnection daemonConnection_;

    /**
     * Constructor using the default OdinDaemonConnection
     */
    public OdinMaterialRetriever() {
        daemonConnection_ = new OdinDaemonConnection();
    }

    /**
     * Constructs a OdinMaterialRetriever using the specified OdinDaemonConnection.
     *
     * @param daemonConnection
     */
    public OdinMaterialRetriever(OdinDaemonConnection daemonConnection) {
        daemonConnection_ = daemonConnection;
    }

    /**
     * Retrieves the newest material for the given materialSetName and type.
     *
     * @param materialSetName
     * @param materialType
     *
     * @return Material.
     *
     * @throws IllegalArgumentException If any of the parameters are null.
     * @throws RuntimeException For any error retrieving the material.
     */
    public Material retrieve(String materialSetName, MaterialType materialType)
        throws RuntimeException {
        // Rejects null and empty names before any request is built.
        Validate.notEmpty(materialSetName);
        Validate.notNull(materialType);

        StringBuilder requestString = new StringBuilder();
        // ContentType must come first: it is the only parameter written without a leading '&'.
        appendContentType(requestString);
        appendOperation(requestString, "Retrieve");
        appendMaterialName(requestString, materialSetName);
        // The daemon side parses this with MaterialType.valueOf, so toString must give a name
        // valueOf accepts.
        appendMaterialType(requestString, materialType);

        // Without a serial, the daemon returns the material with the highest serial.
        return retrieveImpl(requestString.toString());
    }

    /**
     * Retrieves a material for the given materialSetName, type, and serial.
     *
     * @param materialSetName
     * @param materialType
     * @param materialSerial
     *
     * @return Material.
     *
     * @throws IllegalArgumentException If any of the parameters are null.
     * @throws RuntimeException If any error occurs retrieving the material from Odin.
     */
    public Material retrieve(String materialSetName, MaterialType materialType,
        long materialSerial) throws RuntimeException {
        Validate.notEmpty(materialSetName);
        Validate.notNull(materialType);

        StringBuilder requestString = new StringBuilder();
        appendContentType(requestString);
        appendOperation(requestString, "Retrieve");
        appendMaterialName(requestString, materialSetName);
        appendMaterialType(requestString, materialType);
        // Written with %d, so any long, negative included, is sent as plain digits.
        appendMaterialSerial(requestString, materialSerial);

        return retrieveImpl(requestString.toString());
    }

    /**
     * Retrieves the newest material pair for the given materialSetName.
     *
     * @param materialSetName
     *
     * @return MaterialPair containing the public and private materials.
     *
     * @throws IllegalArgumentException If materialSetName is null or empty.
     * @throws RuntimeException For any error retrieving the material.
     */
    public MaterialPair retrievePair(String materialSetName) throws RuntimeException {
        Validate.notEmpty(materialSetName);

        StringBuilder requestString = new StringBuilder();
        appendContentType(requestString);
        appendOperation(requestString, "RetrievePair");
        appendMaterialName(requestString, materialSetName);

        // Public and private materials are each read from their own key in the response.
        return retrievePairImpl(requestString.toString());
    }

    /**
     * Retrieves a material pair for the given materialSetName and serial.
     *
     * @param materialSetName
     * @param materialSerial
     *
     * @return MaterialPair containing the public and private materials.
     *
     * @throws IllegalArgumentException If materialSetName is null or empty.
     * @throws RuntimeException If any error occurs retrieving the material pair from Odin.
     */
    public MaterialPair retrievePair(String materialSetName, long materialSerial)
        throws RuntimeException {
        Validate.notEmpty(materialSetName);

        StringBuilder requestString = new StringBuilder();
        appendContentType(requestString);
        appendOperation(requestString, "RetrievePair");
        appendMaterialName(requestString, materialSetName);
        appendMaterialSerial(requestString, materialSerial);

        return retrievePairImpl(requestString.toString());
    }

    /**
     * Returns list of material summaries for the specified material set name.
     *
     * @param materialSetName Material set name
     *
     * @return List of MaterialSummary for the given materialSetName
     *
     * @throws IllegalArgumentException If materialSetName is null or empty.
     * @throws RuntimeException For any error retrieving the material summaries.
     */
    public List<MaterialSummary> getMaterialSummaries(String materialSetName) throws RuntimeException {
        Validate.notEmpty(materialSetName);

        StringBuilder requestString = new StringBuilder();
        appendContentType(requestString);
        appendOperation(requestString, "GetMaterialSummaries");
        appendMaterialName(requestString, materialSetName);

        return getMaterialSummariesImpl(requestString.toString());
    }

    private Material retrieveImpl(String requestString) {

        try {
            // Any failure, whether IOException, JSONException, a daemon "Error" or an unknown
            // type, is wrapped in one RuntimeException with the cause kept.
            String queryResult = daemonConnection_.queryAndGetResult(requestString);
            JSONObject jsonResult = toJsonObject(queryResult);

            return createMaterialFromQueryResult(jsonResult.getJSONObject("material"));
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving material from Odin", e);
        }
    }

    private MaterialPair retrievePairImpl(String requestString) {
        try {
            String queryResult = daemonConnection_.queryAndGetResult(requestString);
            JSONObject jsonResult = toJsonObject(queryResult);

            Material publicMaterial = createMaterialFromQueryResult(jsonResult
                    .getJSONObject("publicMaterial"));
            Material privateMaterial = createMaterialFromQueryResult(jsonResult
                    .getJSONObject("privateMaterial"));

            return new MaterialPair(publicMaterial, privateMaterial);
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving material pair from Odin", e);
        }
    }

    private List<MaterialSummary> getMaterialSummariesImpl(String requestString) {

        try {
            String queryResult = daemonConnection_.queryAndGetResult(requestString);
            JSONObject jsonResult = toJsonObject(queryResult);

            JSONArray summaries = jsonResult.getJSONArray("summaries");
            return createMaterialSummariesJSON(summaries);
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving material summaries from Odin", e);
        }
    }

    private void appendContentType(StringBuilder builder) {
        builder.append("ContentType=JSON");
    }

    private void appendOperation(StringBuilder builder, String operation) {
        builder.append(String.format("&Operation=%s", operation));
    }

    private void appendMaterialName(StringBuilder builder, String name) {
        try {
            // URL-encoded as UTF-8 so that '&', '=' and spaces in a name cannot break the
            // parameter list.
            builder.append(String.format("&material.materialName=%s", URLEncoder.encode(name,
                            "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(
                String.format("Could not encode material name %s", name), e);
        }
    }

    private void appendMaterialType(StringBuilder builder, MaterialType type) {
        builder.append(String.format("&material.materialType=%s", type.toString()));
    }

    private void appendMaterialSerial(StringBuilder builder, long serial) {
        builder.append(String.format("&material.materialSerial=%d", serial));
    }

    /**
     * A parsed body holding "Error" becomes a RuntimeException whose message is that error object
     * as JSON text.
     */
    private JSONObject toJsonObject(String queryResult) throws JSONException, RuntimeException {
        JSONObject jsonResult = new JSONObject(queryResult);
        if (jsonResult.has("Error")) {
            throw new RuntimeException(jsonResult.get("Error").toString());
        }

        return jsonResult;
    }

    private Material createMaterialFromQueryResult(JSONObject jsonMaterial) throws JSONException {

        // materialData is Base64 text. algorithm and bitStrength are optional and default to ""
        // and 0 when absent.
        return new Material(jsonMaterial.getString("materialName"), jsonMaterial
                .getLong("materialSerial"), MaterialType.valueOf(jsonMaterial
                        .getString("materialType")), Base64.decodeBase64(jsonMaterial
                                .getString("materialData").getBytes()), jsonMaterial
                                    .getLong("notBefore"), jsonMaterial.getLong("notAfter"), jsonMaterial
                                        .optString("algorithm"), jsonMaterial.optInt("bitStrength"));
    }

    private List<MaterialSummary> createMaterialSummariesJSON(JSONArray array) throws JSONException {
        List<MaterialSummary> summaries = new ArrayList<MaterialSummary>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject summary = array.getJSONObject(i);
            // Summaries keep the order of the response array.
            summaries.add(new MaterialSummary(summary.getString("materialName"), summary
                    .getLong("materialSerial"), MaterialType.valueOf(summary
                            .getString("materialType")), summary.getLong("notBefore"), summary
                                .getLong("notAfter")));
        }

        return summaries;
    }
}
