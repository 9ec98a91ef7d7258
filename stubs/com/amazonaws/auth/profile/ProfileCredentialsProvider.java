// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): credentials read from a profile of an ini-style credentials file
// ([profile] with aws_access_key_id, aws_secret_access_key and optionally aws_session_token).
package com.amazonaws.auth.profile;

import com.amazon.cloudauth.credential.BasicAwsCredentials;
import com.amazon.cloudauth.credential.BasicSessionCredentials;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The AWS SDK provider keeps the parsed file and reloads it over time or on refresh; this one
 * parses the file again on every getCredentials call, and its refresh does nothing.
 */
public class ProfileCredentialsProvider implements AWSCredentialsProvider {

    private final String profilesConfigFilePath;
    private final String profileName;

    public ProfileCredentialsProvider(String profilesConfigFilePath, String profileName) {
        this.profilesConfigFilePath = profilesConfigFilePath;
        this.profileName = profileName;
    }

    @Override
    public AWSCredentials getCredentials() {
        Map<String, String> profile = new HashMap<>();
        String section = null;
        try {
            for (String line : Files.readAllLines(Paths.get(profilesConfigFilePath))) {
                line = line.replaceAll("[#;].*", "").trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).replaceFirst("^profile\\s+", "").trim();
                } else if (profileName.equals(section) && line.contains("=")) {
                    profile.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read credentials file " + profilesConfigFilePath, e);
        }
        String accessKey = profile.get("aws_access_key_id");
        String secretKey = profile.get("aws_secret_access_key");
        if (accessKey == null || secretKey == null) {
            throw new IllegalArgumentException("No credentials for profile " + profileName + " in " + profilesConfigFilePath);
        }
        String token = profile.get("aws_session_token");
        return token == null ? new BasicAwsCredentials(accessKey, secretKey) : new BasicSessionCredentials(accessKey, secretKey, token);
    }

    @Override
    public void refresh() {
    }
}
