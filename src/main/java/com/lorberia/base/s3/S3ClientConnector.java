/*
 * Wraps an AmazonS3 client bound to a single bucket and offers puts, gets, deletes, paged listings
 * and ranged reads on it, and also answers bus messages. init must run before anything else: it
 * builds the client, creates the bucket when it is missing, applies the versioning flag and
 * registers the message handlers. Object listings and version listings are gathered across all
 * their pages before they are returned. The openPositionableReadStream overloads fetch an object's
 * metadata and hand it to a PositionableReadStream. That stream then calls back into getRange to
 * fill its buffer with one range of that object version at a time.
 */
package com.lorberia.base.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorberia.base.relatedobjects.OwnedService;
import com.lorberia.base.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class S3ClientConnector extends OwnedService {

	private static final long serialVersionUID = 1L;

	// Length of the int buffer in every stream the openPositionableReadStream overloads create, so
	// each ranged fetch asks for 65536 bytes.
	private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	// One multi-object delete request takes at most 1000 keys.
	private static final int MAX_KEYS_PER_DELETE = 1000;

	// Null until init or setS3Client runs; every request method dereferences it, so calling one
	// earlier throws NullPointerException.
	protected AmazonS3 s3Client = null;

	protected final String endpoint;

	protected final String region;

	protected final String bucketName;

	// Read by setBucketVersioning: true sets the bucket status to Enabled, false to Suspended.
	protected final boolean versioning;

	// Local test defaults: the endpoint from the system property s3.endpoint, else a fixed one, and
	// a fixed region and bucket, with versioning on.
	public S3ClientConnector() {
		endpoint = System.getProperty("s3.endpoint", "http://192.168.99.100:32768/");
		region = "us-west-2";
		bucketName = "mybucket";
		versioning = true;
	}

	public S3ClientConnector(String endpoint, String region, String bucketName, boolean versioning) {
		this.endpoint = endpoint;
		this.region = region;
		// Lower-cased here, so equality checks use the lowered name: built with "MyBucket", the
		// field holds "mybucket", and an S3_DELETE_ALL payload of "MyBucket" does not match.
		this.bucketName = bucketName.toLowerCase();
		this.versioning = versioning;
	}

	// The order matters: the client must exist before the bucket check, the bucket before its
	// versioning is set, and the handlers come last so that no message reaches a half-built
	// connector.
	public void init() {
		// Path-style access puts the bucket in the URL path rather than in the host name, which
		// lets a plain host:port endpoint serve the bucket.
		s3Client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new CredentialsProvider())).withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
				.build();
		// Creating the bucket only when it is absent lets init run again against a bucket that
		// already exists.
		if (!doesBucketExist(bucketName)) {
			getS3Client().createBucket(bucketName);
		}
		// This runs on every init, even for an existing bucket, so the bucket's status always
		// follows the versioning flag.
		setBucketVersioning();
		// The payload's string form becomes the key and its JSON serialization the contents; if
		// serialization fails, nothing is stored and the log line is skipped.
		subscribe("#CREATED", msg -> {
			try {
				createOrReplaceObject("" + msg.getPayload(),
						new ObjectMapper().writer().writeValueAsString(msg.getPayload()));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				return;
			}
			System.out.println("createOrReplaceObject - " + msg);
		});

		// The payload is cast to String, so any other payload type throws ClassCastException; a
		// null or empty prefix lists the whole bucket.
		subscribe("S3_LIST", msg -> {
			String prefix = (String) msg.getPayload();
			List<S3ObjectSummary> list;
			if (prefix != null && !prefix.isEmpty()) {
				list = listWithPrefix(prefix);
			} else {
				list = list();
			}
			for (S3ObjectSummary eaSummary : list) {
				System.out.println(eaSummary);
			}
		});
		// A null payload becomes the empty pattern, which listWithPattern turns into an empty
		// prefix.
		subscribe("S3_LIST_VERSIONS", msg -> {
			String prefix = (String) msg.getPayload();
			if (prefix == null) {
				prefix = "";
			}
			List<S3VersionSummary> list = listVersionsWithPattern(prefix);
			for (S3VersionSummary eaSummary : list) {
				System.out.println(eaSummary.getKey() + " " + eaSummary.getLastModified());
			}
		});
		// Acts only when the payload equals this connector's bucket name, so connectors for other
		// buckets ignore the message.
		subscribe("S3_DELETE_ALL", msg -> {
			String bName = (String) msg.getPayload();
			if (bucketName.equals(bName)) {
				deleteAllObjects();
			}
		});

	}

	// The configuration is read back after it is set and printed, so the log shows the status the
	// service reports rather than the one requested.
	public void setBucketVersioning() {
		BucketVersioningConfiguration configuration = new BucketVersioningConfiguration()
				.withStatus(versioning ? "Enabled" : "Suspended");

		// Create a new configuration request and add the configuration.
		SetBucketVersioningConfigurationRequest setBucketVersioningConfigurationRequest = new SetBucketVersioningConfigurationRequest(
				bucketName, configuration);
		s3Client.setBucketVersioningConfiguration(setBucketVersioningConfigurationRequest);

		// Retrieve the configuration.
		BucketVersioningConfiguration conf = s3Client.getBucketVersioningConfiguration(bucketName);
		System.out.println("bucket versioning configuration status:    " + conf.getStatus());
	}

	public AmazonS3 getS3Client() {
		return s3Client;
	}

	public void setS3Client(AmazonS3 s3Client) {
		this.s3Client = s3Client;
	}

	// Each KeyVersion carries only a key and no version id; in a versioned bucket this adds delete
	// markers, and the older versions stay.
	public void deleteAllObjects() {
		List<DeleteObjectsRequest.KeyVersion> keyVersions = list().stream()
				.map(ea -> new DeleteObjectsRequest.KeyVersion(ea.getKey())).collect(Collectors.toList());
		deleteAllObjects(keyVersions);
	}

	public void deleteAllObjects(List<DeleteObjectsRequest.KeyVersion> keyVersions) {
		// With 2500 keys this sends three requests, covering 0..999, 1000..1999 and 2000..2499; an
		// empty list sends none.
		for (int i = 0; i < keyVersions.size(); i += MAX_KEYS_PER_DELETE) {
			DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucketName)
					.withKeys(keyVersions.subList(i, Math.min(i + MAX_KEYS_PER_DELETE, keyVersions.size())));
			s3Client.deleteObjects(deleteRequest);
		}
	}

	public void deleteObject(String key) {
		DeleteObjectRequest deleteRequest = new DeleteObjectRequest(bucketName, key);
		s3Client.deleteObject(deleteRequest);
	}

	// Removes one specific version, unlike deleteObject, which acts on the key's current version.
	public void deleteObjectVersion(String key, String version) {
		DeleteVersionRequest deleteVersionRequest = new DeleteVersionRequest(bucketName, key, version);
		s3Client.deleteVersion(deleteVersionRequest);
	}

	public void createOrReplaceObject(String key, String contents) {
		getS3Client().putObject(bucketName, key, contents);
	}

	// The object is closed at once, so that its connection goes back to the client's pool.
	public void getObject(String key) {
		close(getS3Client().getObject(new GetObjectRequest(bucketName, key)));
	}

	public void getObject(String key, String versionId) {
		close(getS3Client().getObject(new GetObjectRequest(bucketName, key, versionId)));
	}

	// A failure to close is only printed and never reaches the caller.
	protected void close(S3Object s3Object) {
		try {
			s3Object.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createOrReplaceObject(String key, File file) {
		getS3Client().putObject(bucketName, key, file);
	}

	// Checks the bucket named by the argument, which need not be this connector's own bucket.
	public boolean doesBucketExist(String bucketName) {
		return getS3Client().doesBucketExistV2(bucketName);
	}

	public boolean exists(String key) {
		return getS3Client().doesObjectExist(bucketName, key);
	}

	public List<S3ObjectSummary> listWithPrefix(String prefix) {
		ObjectListing result = getS3Client().listObjects(bucketName, prefix);
		return allPages(result);
	}

	// A listing comes in pages of up to 1000 objects; the following pages are fetched too.
	protected List<S3ObjectSummary> allPages(ObjectListing result) {
		// The first page is copied into a new list, so adding later pages leaves the listing's own
		// list unchanged.
		List<S3ObjectSummary> summaries = new ArrayList<>(result.getObjectSummaries());
		while (result.isTruncated()) {
			result = getS3Client().listNextBatchOfObjects(result);
			summaries.addAll(result.getObjectSummaries());
		}
		return summaries;
	}

	// The part before the first "*" narrows the server-side listing, and StringUtil.matches then
	// filters on the full pattern. For "logs/2*.txt" the prefix is "logs/2", while a pattern
	// without "*" uses the whole pattern as its prefix.
	public List<S3ObjectSummary> listWithPattern(String pattern) {
		List<S3ObjectSummary> list;
		if (pattern.startsWith("*")) {
			list = list();
		} else {
			String prefix = pattern.split("\\*")[0];
			list = listWithPrefix(prefix);
		}
		return list.stream().filter(ea -> StringUtil.matches(ea.getKey(), pattern)).collect(Collectors.toList());
	}

	public List<S3ObjectSummary> list() {
		ObjectListing result = getS3Client().listObjects(bucketName);
		return allPages(result);
	}

	// A prefix match, so "a.txt" also returns the versions of "a.txt.bak".
	public List<S3VersionSummary> listVersions(String prefix) {
		ListVersionsRequest request = new ListVersionsRequest().withBucketName(bucketName).withPrefix(prefix)
				.withMaxResults(100);
		VersionListing result = s3Client.listVersions(request);
		List<S3VersionSummary> summaries = new ArrayList<>(result.getVersionSummaries());
		// Pages of 100 versions, up to the last one.
		while (result.isTruncated()) {
			result = s3Client.listNextBatchOfVersions(result);
			summaries.addAll(result.getVersionSummaries());
		}
		return summaries;
	}

	public List<S3VersionSummary> listVersionsWithPattern(String pattern) {
		// Only keys that have a current object are listed, and each matching key then costs one
		// paged version listing.
		List<String> names = listWithPattern(pattern).stream().map(ea -> ea.getKey()).collect(Collectors.toList());
		// Each key is used as a prefix, so only the versions of that very key are kept from its
		// listing.
		return names.stream().flatMap(ea -> listVersions(ea).stream().filter(version -> version.getKey().equals(ea)))
				.collect(Collectors.toList());
	}

	public PositionableReadStream openPositionableReadStream(String key) {
		// A null version id asks for the metadata of the current version.
		return new PositionableReadStream(this, key, getObjectMetadata(key, null), 0, DEFAULT_BUFFER_SIZE);
	}

	public PositionableReadStream openPositionableReadStream(String key, String versionId) {
		return new PositionableReadStream(this, key, getObjectMetadata(key, versionId), 0, DEFAULT_BUFFER_SIZE);
	}

	public PositionableReadStream openPositionableReadStream(String key, long position) {
		return new PositionableReadStream(this, key, getObjectMetadata(key, null), position, DEFAULT_BUFFER_SIZE);
	}

	public PositionableReadStream openPositionableReadStream(String key, String versionId, long position) {
		return new PositionableReadStream(this, key, getObjectMetadata(key, versionId), position, DEFAULT_BUFFER_SIZE);
	}

	// Reuses metadata the caller already holds and sends no request; clone depends on this.
	public PositionableReadStream openPositionableReadStream(String key, ObjectMetadata metadata, long position) {
		return new PositionableReadStream(this, key, metadata, position, DEFAULT_BUFFER_SIZE);
	}

	// The returned metadata gives the stream its content length and the version id that later
	// ranged reads pin to.
	public ObjectMetadata getObjectMetadata(String key, String versionId) {
		return s3Client.getObjectMetadata(new GetObjectMetadataRequest(bucketName, key, versionId));
	}

	// The range is inclusive on both ends: position 0 with a 4-slot buffer asks for bytes 0..3 of
	// the current version.
	public boolean getRange(String key, long position, int[] buffer) {
		GetObjectRequest request = new GetObjectRequest(bucketName, key)
				.withRange(position, position + buffer.length - 1);
		return getRange(request, buffer);
	}

	/**
	 * Reads a range of bytes of the given object version into the buffer. Returns
	 * false if the range could not be read.
	 */
	public boolean getRange(String key, String versionId, long position, int[] buffer) {
		// Pinning the version keeps every page of one stream on the same object contents, even if
		// the key is overwritten meanwhile.
		GetObjectRequest request = new GetObjectRequest(bucketName, key, versionId)
				.withRange(position, position + buffer.length - 1);
		return getRange(request, buffer);
	}

	// Any exception from the request or the read ends in false, for example a range that starts
	// past the object's end. The finally block closes the object before that happens.
	public boolean getRange(GetObjectRequest request, int[] buffer) {
		try {
			S3Object s3Object = s3Client.getObject(request);
			try {
				int index = 0;
				S3ObjectInputStream stream = s3Object.getObjectContent();
				int next;
				// Each byte arrives as an int from 0 to 255. A range near the object's end returns
				// fewer bytes than the buffer holds, and the remaining slots keep their earlier
				// values; PositionableReadStream stops at the object's length and never reads
				// them.
				while ((next = stream.read()) != -1) {
					buffer[index++] = next;
				}
				return true;
			} finally {
				if (s3Object != null) {
					s3Object.close();
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	public String getVersionId(String key) {
		return null;
	}

}
