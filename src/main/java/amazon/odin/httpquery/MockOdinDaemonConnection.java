package amazon.odin.httpquery;

import amazon.odin.httpquery.model.Material;
import amazon.odin.httpquery.model.MaterialSummary;
import amazon.odin.httpquery.model.MaterialType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a mock object for OdinDaemonConnection.
 *
 * First, materials should be added using the addMaterialToMaterialSet API.  Then,
 * calls to queryAndGetResult return results for JSON requests only, answered from
 * an in-memory material database. The state is kept in the instance,
 * so please beware of cleaning up with clear once finished.
 *
 * Known issues:
 * - Only the 'Retrieve', 'RetrievePair' and 'GetMaterialSummaries' operations are mocked;
 * any other operation is rejected with an UnsupportedOperationException.
 * - The only way to add Material to the MockOdinDaemonConnection database is to add
 * existing instances of them.
 */
public class MockOdinDaemonConnection extends OdinDaemonConnection {

    /**
     * Keys include the trailing '=' so a lookup matches only a key followed by its value. The
     * match is a plain substring search, so no key may occur inside another key or inside a value.
     */
    private static final String OPERATION_KEY = "Operation=";
    private static final String CONTENT_TYPE_KEY = "ContentType=";
    private static final String MATERIAL_NAME_KEY = "material.materialName=";
    private static final String MATERIAL_TYPE_KEY = "material.materialType=";
    private static final String MATERIAL_SERIAL_KEY = "material.materialSerial=";

    /**
     * Maps a material set name to its materials grouped by type. Lists are only appended to, in
     * insertion order, so duplicates are kept.
     */
    Map<String, Map<MaterialType, List<Material>>> materialDatabaseMap_ = new HashMap<String, Map<MaterialType, List<Material>>>();
        
    /**
     * Clears all materials in the MockOdinDaemonConnection database.
     */
    public void clear() {
        materialDatabaseMap_.clear();
    }

    /**
     * Adds the specified material set to the MockOdinDaemonConnection database in order to lookup
     * MaterialType-indexed materials.
     *
     * @param materialSetName The non-empty String name to attach to the materialSet.
     */
    public void addMaterialSet(final String materialSetName) {
        // put replaces any existing set, so calling this for a name already present drops every
        // material stored under it.
        materialDatabaseMap_.put(materialSetName, new HashMap<MaterialType, 
                                 List<Material>>());        
    }
    
    /**
     * Adds the specified material to the MockOdinDaemonConnection database.
     *
     * There is no replacement method specified, never lose the materials added.
     *
     * @param material
     */
    public void addMaterialToMaterialSet(Material material) {        

        // The material name is the set key, so each material goes into the set named after itself.
        String materialSetName = material.getMaterialName();
        
        // Add a new set if it doesn't exist
        if(!materialDatabaseMap_.containsKey(materialSetName)) {
            addMaterialSet(materialSetName);
        }

        // Add a new list if it doesn't exist
        List<Material> materials = materialDatabaseMap_.get(materialSetName).
            get(material.getMaterialType());
        // Lists are created lazily per type, so a set may have no entry at all for a type.
        if (materials == null) {
            materials = new ArrayList<Material>();
            materialDatabaseMap_.get(materialSetName).put(material.getMaterialType(), materials);            
        }
        
        // Finally add!
        materials.add(material);
    }

