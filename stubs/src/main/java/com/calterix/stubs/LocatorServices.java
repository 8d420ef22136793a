/*
 * Registers one handler per host and path on a StubServer, each answering from the shared
 * StubData. A location request answers OK with the ID from findLocation, or Failed when it is
 * negative, and counts the request only after the reply is sent. For each bundle query, the update
 * service answers Found, with the revision, the zip's size and its download URL, or NotFound. The
 * download path rebuilds the same zip with zip(), so both agree, and gives 404 when zip() returns
 * null. Registering a provider stores it under its package, and a repeated package overwrites the
 * earlier entry.
 */
package com.calterix.stubs;

import com.calterix.android.locator.base.MacAddress;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the outside servers of the locator, answering from a {@link StubData}:
 * WifiServices.asmx GetLocation (MACs -> location), Services.asmx GetBundleInfos and
 * GetLocationInfos (the update service), the bundle zips it names for download (built on request),
 * RegisterContentProvider.aspx, and RegionServices.asmx GetScanInterval (https).
 */
public class LocatorServices {

	static final String UPDATE_HOST = "update-host.example";
	static final String BUNDLE_PATH = "/Bundles/";

	private final StubData data;

	private LocatorServices(StubData data) {
		this.data = data;
	}

	public static void register(StubServer server, StubData data) {
		LocatorServices services = new LocatorServices(data);
		server.register("wlan-host.example", "/WifiServices.asmx", services::wifiServices);
		server.register(UPDATE_HOST, "/Services.asmx", services::updateServices);
		server.register(UPDATE_HOST, BUNDLE_PATH, services::bundleDownload);
		server.register("pipeservices.vendor.example", "/RegisterContentProvider.aspx", services::registerContentProvider);
		server.register("region-service.example", "/RegionServices.asmx", services::regionServices);
	}

	private void wifiServices(HttpExchange exchange) throws IOException {
		String request = StubServer.readBody(exchange);
		List<MacAddress> macs = new ArrayList<MacAddress>();
		for (String mac : StubServer.texts(request, "string")) {
			macs.add(new MacAddress(mac));
		}
		int id = data.findLocation(macs);
		StubServer.sendSoap(exchange, request, id < 0 ? "\n<State>Failed</State>\n"
				: "\n<State>OK</State>\n<LocationID>" + id + "</LocationID>\n");
		data.locationRequests.incrementAndGet();
	}

	private void updateServices(HttpExchange exchange) throws IOException {
		String request = StubServer.readBody(exchange);
		StringBuilder result = new StringBuilder("\n");
		if (StubServer.soapMethod(request).equals("GetLocationInfos")) {
			for (RefLocation loc : data.getAll()) {
				result.append("<LocationInfo>\n<LocationID>").append(loc.id).append("</LocationID>\n<LocationName>")
						.append(StubServer.escape(loc.name)).append("</LocationName>\n</LocationInfo>\n");
			}
		} else {
			for (String query : StubServer.texts(request, "BundleQuery")) {
				int id = Integer.parseInt(StubServer.texts(query, "LocationID").get(0));
				String name = StubServer.texts(query, "BundleName").get(0);
				RefLocation loc = data.get(id);
				byte[] zip = loc == null ? null : zip(loc, name);
				result.append("<BundleInfo>\n<LocationID>").append(id).append("</LocationID>\n<BundleName>")
						.append(StubServer.escape(name)).append("</BundleName>\n<BundleVersion>")
						.append(StubServer.texts(query, "BundleVersion").get(0)).append("</BundleVersion>\n");
				if (zip == null) {
					result.append("<BundleState>NotFound</BundleState>\n");
				} else {
					result.append("<BundleRevision>").append(map(loc, name).revision).append("</BundleRevision>\n<BundleSize>")
							.append(zip.length).append("</BundleSize>\n<BundleState>Found</BundleState>\n<DownloadURL>http://")
							.append(UPDATE_HOST).append(BUNDLE_PATH).append(id).append('/').append(name).append(".zip</DownloadURL>\n");
				}
				result.append("</BundleInfo>\n");
			}
		}
		StubServer.sendSoap(exchange, request, result.toString());
	}

	/** GET /Bundles/&lt;location id&gt;/&lt;bundle name&gt;.zip */
	private void bundleDownload(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring(BUNDLE_PATH.length()).split("/");
		RefLocation loc = parts.length == 2 && parts[0].matches("-?\\d+") ? data.get(Integer.parseInt(parts[0])) : null;
		byte[] zip = loc == null ? null : zip(loc, parts[1].replaceFirst("\\.zip$", ""));
		if (zip == null) {
			StubServer.send(exchange, 404, "text/plain", new byte[0]);
		} else {
			StubServer.send(exchange, 200, "application/zip", zip);
		}
	}

	private static RefLocation.RefMap map(RefLocation loc, String bundleName) {
		return RefDataWriter.WIFI.equals(bundleName) ? loc.wifi : loc.beacon;
	}

	/** The bundle's zip, its files packed into a Container.dat where the data says so; null if it has no routes. */
	static byte[] zip(RefLocation loc, String bundleName) throws IOException {
		Map<String, byte[]> files = RefDataWriter.bundleFiles(loc, bundleName);
		if (files == null || map(loc, bundleName).routes.isEmpty()) {
			return null;
		}
		if (map(loc, bundleName).container) {
			files = Collections.singletonMap("Container.dat", RefDataWriter.container(files));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** GET ?package=...&amp;provider=... */
	private void registerContentProvider(HttpExchange exchange) throws IOException {
		String pkg = "";
		String provider = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if (kv[0].equalsIgnoreCase("package")) {
				pkg = value;
			} else if (kv[0].equalsIgnoreCase("provider")) {
				provider = value;
			}
		}
		data.registeredProviders.put(pkg, provider);
		StubServer.send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private void regionServices(HttpExchange exchange) throws IOException {
		String request = StubServer.readBody(exchange);
		StubServer.sendSoap(exchange, request, String.valueOf(data.scanIntervalInMsec));
	}
}
