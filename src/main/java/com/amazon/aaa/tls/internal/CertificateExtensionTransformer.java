package com.amazon.aaa.tls.internal;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Reads the AAA extension, a UTF-8 string under the unstructuredName OID, out of a certificate and
 * splits it into its attributes.
 */
public class CertificateExtensionTransformer {

    static final String AAA_EXTENSION_OID = "1.2.840.113549.1.9.2";

    /**
     * The extension's text, or null when the certificate has none.
     */
    public String getDecodedAAAExtension(X509Certificate certificate) {
        byte[] value = certificate.getExtensionValue(AAA_EXTENSION_OID);
        if (value == null) {
            return null;
        }
        try {
            ASN1Primitive decoded = JcaX509ExtensionUtils.parseExtensionValue(value);
            if (!(decoded instanceof ASN1String)) {
                throw new IllegalArgumentException("AAA extension is not a string: " + decoded);
            }
            return ((ASN1String) decoded).getString();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot decode the AAA extension", e);
        }
    }

    /**
     * Splits "name=value;name=value;" into its attributes; unknown names are left out.
     */
    public Map<CertificateExtensionAttributes, String> parseDecodedAAAExtension(String decodedAAAExtension) {
        Map<CertificateExtensionAttributes, String> attributes = new EnumMap<>(CertificateExtensionAttributes.class);
        for (String field : decodedAAAExtension.split(";")) {
            int eq = field.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = field.substring(0, eq).trim();
            for (CertificateExtensionAttributes attribute : CertificateExtensionAttributes.values()) {
                if (attribute.toName().equals(name)) {
                    attributes.put(attribute, field.substring(eq + 1));
                }
            }
        }
        return attributes;
    }
}