    @Override
    protected InputStream getResponseStream(String queryArguments) throws IOException {
        
        JSONObject result = new JSONObject();
        
        // Extracts the relevant information from the URL
        String operation = getValueOfKeyFromUrlString(OPERATION_KEY, queryArguments);
        String contentType = getValueOfKeyFromUrlString(CONTENT_TYPE_KEY, queryArguments);
        String materialName = getValueOfKeyFromUrlString(MATERIAL_NAME_KEY, queryArguments);
        String materialType = getValueOfKeyFromUrlString(MATERIAL_TYPE_KEY, queryArguments);
        String materialSerial = getValueOfKeyFromUrlString(MATERIAL_SERIAL_KEY, queryArguments);
        // These checks throw IllegalArgumentException before the try block. They reach the caller
        // as exceptions, not as a JSON error body.
        Validate.notNull(operation);

        // Those keys are required
        Validate.notNull(contentType);
        // Case-sensitive, unlike the operation name below, which is compared ignoring case.
        Validate.isTrue(contentType.equals("JSON"));
        Validate.notNull(materialName);
        
        try {

            // A type that MaterialType.valueOf does not know, or a non-numeric serial, throws
            // IllegalArgumentException. Neither is caught here.
            if (operation.compareToIgnoreCase("retrieve") == 0) {                
                Validate.notNull(materialType);
                Set<MaterialType> types = new HashSet<MaterialType>();
                types.add(MaterialType.valueOf(materialType));
                Material foundMaterial = lookupMaterialInMap(materialName, types, materialSerial);
                result.put("material", convertMaterialToJSONString(foundMaterial));
                
            } else if (operation.compareToIgnoreCase("retrievepair") == 0) {                
                // With no serial, the public and private lookups each take their own highest
                // serial independently.
                Material foundMaterial = lookupMaterialInMap(materialName, 
                                                             MaterialType.PUBLIC_MATERIALS, 
                                                             materialSerial);
                // If no public material is found, foundMaterial is null and this line throws
                // NullPointerException, which becomes the error response below.
                Material foundMatch = lookupMaterialInMap(materialName,
                                                          MaterialType.MATERIAL_PAIRS.
                                                          get(foundMaterial.getMaterialType()), 
                                                          materialSerial);
                result.put("publicMaterial", convertMaterialToJSONString(foundMaterial));
                result.put("privateMaterial", convertMaterialToJSONString(foundMatch));        
                
            } else if (operation.compareToIgnoreCase("getMaterialSummaries") == 0) {
                List<MaterialSummary> foundSummaries = getMaterialSummariesFromMap(materialName);
                result.put("summaries", convertMaterialSummariesToJSON(foundSummaries));
                
            } else {
                throw new UnsupportedOperationException(operation + 
                                                        " is not supported");                
            }                        
        } catch (NullPointerException e) {
            result = generateJSONErrorMessage(materialName, materialType, materialSerial);                    
        } catch (org.json.JSONException e) {
            result = generateJSONErrorMessage(materialName, materialType, materialSerial);                    
        }
        
        // Encoded as UTF-8.
        return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
    }

    /**
     * Returns the material matching the specified parameters, looking it up in the map.
     *
     * @materialName The non-empty materialSet to lookup.
     *
     * @materialTypes The materialTypes indexing the materialSet to lookup. If there is more than 
     * one MaterialType specified, the materials of all of them are concatenated into one
     * lookup space.
     *
     * @materialSerial When provided, searches for the specified type that also matches the serial. When unspecified (null) the serial acts as a wild card and the latest one is returned.
     *
     * @return The Material found, or null if no material matches the given types and serial.
     */
    private Material lookupMaterialInMap(String materialName, 
                                         Set<MaterialType> materialTypes, 
                                         String materialSerial) {                        
        
        // Null when the set name was never added, so the loop below then throws
        // NullPointerException.
        Map<MaterialType, List<Material>> materialSet = materialDatabaseMap_.get(materialName);
        List<Material> materials = new ArrayList<Material>();
                
        // Types missing from the set are skipped. If none match, the list stays empty.
        for (MaterialType type : materialTypes) {            
            if (materialSet.containsKey(type)) {
                materials.addAll(materialSet.get(type));
            }            
        }
        
        if (materialSerial == null) {
            return getMaterialWithHighestSerial(materials);            
        } else {
            return getMaterialWithSerialEquals(materialSerial, materials);
        }
    }

    /**
     * Returns a list of material summaries matching the materialName, looking it up in the map.
     *
     * @materialName The non-empty materialSet to lookup.
     *
     * @return List of MaterialSummary of the materials found, empty if the set has no materials.
     */
    private List<MaterialSummary> getMaterialSummariesFromMap(String materialName) {                        
        
        // Null for an unknown set name, which makes values() throw NullPointerException.
        Map<MaterialType, List<Material>> materialSet = materialDatabaseMap_.get(materialName);
        List<MaterialSummary> materials = new ArrayList<MaterialSummary>();
                
        // Summaries come out in HashMap iteration order, so the order of types is not fixed.
        for( List<Material> materialsPerType: materialSet.values()) {
            for( Material material: materialsPerType) {
                materials.add(new MaterialSummary(material));
            }
        }
                        
        return materials;
    }
        
    /**
     * Returns a material in the list of materials whose serial (encoded as a String)
     * matches the specified one. 
     * 
     * @param materialSerial The String representation of a valid long serial number.
     * @param materials The list of materials to query.
     * 
     * @return The Material found, or null if there is none.
     */
    private Material getMaterialWithSerialEquals(String materialSerial, List<Material> materials) {
        for (Material material : materials) {
            // The serial string is parsed again for every material. Text that is not a long throws
            // NumberFormatException.
            if (material.getMaterialSerial() == Long.parseLong(materialSerial)) {
                return material;
            }
        }
        return null;
    }


