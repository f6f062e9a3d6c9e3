// The map page's script in its plainest form. It keeps the open map's objects and the layers it
// shows, talks to the app through the bridge (window.AppDispatch) when there is one, else to the
// local server, and answers what the app asks of the page: runInWebView runs
// "window.WebViewAppInterface && window.WebViewAppInterface.X(...)", the back button
// page.ui.hideMenuIfVisible(). It draws no map: plain panels and a status line show what there is.
(function () {
	var pending = {};
	var nextId = 1;
	var app = window.WebViewAppInterface = {};
	var openMap = {};      // the app's open map (/api/v1/app/map): mapId, mapTitle, draftMode
	var features = null;   // the open map's objects
	var layers = [];       // what the page shows over the map: tracks, geo-images
	var panel = null;      // the panel open on the page
	var statuses = {};     // what each location task reports: follow, heading, recording, navigation, sharing
	var statusLine = null; // the plain line that shows them

	// The app answers bridge requests here: handleWebData(requestId, status, contentType, data).
	app.handleWebData = window.handleWebData = function (requestId, status, contentType, data) {
		var callback = pending[requestId];
		delete pending[requestId];
		if (callback) callback(status, data);
	};

	// request("GET", "/api/v1/...", {json: "..."}, function (status, data) {...})
	window.request = function (method, url, params, callback) {
		if (window.AppDispatch && window.AppDispatch.appWebData) {
			var requestId = "r" + (nextId++);
			pending[requestId] = callback;
			window.AppDispatch.appWebData(JSON.stringify({requestId: requestId, method: method, url: url, params: params || {}}));
			return;
		}
		var body = new URLSearchParams(params || {}).toString();
		var xhr = new XMLHttpRequest();
		xhr.open(method, method === "GET" && body ? url + "?" + body : url);
		xhr.onload = function () {
			var data = xhr.responseText;
			try { data = JSON.parse(data); } catch (e) { }
			if (callback) callback(xhr.status, data);
		};
		xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		xhr.send(method === "GET" ? null : body);
	};

	function pageData() {
		return (window.org && org.welvavio) || {};
	}

	// The open map's id: the app's open map, a shared map's own properties, or the page's address.
	function mapId() {
		var path = window.location && location.pathname.match(/^\/m\/([^\/?#]+)/);
		return openMap.mapId || (pageData().tenant && pageData().tenant.id) || (path && path[1]) || null;
	}

	// The open map's title: the app's open map, the map page's app state (mapTitle), a shared
	// map's own properties (collabmap.jsp), or a preloaded state's.
	function mapTitle() {
		var data = pageData();
		var state = data.appstate || (data.preload && data.preload.state);
		return openMap.mapTitle || (state && (state.mapTitle || state.title || (state.properties && state.properties.title)))
			|| (data.tenant && data.tenant.title) || "Map";
	}

	function state() {
		return {type: "FeatureCollection", features: features || []};
	}

	function message(data) {
		return (data && (data.message || (data.result && data.result.error))) || data;
	}

	function show(text) {
		if (!window.document) return;
		var title = document.getElementById("title");
		if (title) title.textContent = text;
		document.title = text;
	}

	// Only map pages take the map's title; the others keep their own.
	function showMapTitle() {
		if (window.document && document.getElementById("map")) show(mapTitle());
	}

	function el(tag, text, parent) {
		var e = document.createElement(tag);
		if (text != null) e.textContent = text;
		if (parent) parent.appendChild(e);
		return e;
	}

	// Opens a panel titled title, which fill(panel) fills; it closes with its button or the back button.
	function open(title, fill) {
		if (!window.document) return;
		close();
		panel = el("div", null, document.body);
		panel.className = "panel";
		el("h3", title, panel);
		fill(panel);
		el("button", "Close", panel).onclick = close;
	}

	// Closes the open panel; whether there was one.
	function close() {
		var was = panel !== null;
		if (was && panel.parentNode) panel.parentNode.removeChild(panel);
		panel = null;
		return was;
	}

	function say(text) {
		open(mapTitle(), function (p) { el("p", text, p); });
	}

	function field(p, label) {
		el("label", label, p);
		return el("input", null, p);
	}

	function list(p, items, text) {
		var ul = el("ul", null, p);
		for (var i = 0; i < items.length; i++) el("li", text(items[i]), ul);
		if (!items.length) el("li", "None", ul);
	}

	// Keeps a new object on the open map through the map API (an unsaved map keeps it in its
	// draft); then(saved) follows.
	function save(feature, then) {
		var id = mapId();
		if (!id) {
			// The draft is kept whole: one the page was not given is not written over.
			if (features === null && openMap.draftMode === "DRAFT") return say("This unsaved map's objects are not on the page, so nothing is added to it.");
			(features = features || []).push(feature);
			request("POST", "/api/v1/app/draft", {json: JSON.stringify(state())}, function () { if (then) then(feature); });
			return;
		}
		request("POST", "/api/v1/map/" + id + "/" + feature.properties["class"], {json: JSON.stringify(feature)}, function (status, data) {
			if (status !== 200) return say("Error " + status + ": " + message(data));
			(features = features || []).push(data.result);
			if (then) then(data.result);
		});
	}

	// Kilometres along "lat, lon; lat, lon; ...".
	function km(points) {
		var d = 0, r = Math.PI / 180;
		for (var i = 1; i < points.length; i++) {
			var a = points[i - 1], b = points[i];
			var h = Math.pow(Math.sin((b[0] - a[0]) * r / 2), 2) + Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.pow(Math.sin((b[1] - a[1]) * r / 2), 2);
			d += 12742 * Math.asin(Math.sqrt(h));
		}
		return d;
	}

	// Kilometres along GeoJSON coordinates ([lon, lat]).
	function lineKm(coordinates) {
		return km(coordinates.map(function (c) { return [c[1], c[0]]; }));
	}

	function latLons(text) {
		return text.split(";").map(function (p) { return p.split(",").map(Number); });
	}

	// Shows what a location task reports (text), or clears it (null), on the page's status line.
	function status(task, text) {
		if (text === null) delete statuses[task];
		else statuses[task] = text;
		if (!window.document) return;
		statusLine = statusLine || el("div", null, document.body);
		statusLine.textContent = Object.keys(statuses).map(function (k) { return statuses[k]; }).join(" | ");
	}

	// A location as the app sends it ([lon, lat]).
	function place(location) {
		return location[1].toFixed(5) + ", " + location[0].toFixed(5);
	}

	// Shows the page's layers over the map: their titles, a geo-image's tile.
	function render() {
		var map = window.document && document.getElementById("map");
		if (!map) return;
		map.textContent = "";
		for (var i = 0; i < layers.length; i++) {
			var row = el("div", layers[i].title, map);
			if (layers[i].tile) el("img", null, row).src = layers[i].tile;
		}
	}

	function setLayer(layer) {
		layers = layers.filter(function (l) { return l.id !== layer.id; }).concat([layer]);
		render();
	}

	// The app's tile showing a geo-image saved on the device whole, from its coverage (bbox,
	// minzoom, maxresolution in metres a pixel).
	function geoImageTile(id, source) {
		var b = source.bbox, lat = (b[1] + b[3]) / 2 * Math.PI / 180;
		var deepest = source.maxresolution ? Math.round(Math.log(156543.034 / source.maxresolution) / Math.LN2) : 22;
		var z = Math.max(source.minzoom || 0, Math.min(deepest, Math.floor(Math.log(360 / (b[2] - b[0])) / Math.LN2)));
		var n = Math.pow(2, z);
		var x = Math.floor(((b[0] + b[2]) / 2 + 180) / 360 * n);
		var y = Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		return "/tile/geoimage/" + z + "/" + x + "/" + y + ".png?layers=" + encodeURIComponent(id);
	}

	// What the app asks of the page.
	app.changeMapId = function (id) {
		openMap.mapId = id;
		show(mapTitle() + " (" + id + ")");
	};
	app.clearDialogStack = close;
	app.applyDisplaySettings = function () { };
	app.reloadTiles = function () { };
	app.handleGeoLink = function (geo) { show("Location " + geo.center[1] + ", " + geo.center[0]); };

	// The open map's objects and the page's layers, as "Save map" and export read them.
	app.getMapStateAndLayers = function () {
		return {state: state(), config: {layers: layers}};
	};
	// The open map's state, which the app hands to the layer downloader.
	app.getTileDownloaderPayload = function () {
		return {hash: "", state: state()};
	};
	app.sendStateToTileDownloader = function () {
		if (window.AppDispatch && window.AppDispatch.webDispatch) {
			window.AppDispatch.webDispatch("tile_download:response", JSON.stringify({hash: "", state: JSON.stringify(state())}));
		}
	};

	// A shared file: imported through the app's import route, its objects kept on the open map.
	app.showImportDialog = function (file) {
		var id = mapId();
		request("POST", "/api/v0/import" + (id ? "/" + id : ""), {json: JSON.stringify({gpx: [file]})}, function (status, data) {
			var found = status === 200 && data.result.features;
			if (!found) return say("Unable to import the file: " + message(data));
			if (!found.length) return say("The file holds nothing new for this map.");
			var done = 0;
			for (var i = 0; i < found.length; i++) {
				save(found[i], function () { say("Imported " + (++done) + " of " + found.length + " items."); });
			}
		});
	};

	// Captured photos (MediaSupport): each becomes a photo point on the open map, placed where
	// the photo was taken when it says so and attached to the object it was taken for.
	app.handleCaptureMediaResults = function (results) {
		var media = results.list || [], owner = results.request || {}, done = 0;
		var failed = (results.errors || []).length ? " " + results.errors.length + " could not be added." : "";
		say(media.length ? "Adding " + media.length + " photos." + failed : "No photos added." + failed);
		for (var i = 0; i < media.length; i++) {
			var p = media[i].properties || {};
			save({type: "Feature", geometry: p.lat != null && p.lng != null ? {type: "Point", coordinates: [p.lng, p.lat]} : null,
				properties: {"class": "MapMediaObject", title: p.filename, backendMediaId: media[i].id,
					parentId: owner.ownerId ? owner.owningCollection + ":" + owner.ownerId : null}},
				function () { say("Added " + (++done) + " of " + media.length + " photos." + failed); });
		}
	};
	app.cancelCaptureMedia = close;

	// A track (or other GeoJSON) shown as a layer.
	app.showLayer = function (id, geojson) {
		var line = geojson.geometry && geojson.geometry.type === "LineString" ? geojson.geometry.coordinates : [];
		var title = (geojson.properties && geojson.properties.title) || id;
		setLayer({id: id, title: title + (line.length ? ": " + lineKm(line).toFixed(2) + " km" : "")});
	};

	// A geo-image shown through the app's tile route: once it is saved on the device its tile
	// comes from there.
	app.showGeoImage = function (image) {
		var props = image.properties || {}, id = props.backendImageId || image.id;
		var layer = {id: "geoimage_" + id, title: props.title || id};
		request("GET", "/client/coverage", null, function (status, data) {
			var source = status === 200 && data.result.coverage.sources["geoimage-" + id];
			if (source && source.bbox) layer.tile = geoImageTile(id, source);
			else layer.title += " (not saved on this device)";
			setLayer(layer);
		});
	};

	// The action bar's buttons.
	app.topbar = {
		showSearchDialog: function () {
			open("Search", function (p) {
				var query = field(p, "Place, or lat, lon");
				el("button", "Search", p).onclick = function () {
					request("GET", "/api/v1/geo/address", {json: JSON.stringify({query: query.value})}, function (status, data) {
						if (status !== 200) return say("Error " + status + ": " + message(data));
						open("Found", function (f) {
							list(f, data.result.features, function (r) {
								var c = r.geometry.coordinates;
								return (r.properties.title || "") + " (" + c[1] + ", " + c[0] + ")";
							});
						});
					});
				};
			});
		},
		// The add-marker panel; location ([lon, lat]) fills in where the marker goes.
		addMapItem: function (location) {
			open("Add marker", function (p) {
				var title = field(p, "Title"), at = field(p, "Lat, lon");
				if (location) at.value = location[1] + ", " + location[0];
				el("button", "Add", p).onclick = function () {
					var ll = latLons(at.value)[0];
					if (ll.length !== 2 || isNaN(ll[0]) || isNaN(ll[1])) return say("Enter the marker's lat, lon.");
					save({type: "Feature", geometry: {type: "Point", coordinates: [ll[1], ll[0]]}, properties: {"class": "Marker", title: title.value}},
						function (saved) { say("Added " + saved.properties.title + "."); });
				};
				if (window.AppDispatch && window.AppDispatch.captureMedia) {
					el("button", "Add photos", p).onclick = function () {
						say("Adding photos...");
						window.AppDispatch.captureMedia("", "", "MapMediaObject", true, false);
					};
				}
			});
		},
		openMapItems: function () {
			open("Map items", function (p) {
				list(p, state().features, function (f) { return f.properties["class"] + ": " + (f.properties.title || "untitled"); });
			});
		},
		openLayers: function () {
			open("Layers", function (p) { list(p, layers, function (l) { return l.title; }); });
		},
		showMeasureDialog: function () {
			open("Measure", function (p) {
				var points = field(p, "Points: lat, lon; lat, lon; ..."), out = el("p");
				el("button", "Measure", p).onclick = function () { out.textContent = km(latLons(points.value)).toFixed(3) + " km"; };
				p.appendChild(out);
			});
		}
	};

	// What the location tasks report (LocationSupport); they draw nothing on the map.
	app.startCreateMarkerDialog = function (location) { app.topbar.addMapItem(location); };
	app.gpsSearching = function () { status("follow", "Searching for GPS..."); };
	app.followTaskUpdate = function (location, accuracy) { status("follow", "My location " + place(location) + " \u00b1" + Math.round(accuracy) + " m"); };
	app.updateHeading = function (degrees) { status("heading", "Heading " + degrees + "\u00b0"); };
	app.followTaskStop = function () {
		status("follow", null);
		status("heading", null);
	};
	app.recordingUpdate = function (settings, track) {
		var line = (track.geometry && track.geometry.coordinates) || [];
		status("recording", "Recording " + (settings.name || "a track") + ": " + line.length + " points, " + lineKm(line).toFixed(2) + " km");
	};
	app.recordingStopped = function () { status("recording", null); };
	var navigatingTo = "";
	function navigation(metres, more) {
		status("navigation", "Navigating to " + navigatingTo + ": " + (metres / 1000).toFixed(2) + " km" + (more || ""));
	}
	app.navigationUpdate = function (title, route, length) {
		navigatingTo = title || "the route's end";
		navigation(length);
	};
	app.navigationProgress = function (left, passed, length) { navigation(length); };
	app.navigationStatus = function (distance, bearing) { navigation(distance, ", bearing " + bearing + "\u00b0"); };
	app.navigationStopped = function () { status("navigation", null); };
	app.sharingStarted = function (name, color, recipients) { status("sharing", "Sharing my location as " + name + " with " + recipients.join(", ")); };
	app.sharingStopped = function () { status("sharing", null); };

	// The back button closes the open panel first.
	window.page = {ui: {hideMenuIfVisible: close}};

	window.addEventListener("load", function () {
		var preload = pageData().preload;
		if (preload && preload.state) features = preload.state.features || [];
		if (preload && preload.MapConfig && preload.MapConfig.layers) layers = preload.MapConfig.layers;
		showMapTitle();
		render();
		// The app's open map names the map the page keeps objects on.
		request("GET", "/api/v1/app/map", null, function (status, data) {
			if (status === 200) openMap = data.result;
			showMapTitle();
			if (features === null && mapId()) {
				request("GET", "/api/v1/map/" + mapId() + "/since/0", null, function (status, data) {
					if (status === 200) features = data.result.state.features;
				});
			}
		});
		if (window.AppDispatch && window.AppDispatch.mapLoaded) window.AppDispatch.mapLoaded();
	});
})();
