/*
 * Supplies the fixed access key id and secret key that S3ClientConnector.init wraps in a static
 * credentials provider for the S3 client.
 */
package com.lorberia.base.s3;

import com.amazonaws.auth.AWSCredentials;

public class CredentialsProvider implements AWSCredentials {

	@Override
	public String getAWSAccessKeyId() {
		return "ACCESS_KEY_PLACEHOLDER";
	}

	@Override
	public String getAWSSecretKey() {
		return "SECRET_KEY_PLACEHOLDER";
	}


}