    /**
     * Returns the material in the list of materials whose serial number is the highest.
     */
    private Material getMaterialWithHighestSerial(List<Material> materials) {
        // None for an empty list, like a serial that matches nothing.
        if (materials.isEmpty()) {
            return null;
        }
        Material materialWithHighestSerial = materials.get(0);
        for (Material material : materials) {
            // We want the highest value
            if (material.getMaterialSerial() > materialWithHighestSerial.getMaterialSerial()) {
                materialWithHighestSerial = material;
            }
        }        
        return materialWithHighestSerial;
    }
        
    /**
     * Returns a JSON object encoding the given material.
     */
    private JSONObject convertMaterialToJSONString(Material foundMaterial) {
        JSONObject jsonMaterial = new JSONObject();
        try {
            jsonMaterial.put("materialName", foundMaterial.getMaterialName());
            jsonMaterial.put("materialType", foundMaterial.getMaterialType().toString());
            jsonMaterial.put("materialSerial", foundMaterial.getMaterialSerial());
            // Base64 output is ASCII, so the platform charset used by new String does not change
            // the text. OdinMaterialRetriever decodes it with decodeBase64.
            jsonMaterial.put("materialData", new String(Base64.encodeBase64(foundMaterial.getMaterialData()))); 
            jsonMaterial.put("notBefore", foundMaterial.getNotBefore());
            jsonMaterial.put("notAfter", foundMaterial.getNotAfter());
            // Algorithm and bitStrength are written only together and only for a non-empty
            // algorithm. The reader falls back to "" and 0 when they are absent.
            if (foundMaterial.getAlgorithm().length() > 0) {
                jsonMaterial.put("algorithm", foundMaterial.getAlgorithm());
                jsonMaterial.put("bitStrength", foundMaterial.getBitStrength());
            }
        } catch (org.json.JSONException e) {
            // There is nothing to do
        }
        return jsonMaterial;
    }
    
    /**
     * Returns a JSON array encoding the given material summaries.
     */
    private JSONArray convertMaterialSummariesToJSON(List<MaterialSummary> summaries) {
        JSONArray jsonArray= new JSONArray();
        try {
            for (MaterialSummary summary : summaries) {
                JSONObject jsonSummary = new JSONObject()
                    .put("materialName", summary.getMaterialName())
                    .put("materialType", summary.getMaterialType().toString())
                    .put("materialSerial", summary.getMaterialSerial())
                    .put("notBefore", summary.getNotBefore())
                    .put("notAfter", summary.getNotAfter());
                jsonArray.put(jsonSummary);
            }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonArray;
    }

    /**
     * Generates a typical JSON object that an Odin Daemon would return in case of an error
     *
     * @return The JSONObject with all the details about the error
     */
    private JSONObject generateJSONErrorMessage(String materialName, String materialType, 
                                                String materialSerial) {
        
        // Null arguments are printed as "null".
        String errorMessage = String.format("Cannot find material '%s.??'. (Reason: No such"
                                            + " serial number " + " for material types ('%s')"
                                            + " found serial=%s)",
                                            materialName, 
                                            materialType,
                                            materialSerial); 
        
        JSONObject jsonResult = new JSONObject();        
        JSONObject jsonError = new JSONObject();
        try {
            jsonError.put("Message", errorMessage);
            jsonError.put("Type", "Sender");
            jsonError.put("Code", "MaterialNotFoundException");
            // The reader checks only for the "Error" key and turns its contents into the exception
            // message.
            jsonResult.put("Error", jsonError);
        } catch (org.json.JSONException e) {
            // There is nothing to do
        }                
        return jsonResult;
    }

    /**
     * Returns the first value found in the target String for the given key, decoding
     * it using utf-8 if necessary.
     *
     * @return The decoded string or null if not found
     * @param key
     * @param urlString The string to parse
     */
    private String getValueOfKeyFromUrlString(String key, String urlString) {
        // Find the key (We don't bother checking prefix)
        int keyIndex = urlString.indexOf(key);
        // A missing key yields null, and so does an empty value (see below).
        if (keyIndex == -1) {
            return null;
        }        
        int valueStartIndex = keyIndex + key.length();

        // The value range ends with the end of the string
        // Or the next delimiter
        int valueEndIndex = valueStartIndex + urlString.substring(valueStartIndex).indexOf("&");
        String value;        
        // A difference of -1 marks "no delimiter": the value then runs to the end of the string.
        if (valueEndIndex - valueStartIndex != -1) {
            value = urlString.substring(valueStartIndex, valueEndIndex);
        } else {
            value = urlString.substring(valueStartIndex);
        }
        
        // "material.materialSerial=" with nothing after it is treated the same as an absent key.
        if (value.equals("")) {
            return null;
        }

        // Decode the string
        try {
            // Reverses URLEncoder on the request side, so '+' turns back into a space.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) { 
            throw new IllegalArgumentException(String.format("Could not decode material name %s", value), e);
        }                
    }    
}
