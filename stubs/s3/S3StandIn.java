/*
 * Serves path-style S3 requests from in-memory buckets on the JDK HTTP server, one request at a
 * time. handle splits the path into bucket and key, decodes the query and sends each request on to
 * bucket requests, object puts, deletes or reads. Each key keeps its versions oldest first.
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stand-in for an S3 server, not S3 itself: an in-memory, path-style server on the JDK's HTTP
 * server that answers only the requests that S3ClientConnector makes through aws-java-sdk-s3, for
 * the tests and for running S3Launcher. Signatures are not checked.
 */
public class S3StandIn {

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

	/**
	 * One version of a key; a delete marker has no data.
	 */
	static class Version {
		final String id;
		final byte[] data;
		final Instant lastModified = Instant.now();
		final String etag;

		Version(String id, byte[] data) throws Exception {
			this.id = id;
			this.data = data;
			etag = data == null ? null : String.format("\"%032x\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		}
	}

	static class Bucket {
		String versioning;
		// Versions of each key, oldest first.
		final TreeMap<String, List<Version>> keys = new TreeMap<>();
	}

	final Map<String, Bucket> buckets = new HashMap<>();

	final HttpServer server;

	/**
	 * Starts the server on localhost; port 0 takes a free port.
	 */
	public S3StandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getEndpoint() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		S3StandIn standIn = new S3StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		System.out.println("S3 stand-in at " + standIn.getEndpoint());
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath().substring(1);
			int slash = path.indexOf('/');
			String bucketName = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 ? "" : path.substring(slash + 1);
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			String method = exchange.getRequestMethod();
			Bucket bucket = buckets.get(bucketName);
			if (bucket == null && !(method.equals("PUT") && key.isEmpty() && !query.containsKey("versioning"))) {
				error(exchange, 404, "NoSuchBucket");
			} else if (key.isEmpty()) {
				bucketRequest(exchange, method, bucketName, bucket, query, body);
			} else if (method.equals("PUT")) {
				if (String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING")) {
					body = decodeChunks(body);
				}
				Version version = put(bucket, key, body);
				versionHeaders(exchange, version);
				exchange.sendResponseHeaders(200, -1);
			} else if (method.equals("DELETE")) {
				delete(bucket, key, query.get("versionId"));
				exchange.sendResponseHeaders(204, -1);
			} else {
				getObject(exchange, method, bucket, key, query.get("versionId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(exchange, 500, "InternalError");
		}
	}

	void bucketRequest(HttpExchange exchange, String method, String bucketName, Bucket bucket, Map<String, String> query, byte[] body) throws Exception {
		StringBuilder xml = new StringBuilder();
		if (method.equals("PUT") && query.containsKey("versioning")) {
			Matcher status = Pattern.compile("<Status>(Enabled|Suspended)</Status>").matcher(new String(body, StandardCharsets.UTF_8));
			if (!status.find()) {
				error(exchange, 400, "MalformedXML");
				return;
			}
			bucket.versioning = status.group(1);
		} else if (method.equals("PUT")) {
			buckets.putIfAbsent(bucketName, new Bucket());
		} else if (query.containsKey("acl")) {
			// The ACL has no grants in this stub, unlike S3, which lists the owner's FULL_CONTROL
			// grant on a default bucket.
			xml.append("<AccessControlPolicy" + XMLNS + "><Owner><ID>stand-in</ID></Owner><AccessControlList/></AccessControlPolicy>");
		} else if (query.containsKey("versioning")) {
			xml.append("<VersioningConfiguration" + XMLNS + ">")
					.append(bucket.versioning == null ? "" : "<Status>" + bucket.versioning + "</Status>")
					.append("</VersioningConfiguration>");
		} else if (method.equals("POST") && query.containsKey("delete")) {
			xml.append("<DeleteResult" + XMLNS + ">");
			NodeList objects = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagName("Object");
			if (objects.getLength() > 1000) {
				error(exchange, 400, "MalformedXML");
				return;
			}
			for (int i = 0; i < objects.getLength(); i++) {
				String key = text((Element) objects.item(i), "Key");
				String versionId = text((Element) objects.item(i), "VersionId");
				delete(bucket, key, versionId);
				xml.append("<Deleted><Key>").append(escape(key)).append("</Key>")
						.append(versionId == null ? "" : "<VersionId>" + versionId + "</VersionId>").append("</Deleted>");
			}
			xml.append("</DeleteResult>");
		} else {
			list(xml, bucketName, bucket, query);
		}
		if (xml.length() == 0) {
			exchange.sendResponseHeaders(200, -1);
		} else {
			send(exchange, 200, xml.toString());
		}
	}

	/**
	 * Lists the keys under a prefix (ListBucketResult), or with "versions" their versions, newest
	 * first (ListVersionsResult), up to max-keys entries after the marker (key-marker and
	 * version-id-marker for versions); a truncated listing names its last entry as the next marker.
	 */
	void list(StringBuilder xml, String bucketName, Bucket bucket, Map<String, String> query) {
		// A delimiter parameter is ignored here, so no CommonPrefixes are returned, unlike S3,
		// which groups the keys below each delimiter.
		boolean versions = query.containsKey("versions");
		boolean url = "url".equals(query.get("encoding-type"));
		String prefix = query.getOrDefault("prefix", "");
		int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
		String marker = query.getOrDefault(versions ? "key-marker" : "marker", "");
		String versionMarker = query.get("version-id-marker");
		String nextMarker = "";
		StringBuilder entries = new StringBuilder();
		int count = 0;
		keys: for (Map.Entry<String, List<Version>> entry : bucket.keys.tailMap(prefix).entrySet()) {
			List<Version> keyVersions = entry.getValue();
			if (!entry.getKey().startsWith(prefix)) {
				break;
			}
			String shownKey = url ? encode(entry.getKey()) : escape(entry.getKey());
			boolean afterMarker = entry.getKey().compareTo(marker) > 0;
			for (int i = keyVersions.size() - 1; i >= 0; i--) {
				Version version = keyVersions.get(i);
				boolean latest = i == keyVersions.size() - 1;
				if (!afterMarker) {
					afterMarker = entry.getKey().equals(marker) && version.id.equals(versionMarker);
					continue;
				}
				if (!versions && (!latest || version.data == null)) {
					continue;
				}
				if (count++ == maxKeys) {
					break keys;
				}
				nextMarker = "<Next" + (versions ? "KeyMarker>" : "Marker>") + shownKey
						+ (versions ? "</NextKeyMarker><NextVersionIdMarker>" + version.id + "</NextVersionIdMarker>" : "</NextMarker>");
				String tag = !versions ? "Contents" : version.data == null ? "DeleteMarker" : "Version";
				entries.append("<" + tag + "><Key>").append(shownKey).append("</Key>");
				if (versions) {
					entries.append("<VersionId>" + version.id + "</VersionId><IsLatest>" + latest + "</IsLatest>");
				}
				entries.append("<LastModified>" + ISO.format(version.lastModified) + "</LastModified>");
				if (version.data != null) {
					entries.append("<ETag>" + version.etag + "</ETag><Size>" + version.data.length + "</Size><StorageClass>STANDARD</StorageClass>");
				}
				entries.append("</" + tag + ">");
			}
		}
		String result = versions ? "ListVersionsResult" : "ListBucketResult";
		xml.append("<" + result + XMLNS + "><Name>" + bucketName + "</Name><Prefix>").append(url ? encode(prefix) : escape(prefix))
				.append("</Prefix><MaxKeys>" + maxKeys + "</MaxKeys>").append(url ? "<EncodingType>url</EncodingType>" : "")
				.append("<IsTruncated>" + (count > maxKeys) + "</IsTruncated>").append(count > maxKeys ? nextMarker : "").append(entries)
				.append("</" + result + ">");
	}

	void getObject(HttpExchange exchange, String method, Bucket bucket, String key, String versionId) throws IOException {
		List<Version> keyVersions = bucket.keys.getOrDefault(key, List.of());
		Version version = keyVersions.isEmpty() ? null : keyVersions.get(keyVersions.size() - 1);
		if (versionId != null) {
			version = keyVersions.stream().filter(ea -> ea.id.equals(versionId)).findFirst().orElse(null);
		}
		// Asking for a delete marker by version id gives 404 NoSuchVersion here, unlike S3, which
		// answers 405 Method Not Allowed.
		if (version == null || version.data == null) {
			error(exchange, 404, versionId == null ? "NoSuchKey" : "NoSuchVersion");
			return;
		}
		versionHeaders(exchange, version);
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(version.lastModified.atZone(ZoneOffset.UTC)));
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		byte[] data = version.data;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			// Only "bytes=start-" and "bytes=start-end" are handled; a suffix range such as
			// "bytes=-5" fails to parse and gives a 500 here, unlike S3, which returns the last
			// five bytes.
			String[] bounds = range.substring("bytes=".length()).split("-", -1);
			long start = Long.parseLong(bounds[0]);
			if (start >= data.length) {
				error(exchange, 416, "InvalidRange");
				return;
			}
			long end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bounds[1]), data.length - 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
			data = Arrays.copyOfRange(data, (int) start, (int) end + 1);
			status = 206;
		}
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", "" + data.length);
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			exchange.getResponseBody().write(data);
		}
	}

	/**
	 * Stores a new version of the key, or with no data a delete marker. Unless versioning is
	 * Enabled the version is the "null" one, which it replaces; a key left with only delete
	 * markers is removed.
	 */
	Version put(Bucket bucket, String key, byte[] data) throws Exception {
		List<Version> keyVersions = bucket.keys.computeIfAbsent(key, ea -> new ArrayList<>());
		Version version = new Version("Enabled".equals(bucket.versioning) ? UUID.randomUUID().toString() : "null", data);
		keyVersions.removeIf(ea -> ea.id.equals(version.id));
		keyVersions.add(version);
		// A key whose versions are all delete markers is dropped here, unlike versioned S3, which
		// keeps those markers and lists them as versions.
		if (keyVersions.stream().allMatch(ea -> ea.data == null)) {
			bucket.keys.remove(key);
		}
		return version;
	}

	/**
	 * Deletes one version of the key, or with no version id puts a delete marker.
	 */
	void delete(Bucket bucket, String key, String versionId) throws Exception {
		if (versionId == null) {
			put(bucket, key, null);
			return;
		}
		List<Version> keyVersions = bucket.keys.getOrDefault(key, new ArrayList<>());
		keyVersions.removeIf(ea -> ea.id.equals(versionId));
		if (keyVersions.isEmpty()) {
			bucket.keys.remove(key);
		}
	}

	/**
	 * Decodes an aws-chunked body: chunks of "size;chunk-signature=...\r\n" and the data, up to a
	 * chunk of size 0.
	 */
	static byte[] decodeChunks(byte[] body) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int at = 0;
		while (true) {
			int lineEnd = at;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			int size = Integer.parseInt(new String(body, at, lineEnd - at, StandardCharsets.US_ASCII).split(";")[0], 16);
			if (size == 0) {
				return data.toByteArray();
			}
			data.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
	}

	static void versionHeaders(HttpExchange exchange, Version version) {
		exchange.getResponseHeaders().set("ETag", version.etag);
		exchange.getResponseHeaders().set("x-amz-version-id", version.id);
	}

	static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void error(HttpExchange exchange, int status, String code) throws IOException {
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			send(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>");
		}
	}

	static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

}
