// The map page's script in its plainest form: it shows which map is open and talks to the app
// through the bridge (window.AppDispatch) when there is one, else to the local server.
(function () {
	var pending = {};
	var nextId = 1;

	// The app answers bridge requests here: handleWebData(requestId, status, contentType, data).
	window.handleWebData = function (requestId, status, contentType, data) {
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

	// The open map's title: the map page's app state (mapTitle), a shared map's own properties
	// (collabmap.jsp), or a preloaded state's.
	function mapTitle() {
		var app = window.org && org.welvavio;
		var state = app && (app.appstate || (app.preload && app.preload.state));
		return (state && (state.mapTitle || state.title || (state.properties && state.properties.title)))
			|| (app && app.tenant && app.tenant.title) || "Map";
	}

	function show(text) {
		var title = document.getElementById("title");
		if (title) title.textContent = text;
		document.title = text;
	}

	// What the app asks of the page through runInWebView.
	window.changeMapId = function (id) { show(mapTitle() + " (" + id + ")"); };
	window.clearDialogStack = function () { };
	window.applyDisplaySettings = function () { };
	window.reloadTiles = function () { };
	window.handleGeoLink = function (geo) { show("Location " + geo.center[1] + ", " + geo.center[0]); };
	window.showImportDialog = function () { };
	// The open map's state, which the app hands to the layer downloader.
	window.getTileDownloaderPayload = function () {
		var app = window.org && org.welvavio;
		var state = app && (app.appstate || (app.preload && app.preload.state));
		return {hash: "", state: state || {type: "FeatureCollection", features: []}};
	};

	window.addEventListener("load", function () {
		// Only map pages take the map's title; the others keep their own.
		if (document.getElementById("map")) show(mapTitle());
		if (window.AppDispatch && window.AppDispatch.mapLoaded) window.AppDispatch.mapLoaded();
	});
})();
