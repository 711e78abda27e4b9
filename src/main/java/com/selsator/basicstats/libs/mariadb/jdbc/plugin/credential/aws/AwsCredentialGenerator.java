/*
 * Builds an RDS IAM authentication token once, in the constructor, and hands it out as a
 * Credential paired with the user name. The accessKeyId and secretKey properties are used when
 * both are set; otherwise the AWS SDK default credentials provider is used. The region comes from
 * the region property, or else from the SDK default region provider chain. getToken does no
 * signing of its own: every call wraps the same stored token in a new Credential.
 */
package com.selsator.basicstats.libs.mariadb.jdbc.plugin.credential.aws;

import com.selsator.basicstats.libs.mariadb.jdbc.HostAddress;
import com.selsator.basicstats.libs.mariadb.jdbc.plugin.Credential;

import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;

public class AwsCredentialGenerator {

    private final String userName;
    private final String authenticationToken;

    /**
     * Create AWS credential generator plugin.
     *
     * @param nonMappedOptions the connection properties only if not mapped to a common connection property
     * @param userName user name
     * @param hostAddress host address
     */
    public AwsCredentialGenerator(Properties nonMappedOptions, String userName, HostAddress hostAddress) {
        this.userName = userName;
        String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
        String secretKey = nonMappedOptions.getProperty("secretKey");
        String region = nonMappedOptions.getProperty("region");

        final AwsCredentialsProvider credentialsProvider;
        // Both keys must be present. A lone accessKeyId or secretKey is ignored, and the default
        // provider is used.
        if (accessKeyId != null && secretKey != null) {
            credentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey));
        } else {
            credentialsProvider = DefaultCredentialsProvider
                .builder()
                .build();
        }

        final RdsUtilities rdsUtilities = RdsUtilities.builder().credentialsProvider(credentialsProvider).region(region != null ? Region.of(region) : new DefaultAwsRegionProviderChain().getRegion()).build();
        // The token is bound to this host and port and to the user name, so a different host needs
        // a new generator.
        authenticationToken = rdsUtilities.generateAuthenticationToken(builder -> builder
                .username(userName)
                .hostname(hostAddress.host)
                .port(hostAddress.port)
                .credentialsProvider(credentialsProvider)
        );
    }

    public Credential getToken() {
        return new Credential(userName, authenticationToken);
    }

}
