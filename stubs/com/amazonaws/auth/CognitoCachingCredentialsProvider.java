// Stand-in for the AWS Cognito credentials provider: the Cognito identity service cannot be reached
// here, so this provider hands the served S3 client anonymous credentials, and presigning runs
// without a network.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }

    @Override
    public AWSCredentials getCredentials() {
        // Anonymous here; the real one calls Cognito.
        return new AnonymousAWSCredentials();
    }

    @Override
    public void refresh() {
    }
}
